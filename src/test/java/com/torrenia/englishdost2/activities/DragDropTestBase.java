package com.torrenia.englishdost2.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.helpers.SoundPlayer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Seeded lessons and a user who taps the word buttons. */
public abstract class DragDropTestBase {

    protected Application app;
    protected DatabaseHelper db;

    @Before
    public void setUpLessons() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The launcher initialises the Facebook SDK (no Play services here for its ad id); the
        // lessons log through it, and the map loads the sounds.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Field initialized = FacebookSdk.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, Boolean.FALSE);
        FacebookSdk.sdkInitialize(app);
        db = TestSupport.seed();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        SoundPlayer.getInstance(app).loadSounds();
    }

    protected void pref(String key, int value) {
        app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    protected Intent lesson(Class<? extends Activity> screen, int conversationId) throws Exception {
        Conversation conversation = db.getConversationDao().queryForId(conversationId);
        return new Intent(app, screen).putExtra("conversation", conversation).putExtra("conversationID", conversationId);
    }

    /** Passes time (and lets background tasks finish) until the condition holds. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the callout to ask for the sentence, then taps its words in the given order. */
    protected static void answer(Activity lesson, String hindi, int... order) throws InterruptedException {
        final TextView prompt = lesson.findViewById(R.id.dndCallout_hindiText);
        final ViewGroup words = lesson.findViewById(R.id.dndCallout_answerButton_layout);
        until(() -> hindi.contentEquals(prompt.getText()) && words.findViewWithTag(0) != null
                && words.findViewWithTag(0).getVisibility() == View.VISIBLE);
        for (int word : order) {
            words.findViewWithTag(word).performClick();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The next screen the app opens, waiting for it. */
    protected static Intent next() throws InterruptedException {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return TestSupport.nextStarted();
    }
}
