package com.torrenia.englishdost2.helpers;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.torrenia.englishdost2.activities.ActivityBase;
import com.torrenia.englishdost2.background.SentenceResponseTask;
import com.torrenia.englishdost2.background.UserResponseAnalyzer;

/**
 * Forwards recognizer callbacks to the activity. Partial results, RMS and buffer updates are
 * ignored.
 */
public class SpeechRecognitionListener implements RecognitionListener {

    private ActivityBase activity;

    public SpeechRecognitionListener(ActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        activity.onSpeechReady();
    }

    @Override
    public void onBeginningOfSpeech() {
        activity.onSpeechBegin();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        activity.onSpeechEnd();
    }

    @Override
    public void onError(int error) {
        // The error is recorded twice: as a string in the response task, and as the result code
        // passed to onAnalysisResult. Recognizer codes from 10 up (too many requests, server
        // disconnected, language not supported...) would read as the analyzer's 10/11/12, so they
        // reach the activity as a server error.
        int connectionInfo = activity.getConnectionType();
        SentenceResponseTask responseTask = new SentenceResponseTask(activity.getApplicationContext(), activity.getCurrentSentence(), connectionInfo,
                activity.getNetworkStrengthFor(connectionInfo), 4, 0,
                activity.getReadyTime(), activity.getSpeechStartTime(), activity.getSpeechEndTime(), System.currentTimeMillis(),
                activity.isReviewMode(),
                String.valueOf(error));
        responseTask.execute();
        activity.onAnalysisResult(error < 10 ? error : SpeechRecognizer.ERROR_SERVER, 0, "Error", null);
    }

    @Override
    public void onResults(Bundle results) {
        // The activity is notified first, and the results are then analysed asynchronously.
        activity.onSpeechResults();
        new UserResponseAnalyzer(activity, activity.getCurrentSentence()).execute(results);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    public void reset() {

    }


}
