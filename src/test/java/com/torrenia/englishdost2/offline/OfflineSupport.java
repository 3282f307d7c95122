/*
 * Sets up a Robolectric device for the offline screens: a shadow recorder and a shadow speech
 * engine, a seeded database, permissions and preferences, plus helpers that open lessons and drive
 * them through the microphone and the feedback popup. The recorder shadow lets one recorder at a
 * time hold the microphone, fails a stop that follows no looper time, and writes three bytes to
 * the output path on a good stop. The engine shadow withholds the progress listener once stop()
 * has cut speech off. setUpDevice runs before each test and must finish before any helper is used.
 * answer and carryOn rely on until and pass, which advance the main looper in 50 ms steps while
 * the real thread sleeps, so background work and looper callbacks both make progress.
 */
package com.torrenia.englishdost2.offline;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.facebook.FacebookSdk;
import com.torrenia.englishdost2.MyApplication;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.SentenceResult;
import com.torrenia.englishdost2.helpers.SoundPlayer;
import com.torrenia.englishdost2.services.ServiceTTS;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The device for the offline screens: microphone, speech engines, storage, lessons and timing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OfflineSupport.Microphone.class, OfflineSupport.Engine.class})
public abstract class OfflineSupport {

    /**
     * Robolectric's recorder, which like a device leaves the captured audio in the output file, has
     * one microphone, held from start until stop or release, and fails a stop that captured nothing.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static, so every shadowed recorder shares it; setUpDevice sets it to null before each
         * test, so a recorder left holding the mic by one test cannot make the next test's start()
         * throw.
         */
        static Microphone holder;
        private long startedAt;

        @Implementation
        @Override
        protected void start() {
            // A second start() throws, whether it comes from another recorder or from this one
            // without a stop in between.
            if (holder != null) {
                throw new IllegalStateException("microphone in use");
            }
            super.start();
            holder = this;
            // Under Robolectric, uptimeMillis moves only when the looper clock is advanced, so
            // startedAt pins the looper time at which capture began.
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void release() {
            // Only the holder frees the mic; releasing a recorder that never started, or that was
            // already stopped, leaves holder as it is.
            if (holder == this) {
                holder = null;
            }
            super.release();
        }

        @Implementation
        @Override
        protected void stop() {
            // Fails when this recorder does not hold the mic (never started or already stopped) or
            // when no looper time passed since start; answer passes 1000 ms between its two clicks
            // to meet this.
            if (holder != this || SystemClock.uptimeMillis() == startedAt) {
                throw new RuntimeException("stop failed.");
            }
            // The mic is freed before the file write, so a failed write still leaves the mic free
            // for the next start().
            holder = null;
            super.stop();
            try {
                // getOutputPath is the path given to setOutputFile; the file ends up non-empty, as
                // a real capture would leave it.
                Files.write(new File(getOutputPath()).toPath(), new byte[] {1, 2, 3});
            } catch (IOException e) {
                // Wraps the checked IOException, because the overridden stop() cannot declare it.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Robolectric's speech engine, which like a device reports no end for speech that stop() cut off. */
    @Implements(TextToSpeech.class)
    public static class Engine extends ShadowTextToSpeech {
        @Override
        public UtteranceProgressListener getUtteranceProgressListener() {
            // With a null listener, code that fetches the listener to report the end of an
            // utterance gets nothing to call after stop().
            return isStopped() ? null : super.getUtteranceProgressListener();
        }
    }

    Application app;
    DatabaseHelper db;
    /** The engine of ServiceTTS, which speaks the lessons' lines. */
    ShadowTextToSpeech serviceTts;

    @Before
    public void setUpDevice() throws Exception {
        // Clears singletons left by earlier tests, so each test starts from fresh application
        // state.
        TestSupport.resetSingletons();
        Microphone.holder = null;
        app = RuntimeEnvironment.getApplication();
        db = TestSupport.seed();
        FacebookSdk.sdkInitialize(app);
        // Sounds are loaded here, so screens that play sounds find them ready.
        SoundPlayer.getInstance(app).loadSounds();
        ((MyApplication) app).getTtsHelper().onInit(TextToSpeech.SUCCESS);
        // The service is created before the lookup on the next line, so its engine is the most
        // recently built TextToSpeech.
        ServiceTTS service = Robolectric.buildService(ServiceTTS.class).create().get();
        // This must run right after the service is created; any TextToSpeech built in between
        // would be picked up instead.
        serviceTts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Any bindService for a ServiceTTS intent now connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ServiceTTS.class),
                new ComponentName(app, ServiceTTS.class), service.onBind(new Intent()));
        // Granted up front, so screens that check for these permissions go straight on and ask for
        // nothing.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        // No Play services on this device: the Facebook SDK's advertising-id lookup cannot bind.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // The first-use tips were seen in an earlier lesson.
        prefs().edit().putBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE", false).putBoolean("DISPLAY_CONVERSATION_SPEAK_FTUE_SECOND_TIME", false)
                .putBoolean("DISPLAY_CONVERSATION_HINT_FTUE", false).putBoolean("DISPLAY_CONVERSATION_AFTER_HINT_SPEAK_FTUE", false).commit();
    }

    // The same preferences file that the app reads its flags from.
    SharedPreferences prefs() {
        return app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
    }

    // Passes both the conversation row and its id, under the keys the lesson screens read.
    Intent lesson(Class<? extends Activity> screen, int conversationId) throws Exception {
        return new Intent(app, screen).putExtra("conversation", db.getConversationDao().queryForId(conversationId))
                .putExtra("conversationID", conversationId);
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, int conversationId) throws Exception {
        // setup() takes the screen through create, start, postCreate, resume and visible, so the
        // returned screen is already on display.
        return Robolectric.buildActivity(screen, lesson(screen, conversationId)).setup();
    }

    /** Marks sentences as learnt, which puts them into the practice levels. */
    void learnt(int... sentenceIds) throws Exception {
        // Each id gets a new SentenceResult row with no score set; passing the same id twice
        // creates two rows.
        for (int sentenceId : sentenceIds) {
            SentenceResult result = new SentenceResult();
            result.setSentence(db.getSentenceDao().queryForId(sentenceId));
            db.getSentenceResultDao().create(result);
        }
    }

    // For conversation 5 and sentence 2 this gives Sentences/5_2.mp4 under external storage.
    static File recording(int conversationId, int sentenceId) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Sentences"), conversationId + "_" + sentenceId + ".mp4");
    }

    /** Lets looper time pass (speech replies, animations, delays) while background loads run. */
    static void pass(long millis) throws InterruptedException {
        // Each step advances the looper 50 ms, so 1000 gives 20 steps; a value that is not a
        // multiple of 50 rounds up, so 120 gives 3 steps, or 150 ms.
        for (long t = 0; t < millis; t += 50) {
            // A short real sleep lets background threads run between looper steps.
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Passes looper time until the condition holds, giving background work up to 15 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 10 ms real sleep, about 15 s of wall time, during which the
        // looper advances up to 75 s.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(condition.getAsBoolean());
    }

    PopupWindow popup() {
        // The most recently shown popup, so after a new one appears this no longer returns the
        // earlier one.
        return shadowOf(app).getLatestPopupWindow();
    }

    static Button button(PopupWindow popup, int id) {
        return popup.getContentView().findViewById(id);
    }

    /** Waits for the mic, then answers: Start, a second of speech, Stop; returns the feedback box. */
    PopupWindow answer(Button speak) throws InterruptedException {
        // The mic is tapped only once it is both clickable and visible.
        until(() -> speak.isClickable() && speak.getVisibility() == View.VISIBLE);
        speak.performClick();
        // The label must change to Stop at once, which shows that recording has started.
        assertEquals("Stop", speak.getText().toString());
        // Looper time has to pass here, or the shadow recorder's stop() would throw.
        pass(1000);
        speak.performClick();
        // Waits for the feedback popup that the stop leads to.
        until(() -> popup() != null && popup().isShowing());
        return popup();
    }

    /** Continue once the correct answer has been read out. */
    void carryOn(PopupWindow feedback) throws InterruptedException {
        Button next = button(feedback, R.id.feedbackPopupContinueButton);
        // The button counts as ready only once it is clickable, enabled and at full alpha.
        until(() -> next.isClickable() && next.isEnabled() && next.getAlpha() == 1f);
        next.performClick();
    }

    List<String> spoken() {
        // All text the service's engine has spoken since setup, in order.
        return serviceTts.getSpokenTextList();
    }

    static String screen(Intent intent) {
        // getComponent is null for an intent without an explicit component, so this is meant for
        // intents that name a class.
        return intent.getComponent().getClassName();
    }
}
