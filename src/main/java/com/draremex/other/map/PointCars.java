package com.draremex.other.map;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Car markers of the cars map, kept by call sign: a dot in the car's status colour, with the call
 * sign under it when the server lets drivers see calls.
 */
public class PointCars {
    private MapView map;
    private DisplayMetrics metrics;
    private boolean showCalls;
    private ArrayList<Marker> markers = new ArrayList<>();

    public PointCars(MapView map, DisplayMetrics metrics, boolean showCalls) {
        this.map = map;
        this.metrics = metrics;
        this.showCalls = showCalls;
    }

    public int size() {
        return markers.size();
    }

    public Marker get(int index) {
        return markers.get(index);
    }

    /** Index of the car with this call sign, or -1. */
    public int getIndex(String call) {
        for (int i = 0; i < markers.size(); i++)
            if (markers.get(i).getId().equals(call)) return i;
        return -1;
    }

    public String getCall(int index) {
        return markers.get(index).getId();
    }

    public void addPoint(String call, GeoPoint p, int status) {
        Marker marker = new Marker(map);
        marker.setId(call);
        marker.setInfoWindow(null);
        markers.add(marker);
        update(call, p, status);
    }

    // Status 0 is green, 1 red, any other orange.
    public void update(String call, GeoPoint p, int status) {
        Marker marker = markers.get(getIndex(call));
        marker.setPosition(p);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.setIntrinsicWidth((int) (16 * metrics.density));
        dot.setIntrinsicHeight((int) (16 * metrics.density));
        dot.getPaint().setColor(status == 0 ? Color.GREEN : status == 1 ? Color.RED : Color.rgb(255, 140, 0));
        PointsAddress.setIcon(map, marker, dot, showCalls ? call : "",
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
    }

    public void remove(int index, MapView map) {
        map.getOverlays().remove(markers.remove(index));
    }
}
