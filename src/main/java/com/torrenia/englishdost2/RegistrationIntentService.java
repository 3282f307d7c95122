package com.torrenia.englishdost2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.torrenia.englishdost2.media.EventLogger;

/**
 * Registers the device for push messages and keeps the token for the next sync.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            SharedPreferences prefs = getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
            // A new token is a change the next sync must send (UserDTO.gcmRegId).
            if (!token.equals(prefs.getString("GCM_REG_ID", null))) {
                prefs.edit().putString("GCM_REG_ID", token)
                        .putLong("LAST_UPDATED", System.currentTimeMillis() / 1000).apply();
            }
        } catch (Exception e) {
            EventLogger.getInstance(this).logCaughtException(e);
        }
    }
}
