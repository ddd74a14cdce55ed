/*
 * Checks whether the app may draw over other apps and, when it may not, offers the system settings
 * page that grants it. The check passes on versions before M. Otherwise a dialog is shown only if
 * some activity can handle the settings intent, and the result returns to the given activity under
 * REQUEST_CODE_OK.
 */
package com.draremex.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.draremex.client.R;

import java.util.List;

public final class InlinePermissions extends ContextWrapper {

    /**
     * Request code passed to startActivityForResult, so the activity's onActivityResult can match
     * the settings result.
     */
    public static final int REQUEST_CODE_OK = 981;

    public InlinePermissions(Context base) {
        super(base);
    }

    public boolean isCanDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getApplicationContext());
    }

    /**
     * Returns false whenever the permission is missing, even after showing the dialog, so the
     * caller must check again once the settings screen returns.
     */
    public boolean checkInlinePermissions(final Activity activity){
        if(!isCanDrawOverlays()){
            final Intent overlay_permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
            if (isCallable(overlay_permission)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.permission_draw_above_other_apps)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // A failure to start the settings screen is only logged, and
                                    // the permission stays missing.
                                    activity.startActivityForResult(overlay_permission, REQUEST_CODE_OK);
                                } catch (Exception err) {
                                    Log.e("InlinePermissions", "Error: " + err.getMessage());
                                }
                            }
                        })
                        .show();
            }

            return false;
        } else return true;
    }

    private boolean isCallable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the intent without an
        // explicit component.
        final List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
