package com.torrenia.englishdost2.background;

import android.content.Context;
import android.os.AsyncTask;

import com.torrenia.englishdost2.media.EventLogger;

/**
 * Stores one event row (name, details) off the main thread; SyncTask later sends the rows.
 */
public class EventSaveTask extends AsyncTask<String, Void, Void> {

    private final Context context;

    public EventSaveTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... params) {
        EventLogger.getInstance(context).saveEvent(params[0], params[1]);
        return null;
    }
}
