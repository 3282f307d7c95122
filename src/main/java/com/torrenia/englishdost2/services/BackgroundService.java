/*
 * Sticky, unbound service whose only work is to log the end of a session when the user removes the
 * app's task. It writes a debug line and a SESSION_END event, then stops itself.
 */
package com.torrenia.englishdost2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.EventLogger;

public class BackgroundService extends Service {

    private final String logTag = "BackgroundSerivce";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service if its process is killed, so it is
        // still running when the task is removed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        EventLogger.getInstance(getApplicationContext()).logDebug(logTag, "Session Ends - Background Service");
        logSessionEnd();
        super.onTaskRemoved(rootIntent);

        // The service stops only after the session-end event has been recorded.
        stopSelf();
    }

    private void logSessionEnd() {
        long sessionEndTime = System.currentTimeMillis();
        // The cast requires the application class to be MyApplication. For example, a start of
        // 1000 and an end of 61000 give a length of 60000 ms.
        long sessionLength = sessionEndTime - ((MyApplication) (getApplication())).sessionStartTime;
        // Params are colon-separated key=value pairs in a fixed order: session id, end time, then
        // length.
        String paramsString = "currentSessionID=" + AppSettings.getInstance(getApplicationContext()).getSessionId() + ":" +
                "sessionEndTime=" + sessionEndTime + ":" +
                "sessionLength=" + sessionLength;
        EventLogger.getInstance(getApplicationContext()).recordEvent("SESSION_END", paramsString);
    }
}
