package com.draremex.other.map;

import android.os.AsyncTask;

import com.draremex.data.Global_vars;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Asks the taxi service's map server (gv.getMap_server_local(), an OSRM-like router) for the road
 * route through "lat,lon" points, and hands each route point to the callback on the main thread.
 */
public class MyRoadManager extends AsyncTask<Global_vars, GeoPoint, Void> {

    public interface OnGeoPointCallback {
        void onNextGeoPoint(GeoPoint point);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private ArrayList<String> points;
    private OnGeoPointCallback callback;

    public MyRoadManager(ArrayList<String> points, OnGeoPointCallback callback) {
        this.points = points;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Global_vars... gv) {
        if (points.size() < 2) return null;
        // The router takes "lon,lat" pairs joined by ";".
        String path = "";
        for (String point : points) {
            String[] latLon = point.split(",");
            path += (path.isEmpty() ? "" : ";") + latLon[1] + "," + latLon[0];
        }
        try {
            String answer = client.newCall(new Request.Builder().url("http://" + gv[0].getMap_server_local()
                    + "/route/v1/driving/" + path + "?overview=full&geometries=geojson").build()).execute().body().string();
            JSONArray coordinates = new JSONObject(answer).getJSONArray("routes").getJSONObject(0)
                    .getJSONObject("geometry").getJSONArray("coordinates");
            GeoPoint[] route = new GeoPoint[coordinates.length()];
            for (int i = 0; i < route.length; i++)
                route[i] = new GeoPoint(coordinates.getJSONArray(i).getDouble(1), coordinates.getJSONArray(i).getDouble(0));
            publishProgress(route);
        } catch (Exception e) {
            // A failed request draws no route.
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(GeoPoint... route) {
        for (GeoPoint point : route) callback.onNextGeoPoint(point);
    }
}
