package com.torrenia.englishdost2.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the account authenticator of the "com.torrenia.englishdost2" account type
 * (res/xml/authenticator.xml), which the sync account needs.
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
