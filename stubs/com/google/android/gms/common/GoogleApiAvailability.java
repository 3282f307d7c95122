// Stand-in for Google Play services' GoogleApiAvailability, written for this project: not the
// vendor's code. Play services count as present on every device, so availability is SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Every failure status is one the user can act on through the dialog below. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the status; the request code has no resolution screen to start. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
