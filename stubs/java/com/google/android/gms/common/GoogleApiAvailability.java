/*
 * Stand-in for Play Services' availability check (Play Services is a device component). It reads
 * the device: the package com.google.android.gms installed and enabled is SUCCESS, installed but
 * disabled is SERVICE_DISABLED (the user can resolve it), missing is SERVICE_MISSING (the user can't).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class GoogleApiAvailability {

    private static final String PACKAGE_NAME = "com.google.android.gms";

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // No version is checked here, unlike Play Services, which also answers
            // SERVICE_VERSION_UPDATE_REQUIRED.
            boolean enabled = context.getPackageManager().getApplicationInfo(PACKAGE_NAME, 0).enabled;
            return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        // Only SERVICE_DISABLED counts here, unlike Play Services, where SERVICE_MISSING is
        // user-resolvable too.
        return errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        // errorCode is ignored, so every code gets the enable dialog.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play Services")
                .setMessage("Google Play Services is disabled. Enable it to play.")
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PACKAGE_NAME));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .create();
    }
}
