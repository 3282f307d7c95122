package com.torrenia.englishdost2.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.helpers.TTSHelper;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.media.NetworkUtils;

import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

/**
 * Base of every screen: logging, settings, the error and home exits, and the hooks that
 * TTSHelper, UserResponseAnalyzer and SpeechRecognitionListener call on the screen.
 */
public class ActivityBase extends AppCompatActivity {

    private static final long DOUBLE_CLICK_INTERVAL = 500;
    private long lastClickTime;

    public EventLogger getLogger() {
        return EventLogger.getInstance(getApplicationContext());
    }

    public DatabaseHelper getDatabaseHelper() {
        return DatabaseHelper.getInstance(this);
    }

    public TTSHelper getTtsHelper() {
        return ((MyApplication) getApplication()).getTtsHelper();
    }

    public MixpanelAPI getMixpanel() {
        return AppSettings.getInstance(this).getMixpanel();
    }

    /** 0 spoken online, 1 spoken offline, 2 drag and drop. */
    public int getOnOffMode() {
        return AppSettings.getInstance(this).getOnOff();
    }

    public int getScript() {
        return AppSettings.getInstance(this).getScript();
    }

    protected int getNativeLanguage() {
        return AppSettings.getInstance(this).getNativeLanguage();
    }

    protected int getTtsOnOff() {
        return AppSettings.getInstance(this).getTtsOnOff();
    }

    public boolean isSoundOn() {
        return AppSettings.getInstance(this).isSoundOn();
    }

    /** True while the text-to-speech engine is up. */
    public boolean isActive() {
        return AppSettings.getInstance(this).isActive();
    }

    public boolean isIndianEnglish() {
        return "IN".equals(Locale.getDefault().getCountry());
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkConnected(this);
    }

    /** True when the previous click came less than half a second ago. */
    public boolean isDoubleClick(View view) {
        long now = SystemClock.elapsedRealtime();
        boolean doubleClick = now - lastClickTime < DOUBLE_CLICK_INTERVAL;
        lastClickTime = now;
        return doubleClick;
    }

    /** Logs the failure, opens the error page and closes this screen. */
    public void exitOnError() {
        getLogger().recordEvent("ERROR_PAGE", getClass().getSimpleName());
        startActivity(new Intent(this, ActivityErrorPage.class));
        finish();
    }

    /** Receives a lesson's sentence list; the lesson screens override it. */
    public void onEventMainThread(SentenceListEvent event) {
    }

    /** Hands on a sentence list that was posted while this screen was stopped and is still held as a sticky event. */
    protected void takeHeldSentenceList() {
        SentenceListEvent held = EventBus.getDefault().getStickyEvent(SentenceListEvent.class);
        if (held != null) {
            onEventMainThread(held);
        }
    }

    /** Goes back to the level map. */
    void openConversationList() {
        startActivity(new Intent(this, ActivityListOfConversationPage.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    // Hooks called by TTSHelper.
    public void onBeforeSpeak() {
    }

    public void onTtsStart() {
    }

    public void onTtsDone(String utteranceId, boolean interrupted) {
    }

    /** Called by ProgressCallbackAnimation as the score bar moves. */
    public void updateStars(float newScore, float oldScore) {
    }

    // Hooks called by UserResponseAnalyzer and SpeechRecognitionListener.
    public void onAnalysisResult(int result, int score, String matchedText, List<Integer> matchedIndices) {
    }

    public boolean isReviewMode() {
        return false;
    }

    public Sentence getCurrentSentence() {
        return null;
    }

    public void onSpeechReady() {
    }

    public void onSpeechBegin() {
    }

    public void onSpeechEnd() {
    }

    public void onSpeechResults() {
    }

    public int getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    public int getNetworkStrengthFor(int connectionType) {
        return new NetworkUtils(this).getSignalStrength(connectionType);
    }

    /** The store page of this app; without a store app, its web page. */
    protected void openPlayStore() {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        Uri uri = Uri.parse("market://details?id=" + appPackageName);

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
            overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        } catch (ActivityNotFoundException e1) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            overridePendingTransition(R.anim.activity_coming_from_right, R.anim.activity_going_left);
        }
    }

    public long getReadyTime() {
        return 0;
    }

    public long getSpeechStartTime() {
        return 0;
    }

    public long getSpeechEndTime() {
        return 0;
    }

    public long getSpeechResultTime() {
        return 0;
    }
}
