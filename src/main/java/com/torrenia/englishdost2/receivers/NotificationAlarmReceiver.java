/*
 * Turns an alarm broadcast into a start of NotificationService through WakefulBroadcastReceiver,
 * which holds a wake lock for the start. An ALARM_RECEIVED event is written to the database before
 * the service starts.
 */
package com.torrenia.englishdost2.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.torrenia.englishdost2.background.NotificationService;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Event;

public class NotificationAlarmReceiver extends WakefulBroadcastReceiver  {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing notificationType extra defaults to 7, and the value goes on to the service
        // under the different key NOTIFICATION_TYPE.
        int notificationType = intent.getIntExtra("notificationType", 7);
        Intent serviceIntent = new Intent(context, NotificationService.class);
        serviceIntent.putExtra("NOTIFICATION_TYPE", notificationType);

        // The event params are the type and the time joined by a colon, so type 3 at 1000 ms gives
        // "3:1000".
        Event e = new Event("ALARM_RECEIVED", notificationType + ":" + String.valueOf(System.currentTimeMillis()));

        // A failed event write goes to Crashlytics.logException and never stops the service from starting.
        try {
            DatabaseHelper.getInstance(context.getApplicationContext()).getEventDao().create(e);
        } catch (Exception exe){
            Crashlytics.logException(exe);
        }

        startWakefulService(context, serviceIntent);
    }
}
