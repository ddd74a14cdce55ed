package com.draremex.other;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.List;

public final class MockLocationUtils {

    /**
     * Check if "Allow mock locations" setting is enabled on device,
     * needed for Android < API 18, and relies on deprecated mock_location key
     *
     * @param context {@link Context} application or activity context
     * @return boolean
     */
    public static boolean isMockLocationEnabled(Context context) {
        String mockLocation = "";

        // Android api 18 (Jelly Bean) and higher uses "Allow mock locations" only for development devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This is deprecated in API level 18 (Jelly_bean_mr2) but still available for older api's
            mockLocation = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ALLOW_MOCK_LOCATION);

            // If mock_location is disabled, the value is "0" (value is string, not integer); never set, it is null
            return mockLocation != null && !mockLocation.equals("0");
        } else return false;
    }

    /**
     * Check if the given location comes from a mock provider
     *
     * @param location {@link Location}
     * @return boolean
     */
    public static boolean isMockLocation(@Nullable Location location) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location != null) {
            // Used to return the status if a provider is providing fake (mock) locations
            // This should return false for all android versions below api 18
            return location.isFromMockProvider();
        } else return false;
    }

    /**
     * Check if other installed applications request the permission
     * to do mock locations.
     *
     * @param context {@link Context} of application or activity
     * @return true if at least one other application has the permission
     */
    public static boolean areThereMockPermissionApps(Context context) {
        int count = 0;

        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages =
                pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : packages) {
            // A package that cannot be looked up is logged and skipped, and the scan goes on with
            // the rest.
            try {
                PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName,
                        PackageManager.GET_PERMISSIONS);

                // Get Permissions
                String[] requestedPermissions = packageInfo.requestedPermissions;

                if (requestedPermissions != null) {
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i]
                                .equals("android.permission.ACCESS_MOCK_LOCATION")

                                // Get own application package name as string
                                // to compare to package name from application manager
                                && !applicationInfo.packageName.equals(context.getPackageName())) {

                            // Increment count
                            count++;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Got exception ", e.getMessage());
            }
        }
        // Every matching package is counted, but the result only tells whether there is at least
        // one.
        return count > 0;
    }
}
