/*
 * Writes one SentenceResponse row on a background thread. The row is built fully in the
 * constructor, and doInBackground only inserts it.
 */
package com.torrenia.englishdost2.background;

import android.content.Context;
import android.os.AsyncTask;

import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.media.EventLogger;

/**
 * Stores one response that did not go through UserResponseAnalyzer (a recognizer error) off the
 * main thread, with the same columns the analyzer fills.
 */
public class SentenceResponseTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final SentenceResponse response = new SentenceResponse();

    public SentenceResponseTask(Context context, Sentence sentence, int connectionType, int networkStrength,
                                int result, int score, long micEnabled, long micPressed, long speechCompleted,
                                long resultArrived, boolean hint, String recognizedText) {
        // The application context is kept so the task does not hold the screen that started it.
        this.context = context.getApplicationContext();
        // The timestamp is taken in whole seconds when the task is built, not when the row is
        // written.
        response.initialize(sentence, null, recognizedText, score, System.currentTimeMillis() / 1000,
                result, hint, connectionType, networkStrength,
                micEnabled, micPressed, speechCompleted, resultArrived);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A failed insert is logged and swallowed, so the response is lost without any error
            // reaching the caller.
            DatabaseHelper.getInstance(context).getSentenceResponseDao().create(response);
        } catch (Exception e) {
            EventLogger.getInstance(context).logCaughtException(e);
        }
        return null;
    }
}
