package com.draremex.other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opens an outside navigation app on a point or, for CITYGUIDE, on a route through several points.
 */
public class NavigationApps {

    // The index of an app here is what prefs "navigation_application" store: keep the order.
    // DEFAULT is the phone's own map app (geo: URI).
    public enum Apps { DEFAULT, GOOGLE_MAPS, YANDEX_NAVIGATOR, WAZE, CITYGUIDE }

    public static class LatLng {
        public double latitude, longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private Context context;
    private Apps app;
    private LatLng[] points;

    public NavigationApps(Context context) {
        this.context = context;
    }

    /**
     * Reads my-order column 28, [{"lat":50.45,"lon":30.52},...]. Gives an empty array for "" or for
     * text it cannot read.
     */
    public static LatLng[] getJSONCoordinates(String json) {
        try {
            JSONArray array = new JSONArray(json);
            LatLng[] result = new LatLng[array.length()];
            for (int i = 0; i < array.length(); i++)
                result[i] = new LatLng(array.getJSONObject(i).getDouble("lat"), array.getJSONObject(i).getDouble("lon"));
            return result;
        } catch (JSONException e) {
            return new LatLng[0];
        }
    }

    public NavigationApps setDestination(Apps app, LatLng... points) {
        this.app = app;
        this.points = points;
        return this;
    }

    /**
     * Starts the app on the last point; CITYGUIDE gets every point as a route. With navigate false,
     * Google Maps, Yandex and Waze only show the point. Throws ActivityNotFoundException when no
     * app takes the intent.
     */
    public void guideMe(boolean navigate) {
        LatLng to = points[points.length - 1];
        String point = to.latitude + "," + to.longitude;
        String uri;
        switch (app) {
            case GOOGLE_MAPS:
                uri = (navigate ? "google.navigation:q=" : "geo:0,0?q=") + point;
                break;
            case YANDEX_NAVIGATOR:
                uri = navigate ? "yandexnavi://build_route_on_map?lat_to=" + to.latitude + "&lon_to=" + to.longitude
                        : "yandexnavi://show_point_on_map?lat=" + to.latitude + "&lon=" + to.longitude;
                break;
            case WAZE:
                uri = "waze://?ll=" + point + "&navigate=" + (navigate ? "yes" : "no");
                break;
            case CITYGUIDE:
                // cityguide://route?points=lat,lon;lat,lon;...
                uri = "";
                for (LatLng p : points)
                    uri += (uri.isEmpty() ? "cityguide://route?points=" : ";") + p.latitude + "," + p.longitude;
                break;
            default:
                uri = "geo:" + point + "?q=" + point;
        }
        // The callers pass a base context, not an activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
