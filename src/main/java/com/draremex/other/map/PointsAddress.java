package com.draremex.other.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.draremex.data.Global_vars;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Order markers of the orders mini-map, kept by order id: the order's icon with the street letters
 * and the time written under it, the area as title and snippet.
 */
public class PointsAddress {
    private MapView map;
    private Global_vars gv;
    private ArrayList<Marker> markers = new ArrayList<>();
    // the letter and time under each order's icon, by order id (a marker drops its related object when the map goes)
    private HashMap<String, String> texts = new HashMap<>();
    // "1" free order, "2" own order, by order id
    private HashMap<String, String> types = new HashMap<>();

    public PointsAddress(MapView map, Global_vars gv) {
        this.map = map;
        this.gv = gv;
    }

    public int size() {
        return markers.size();
    }

    public Marker get(int index) {
        return markers.get(index);
    }

    /** Index of the marker of this order, or -1. */
    public int getIndex(String id) {
        for (int i = 0; i < markers.size(); i++)
            if (markers.get(i).getId().equals(id)) return i;
        return -1;
    }

    /** Order id of the marker at this index. */
    public String getId(int index) {
        return markers.get(index).getId();
    }

    /** Type "1" is a free order, "2" an own order. */
    public void addPoint(String id, String letter, String time, String area, String areaFull, Drawable icon, String type, GeoPoint p) {
        Marker marker = new Marker(map);
        marker.setId(id);
        marker.setTitle(area);
        marker.setSnippet(areaFull);
        texts.put(id, (letter + " " + time).trim());
        markers.add(marker);
        update(id, icon, type, p);
    }

    public void update(String id, Drawable icon, String type, GeoPoint p) {
        Marker marker = markers.get(getIndex(id));
        marker.setPosition(p);
        types.put(id, type);
        setIcon(map, marker, icon, texts.get(id),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100f, map.getResources().getDisplayMetrics()));
    }

    public String getType(String id) {
        return types.get(id);
    }

    public void remove(int index, MapView map) {
        Marker marker = markers.remove(index);
        marker.closeInfoWindow();
        map.getOverlays().remove(marker);
    }

    /** Sets the icon, with the text (if any) in black on white under it; the icon's centre marks the point. */
    static void setIcon(MapView map, Marker marker, Drawable icon, String text, float textSize) {
        if (text.isEmpty()) {
            marker.setIcon(icon);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
        int textW = (int) paint.measureText(text) + 4, textH = (int) (textSize * 1.3f);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, textW), h + textH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int x = bitmap.getWidth() / 2;
        icon.setBounds(x - w / 2, 0, x - w / 2 + w, h);
        icon.draw(canvas);
        paint.setColor(Color.WHITE);
        canvas.drawRect(x - textW / 2, h, x + textW / 2, h + textH, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, x, h + textSize, paint);
        marker.setIcon(new BitmapDrawable(map.getResources(), bitmap));
        marker.setAnchor(Marker.ANCHOR_CENTER, h / 2f / bitmap.getHeight());
    }
}
