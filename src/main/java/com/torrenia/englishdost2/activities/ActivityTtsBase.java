/*
 * Connects activities to ServiceTTS while they are started. onStart binds the service, and
 * onServiceConnected keeps a Messenger, sets ttsBound and asks for status. speak and stopSpeaking
 * send only while ttsBound is true, and onStop unbinds and clears it. Replies come back through
 * replyMessenger, whose handler maps reply codes to hook methods that subclasses override and that
 * do nothing here.
 */
package com.torrenia.englishdost2.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.services.ServiceTTS;

/**
 * Binds ServiceTTS from onStart to onStop and talks to it through Messengers. Outgoing codes: 1
 * speaks, 2 asks for status, 3 stops speaking. Replies arrive on replyMessenger.
 */
public class ActivityTtsBase extends ActivityBase{

    /**
     * Guards every send; serviceMessenger stays null until the first connection.
     */
    boolean ttsBound;
    Messenger serviceMessenger = null;
    /**
     * Created with the activity, so its handler runs on the thread that built the activity, and
     * replies reach the hooks there.
     */
    final Messenger replyMessenger = new Messenger(new ServiceReplyHandler());
    private final String TAG = "ActivityTTSBase";

    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this,ServiceTTS.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bindService call in onStart. Unbinding calls no onServiceDisconnected,
        // so sends are guarded off here until onStart connects again.
        unbindService(serviceConnection);
        ttsBound = false;
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            serviceMessenger = new Messenger(service);
            ttsBound = true;
            getLogger().logDebug(TAG, "Service Connected");

            // Status is requested as soon as the connection exists, so the first reply can update
            // the hooks without any action from a subclass.
            requestTtsStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            ttsBound = false;
        }
    };

    private void requestTtsStatus() {
        if(ttsBound) {
            // what = 2: ask the service for its TTS status
            Message message = Message.obtain(null, 2, 0, 0);
            // Without replyTo the service would have nowhere to send its answer.
            message.replyTo = replyMessenger;


            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Puts the text under "speak" and the id under "utteranceID" in the message bundle.
     */
    protected void speak(String sentence, String utteranceId) {
        if(ttsBound) {
            // what = 1: speak an utterance
            Message message = Message.obtain(null, 1, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("speak",sentence);
            bundle.putString("utteranceID",utteranceId);
            message.setData(bundle);

            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Same message without the "utteranceID" key.
     */
    protected void speak(String sentence) {
        if(ttsBound) {
            // what = 1: speak an utterance
            Message message = Message.obtain(null, 1, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("speak",sentence);
            message.setData(bundle);

            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }


        }
    }

    protected void stopSpeaking() {
        if(ttsBound) {
            // what = 3: stop the utterance being spoken
            try {
                serviceMessenger.send(Message.obtain(null, 3, 0, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    protected void onTtsInitTime() {
    }

    protected void onTtsCreated() {
    }
    protected void logTtsTimings(TTSDebugObject ttsDebugObject){}

    protected void onTtsDebugReceived(TTSDebugObject ttsDebugObject){}


    /**
     * Maps reply codes: 1 goes to onTtsCreated, 2 to onTtsInitTime, 3 to logTtsTimings, and 4 to
     * onTtsDebugReceived followed by onTtsInitTime; other codes get the default Handler handling.
     */
    class ServiceReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            // Sets the app's class loader so the TTSDebugObject parcelable in the bundle can be
            // unmarshalled.
            bundle.setClassLoader(getClass().getClassLoader());

            EventLogger.getInstance(ActivityTtsBase.this.getApplicationContext()).logDebug(TAG,"message arrived from service");
            switch (msg.what){
                case 1:
                    onTtsCreated();
                    break;
                case 4:
                    onTtsDebugReceived((TTSDebugObject)bundle.getParcelable("DEVUSER"));
                    // falls through
                case 2:
                    onTtsInitTime();
                    break;
                case 3:
                    logTtsTimings((TTSDebugObject)bundle.getParcelable("DEVUSER"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }


}
