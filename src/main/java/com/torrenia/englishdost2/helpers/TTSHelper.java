/*
 * Wraps one application-wide TextToSpeech engine and relays its lifecycle and utterance progress.
 * Creating the instance starts the engine with this object as its init listener; onInit then
 * records the result in the initialized and ready flags, registers this object for utterance
 * progress, posts a sticky TtsInitEvent and updates AppSettings. speak remembers the ActivityBase
 * it was given, and the later onStart, onDone and onError calls are forwarded to that activity.
 */
package com.torrenia.englishdost2.helpers;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.torrenia.englishdost2.activities.ActivityBase;
import com.torrenia.englishdost2.events.TtsInitEvent;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.EventLogger;

import java.util.HashMap;
import java.util.Locale;

public class TTSHelper extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private Context context;
    private static TTSHelper instance;
    private final String logTag = "TTSHelper";
    /**
     * initialized becomes true once onInit has run at all, whatever the status; ready is true only
     * when that status was SUCCESS.
     */
    private boolean initialized = false;
    private boolean ready = false;
    /**
     * Only the activity from the latest speak call gets the progress callbacks.
     */
    private ActivityBase activity;

    public static TTSHelper getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context.getApplicationContext());
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    private static synchronized TTSHelper createInstance(Context context) {
        EventLogger.getInstance(context).logDebug("TTSHelper", "TTS created at " + System.currentTimeMillis());
        return new TTSHelper(context.getApplicationContext());
    }

    private TTSHelper(Context context) {
        super();
        EventLogger.getInstance(context).logDebug("JDOE", "TTSHelper constructor " + System.currentTimeMillis());
        this.context = context;
        tts = new TextToSpeech(context, this);
        EventLogger.getInstance(context).logDebug("TTSHelper", "TTS created at " + System.currentTimeMillis());
    }

    public void stopIfSpeaking() {
        if (tts.isSpeaking())
            tts.stop();
    }

    public void reinitialize() {
        tts.shutdown();
        // The new engine calls onInit again; until then initialized and ready keep the values from
        // the previous engine.
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        EventLogger.getInstance(context).logDebug("JDOE", "TTS init at " + System.currentTimeMillis());
        EventLogger.getInstance(context).recordEvent("TTS_INITIALIZED", "timestamp=" + String.valueOf(System.currentTimeMillis()));
        initialized = true;
        if (status == TextToSpeech.SUCCESS) {
            EventLogger.getInstance(context).logDebug(logTag, "Text To Speech Initialized");
            ready = true;
            try {
                tts.setOnUtteranceProgressListener(this);
            } catch (Exception e) {
                EventLogger.getInstance(context).logException(e);
            }

            try {
                EventLogger.getInstance(context).logDebug("JDOE", "Generating Event " + System.currentTimeMillis());
                // Posting sticky keeps the event for subscribers that register after
                // initialization has finished.
                de.greenrobot.event.EventBus.getDefault().postSticky(new TtsInitEvent(true));
            } catch (Exception e) {
                EventLogger.getInstance(context).logException(e);
            }
            AppSettings.getInstance(context).setActive(true);
        } else {
            ready = false;
            AppSettings.getInstance(context).setActive(false);
            de.greenrobot.event.EventBus.getDefault().postSticky(new TtsInitEvent(false));
        }
    }

    public void speak(final String text, Locale locale, final String utteranceId, ActivityBase activity) {
        this.activity = activity;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        tts.setLanguage(locale);
        this.activity.onBeforeSpeak();
        int stat = -1;
        // QUEUE_FLUSH drops any utterance still queued or playing, so each call replaces the
        // previous speech. From API 21 the utterance id is passed directly; older versions take it
        // through the params map, which is why both are built.
        if (Build.VERSION.SDK_INT >= 21) {
            stat = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            stat = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }
        Log.d(logTag, " TTS speask status = " + stat);

    }

    @Override
    public void onStart(String s) {
        activity.onTtsStart();
    }

    @Override
    public void onDone(String utteranceId) {
        // false marks normal completion; onError passes true through the same callback.
        activity.onTtsDone(utteranceId, false);
    }

    @Override
    public void onError(String s) {
        activity.onTtsDone(s, true);
    }

    public void stop() {
        tts.stop();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void pause() {
        stopIfSpeaking();
    }
}
