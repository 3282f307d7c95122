// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), written for this project: not
// the vendor's code. Reports go to android.util.Log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    static final String TAG = "Crashlytics";

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception, user " + INSTANCE.core.getUserIdentifier(), throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setUserIdentifier(String identifier) {
        INSTANCE.core.setUserIdentifier(identifier);
    }
}
