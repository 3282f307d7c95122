// Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), written for
// this project: not the vendor's code. Keeps the user identifier that reports are tagged with.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private String userIdentifier;

    public void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
        Log.i("Crashlytics", "user identifier " + identifier);
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
