package com.torrenia.englishdost2;

import android.app.Application;

import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.helpers.TTSHelper;
import com.torrenia.englishdost2.media.AppSettings;

/**
 * Holds the process-wide helpers and the time the session started.
 */
public class MyApplication extends Application {

    public long sessionStartTime;

    @Override
    public void onCreate() {
        super.onCreate();
        sessionStartTime = System.currentTimeMillis();
        AppSettings.getInstance(this).incrementSessionId();
    }

    public TTSHelper getTtsHelper() {
        return TTSHelper.getInstance(this);
    }

    /**
     * Creates the text-to-speech engine, or restarts it when it already exists.
     */
    public void initTts() {
        TTSHelper helper = getTtsHelper();
        if (helper.isInitialized()) {
            helper.reinitialize();
        }
    }

    public SoundPlayer getSoundController() {
        return SoundPlayer.getInstance(this);
    }
}
