/*
 * A process-wide logger that sends app events and exceptions to several sinks. These are Google
 * Analytics through the tracker from AppSettings, Mixpanel, Crashlytics, and Event rows in the
 * local database. Rows are written either directly through the DAO on the caller's thread or
 * through EventSaveTask. Most methods wrap their work in a try block that drops any exception, so
 * a failing sink does not reach the caller. All lookups go through the application context kept in
 * the single instance.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torrenia.englishdost2.background.EventSaveTask;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Event;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONObject;

/**
 * Singleton class to log all events
 */
public class EventLogger {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static EventLogger instance;
    /**
     * Holds the application context rather than the caller's context, so the singleton doesn't
     * keep a screen's context alive.
     */
    Context context = null;

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance and ignore it.
     */
    public static EventLogger getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    private static synchronized EventLogger createInstance(Context context) {
        return new EventLogger(context.getApplicationContext());
    }

    private EventLogger(Context context){
        this.context = context.getApplicationContext();
    }

    /**
     * Sends an analytics event, not a screen view. The category is the screen name, the action is
     * the SDK level as text (for example "23" on API 23), and the label is manufacturer, brand and
     * model joined by hyphens.
     */
    public void trackScreen(String screenName){
        try{
            String model = Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL;
            String release = String.valueOf(Build.VERSION.SDK_INT);

            AppSettings.getInstance(context).getAnalytics().send(new HitBuilders.EventBuilder()
                    .setCategory(screenName)//SCREEN NAME
                    .setAction(release)//ANDROID VERSION
                    .setLabel(model)//DEVICE VERSION
                    .build());

        } catch (Exception e){}
    }

    /**
     * Passes the three values straight to analytics; any failure is dropped.
     */
    public void trackEvent(String category, String action, String label){
        try{
            AppSettings.getInstance(context).getAnalytics().send(new HitBuilders.EventBuilder()
                    .setCategory(category).setAction(action).setLabel(label)
                    .build());
        }catch (Exception e){}
    }

    /**
     * Writes the row synchronously on the caller's thread. A database failure goes to Crashlytics
     * instead of the caller.
     */
    public void saveEvent(String name, String details){
        Event event = new Event(name, details);
        try {
            DatabaseHelper.getInstance(context).getEventDao().create(event);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Sends the event to three sinks in order: a background database save, an analytics event
     * through trackScreen, and Mixpanel with the details under "VALUE". All three share one try,
     * so if the task launch throws, the later two are skipped.
     */
    public void recordEvent(String name, String details){
        try{
            new EventSaveTask(context).execute(new String[]{name, details});
            trackScreen(name);
            AppSettings.getInstance(context).getMixpanel().track(name, new JSONObject().put("VALUE", details));
        }catch (Exception e){}
    }

    /**
     * Takes the same arguments as recordEvent but records nothing.
     */
    public void ignoreEvent(String name, String details){
    }

    /**
     * Prefixes the details with the session id, so session "s1" and details "x" are stored as
     * "s1:x". The inner catch lets trackScreen still run after a database failure. The outer catch
     * covers the session id lookup.
     */
    public void saveEventWithSession(String name, String details){
        try{
            String finalDetails = AppSettings.getInstance(context).getSessionId() + ":" + details;

            Event event = new Event(name, finalDetails);
            try {
                DatabaseHelper.getInstance(context).getEventDao().create(event);
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
            trackScreen(name);
        }catch (Exception e){}
    }

    public void logDebug(String tag, String message){
        try{
            Log.d(tag, message);
        }catch (Exception e){}
    }

    /**
     * Prints the trace, reports it to Crashlytics, then sends a non-fatal analytics exception hit.
     * Its description is built by StandardExceptionParser from the current thread name and the
     * exception.
     */
    public void logException(Exception ex){
        try{
            ex.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(ex);

            // Build and send exception.
            AppSettings.getInstance(context).getAnalytics().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new com.google.android.gms.analytics.StandardExceptionParser(context, null)
                            .getDescription(Thread.currentThread().getName(), ex))
                    .setFatal(false)
                    .build());
        }catch (Exception e){}
    }

    /**
     * Runs the same three steps as logException, and the hit is also marked non-fatal.
     */
    public void logUncaughtException(Exception ex){
        try{
            ex.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(ex);

            // Build and send exception.
            AppSettings.getInstance(context).getAnalytics().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new com.google.android.gms.analytics.StandardExceptionParser(context, null)
                            .getDescription(Thread.currentThread().getName(), ex))
                    .setFatal(false)
                    .build());
        }catch (Exception e){}
    }

    /**
     * Saves an "INTERNAL_ERROR" row with the event name as its details. The analytics arguments
     * shift by one: eventName becomes the category, category becomes the action, and label stays
     * the label.
     */
    public void logInternalError(String eventName, String category, String label){
        try{
            new EventSaveTask(context).execute(new String[]{"INTERNAL_ERROR", eventName});

            AppSettings.getInstance(context).getAnalytics().send(new HitBuilders.EventBuilder()
                    .setCategory(eventName).setAction(category).setLabel(label)
                    .build());
        } catch (Exception e){}
    }

    /**
     * Runs the same steps as logException.
     */
    public void logCaughtException(Exception ex){
        try{
            ex.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(ex);

            // Build and send exception.
            AppSettings.getInstance(context).getAnalytics().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(new com.google.android.gms.analytics.StandardExceptionParser(context, null)
                            .getDescription(Thread.currentThread().getName(), ex))
                    .setFatal(false)
                    .build());
        }catch (Exception e){}
    }
}
