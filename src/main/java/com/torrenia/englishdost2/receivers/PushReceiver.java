package com.torrenia.englishdost2.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tordemex.konotor.MessageNotifier;

/**
 * Receives push messages (GCM's RECEIVE broadcast) and hands the feedback chat's ones, those
 * carrying "kon_*" extras, to MessageNotifier, which stores the message and posts its notification.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        for (String key : extras.keySet()) {
            if (key.startsWith("kon_")) {
                MessageNotifier.postMessageNotification(intent,
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE), context);
                return;
            }
        }
    }
}
