/*
 * Runs text-to-speech in a bound service that takes requests from clients as Messages and answers
 * through the client's replyTo messenger. onCreate builds the TextToSpeech engine and hooks a
 * progress listener, whose done and error callbacks fill one shared TTSDebugObject with the
 * recorded timestamps and send it back. speak stamps the request time and flushes any queued
 * speech before speaking. The engine's init callback only records its time and sets isReady, and
 * onDestroy stops the engine and shuts it down.
 */
package com.torrenia.englishdost2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.helpers.TTSDebugObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Bound text-to-speech service driven through a Messenger. what 1 speaks text, what 2 registers
 * the reply messenger, what 3 stops speaking, and each finished or failed utterance is answered with what 4 carrying a
 * TTSDebugObject.
 */
public class ServiceTTS extends Service implements TextToSpeech.OnInitListener{

    private final String tag = "ServiceTTS";

    /**
     * Times are epoch milliseconds: speakStartTime is set on each speak call, the utterance times
     * come from the progress callbacks, startTime is set when the engine is built and initTime
     * when onInit fires.
     */
    long speakStartTime;
    long utteranceStartTime;
    long utteranceEndTime;
    long startTime;
    long initTime;
    /**
     * This single instance is overwritten and sent again for every reply.
     */
    TTSDebugObject debugObject = new TTSDebugObject();

    private TextToSpeech tts;
    Locale locale = new Locale("en", "IN");

    Messenger replyMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        EventLogger.getInstance(getApplicationContext()).logDebug(tag, "OnBind");
        return messenger.getBinder();
    }


    @Override
    public void onCreate() {
        EventLogger.getInstance(getApplicationContext()).logDebug(tag, "OnCreate");
        tts = new TextToSpeech(this, this);
        startTime = System.currentTimeMillis();
        // Set right after the engine is constructed, possibly before onInit has run, and set again
        // before each speak.
        tts.setLanguage(locale);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                utteranceStartTime = System.currentTimeMillis();
                Log.d(tag, " Utterance started " + System.currentTimeMillis());
            }

            @Override
            public void onDone(String utteranceId) {
                utteranceEndTime = System.currentTimeMillis();

                debugObject.setUtteranceId(utteranceId);
                debugObject.setEndTime(utteranceEndTime);
                // startTime and initTime are per service instance, so every reply repeats the same
                // two values.
                debugObject.setStartTime(startTime);
                debugObject.setInitTime(initTime);
                debugObject.setUtteranceStartTime(utteranceStartTime);
                debugObject.setSpeakStartTime(speakStartTime);
                debugObject.setError(false);

                sendToReplyTo(4, debugObject);
            }

            @Override
            public void onError(String utteranceId) {
                utteranceEndTime = System.currentTimeMillis();

                debugObject.setUtteranceId(utteranceId);
                debugObject.setEndTime(utteranceEndTime);
                debugObject.setStartTime(startTime);
                debugObject.setInitTime(initTime);
                debugObject.setUtteranceStartTime(utteranceStartTime);
                debugObject.setSpeakStartTime(speakStartTime);
                // Differs from onDone only in this flag, so a client tells success from failure by
                // the error field alone.
                debugObject.setError(true);

                sendToReplyTo(4, debugObject);

            }
        });
        Log.d(tag, "oncreate_service");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        EventLogger.getInstance(getApplicationContext()).logDebug(tag, "OnDestroy");
        if (tts != null) {
            // stop drops any speech in progress before shutdown releases the engine.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    //messenger that receives messages from bound clients
    final Messenger messenger = new Messenger(new IncomingHandler());

    //handles messages sent by bound clients
    class IncomingHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String words=msg.getData().getString("speak");
                    // A request without an utteranceID extra uses the literal id "utteranceID", so
                    // such requests all share one id in the replies.
                    String id = msg.getData().getString("utteranceID", "utteranceID");
                    speak(words, id);
                    break;
                case 3:
                    tts.stop();
                    break;
                case 2:
                    // The replyTo of this message becomes the target for all later replies,
                    // replacing any earlier client's target, and then falls through to Handler's
                    // default, which does nothing.
                    replyMessenger = msg.replyTo;
                    // falls through
                default:super.handleMessage(msg);
            }
        }
    }

    private void speak(String words, String id) {
        EventLogger.getInstance(getApplicationContext()).logDebug(tag, "speak");
        tts.setLanguage(locale);
        speakStartTime = System.currentTimeMillis();

        // From API 21 the utterance id is passed as an argument. Older versions take it in the
        // params map under "utteranceId", which is what lets the progress listener report the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        tts.speak(words, TextToSpeech.QUEUE_FLUSH, null, id);
        else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("utteranceId", id);
            tts.speak(words, TextToSpeech.QUEUE_FLUSH, params);
        }
    }

    boolean isReady;

    @Override
    public void onInit(int status) {
        initTime = System.currentTimeMillis();
        EventLogger.getInstance(getApplicationContext()).logDebug(tag, "onInit");
        // The status argument is not checked, so isReady becomes true even when the engine failed
        // to initialise.
        isReady = true;
    }

    private void sendToReplyTo(int what, TTSDebugObject debugObject) {
        // arg1 and arg2 are 0; the payload travels only in the bundle under the key DEVUSER, which
        // requires TTSDebugObject to be Parcelable.
        Message message = Message.obtain(null, what, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("DEVUSER", debugObject);
        message.setData(bundle);
        try {
            // A client that never sent what 2 has no reply target; its reply is dropped.
            if (replyMessenger != null)
                replyMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
