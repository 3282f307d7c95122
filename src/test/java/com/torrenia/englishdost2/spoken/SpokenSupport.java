/*
 * Static helpers for the spoken-lesson tests, built on the app and database fields that start()
 * fills; every other helper reads those fields, so start() must run first in each test. Waiting
 * goes through await, which alternates short real sleeps with 100 ms steps of the main looper's
 * clock, so background threads and posted timers both get to run; awaitStarted, awaitMic, answer
 * and press all build on it. Speech is faked at both ends: ttsUp completes the engine's startup,
 * and answer hands recognizer results to the latest recognizer as if the words had been heard.
 */
package com.torrenia.englishdost2.spoken;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.helpers.TTSHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers of the spoken-lesson tests: waiting, opening screens, the speech engine and recognizer. */
final class SpokenSupport {

    private SpokenSupport() {
    }

    /**
     * Both fields stay null until start() runs, so any helper called before it throws.
     */
    static Application app;
    static DatabaseHelper db;

    /** A fresh app with seeded lessons, started as the launch and the map start it. */
    static void start() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = TestSupport.seed();
        // As the launch does: the Facebook SDK is up (no Play services here for its ad id).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        com.facebook.FacebookSdk.sdkInitialize(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        SoundPlayer.getInstance(app).loadSounds(); // as the map does before any lesson
    }

    /** Runs background tasks, timers and the main looper (and its clock) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once before any idling, so one that already holds returns at
        // once.
        boolean met = condition.getAsBoolean();
        // At most 400 rounds of a 10 ms sleep plus 100 ms of looper time: about 4 s of real time
        // and 40 s of simulated clock before the assertion fails.
        for (int i = 0; i < 400 && !met; i++) {
            // The real sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    static Intent awaitStarted() throws InterruptedException {
        // The one-element array keeps the Intent the condition found, because a lambda cannot
        // assign to a local variable.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = TestSupport.nextStarted()) != null);
        return next[0];
    }

    static Intent lesson(int id) throws Exception {
        // Puts the lesson's row from the seeded database and its id into the extras; the caller
        // adds the target screen with setClass.
        return new Intent().putExtra("conversation", db.getConversationDao().queryForId(id)).putExtra("conversationID", id);
    }

    /** The speech engine finishes starting up. */
    static ShadowTextToSpeech ttsUp() {
        // Getting the helper creates its engine if none exists yet, and the last shadow instance
        // is then taken as that engine; onInit with SUCCESS stands in for the engine finishing its
        // start.
        TTSHelper.getInstance(app);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    static String name(Intent intent) {
        // A null Intent, or one with no explicit component, throws here and fails the test.
        return intent.getComponent().getClassName();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static PopupWindow popup() {
        // Only the most recently shown popup of the app is seen, so the helpers act on whichever
        // popup opened last.
        return shadowOf(app).getLatestPopupWindow();
    }

    static String popupText(int id) {
        return text(popup().getContentView(), id);
    }

    static void awaitMic(View mic) throws InterruptedException {
        // The mic counts as offered only when it is clickable, visible and fully opaque; a partly
        // transparent mic is not pressed.
        await(() -> mic.isClickable() && mic.getVisibility() == View.VISIBLE && mic.getAlpha() == 1f);
    }

    /** Presses the offered mic and lets the recognizer hear the words; waits for the feedback. */
    static void answer(View mic, String... heard) throws InterruptedException {
        awaitMic(mic);
        mic.performClick();
        Bundle bundle = new Bundle();
        // Each heard string becomes one entry of RESULTS_RECOGNITION, in the order given.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        // The results go to the most recently created recognizer.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
        // Any popup that is showing meets this wait, so the previous feedback popup must already
        // be closed before the next answer.
        await(() -> popup() != null && popup().isShowing());
    }

    static void press(int popupButton) throws InterruptedException {
        View button = popup().getContentView().findViewById(popupButton);
        // A button found unclickable is waited on, not failed at once, because it can become
        // clickable later.
        await(button::isClickable);
        button.performClick();
    }

    static ConversationResult result(int conversationId) throws Exception {
        List<ConversationResult> rows = db.getConversationResultDao().queryForEq("conversation_id", conversationId);
        // Only the first stored row for the lesson is returned, or null when there is none, so
        // reading its score with no row throws.
        return rows.isEmpty() ? null : rows.get(0);
    }

    static boolean soundPlayed(int rawId) throws Exception {
        // The private soundPool field is read by reflection; renaming that field in SoundPlayer
        // makes this throw NoSuchFieldException.
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundPlayer.getInstance(app))).wasResourcePlayed(rawId);
    }
}
