/*
 * Robolectric tests that drive the spoken-lesson screens through the static app and seeded
 * database that SpokenSupport holds. Each test starts from the fresh app that setUp builds,
 * completes the speech engine's startup with ttsUp where speech is needed, then taps views or
 * popup buttons. It then checks the next started Intent, popup and page texts, the stored result
 * row, or the engine's last spoken text. The waits come from SpokenSupport.await, which idles the
 * main looper's clock until a condition holds, so screens that update later are still seen.
 */
package com.torrenia.englishdost2.spoken;

import static com.torrenia.englishdost2.TestSupport.open;
import static com.torrenia.englishdost2.spoken.SpokenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.activities.ActivityConversationIntroPage;
import com.torrenia.englishdost2.activities.ActivityConversationOffline;
import com.torrenia.englishdost2.activities.ActivityConversationPage;
import com.torrenia.englishdost2.activities.ActivityPracticeOffline;
import com.torrenia.englishdost2.services.ServiceTTS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The rules the spoken lessons rest on: the intro's route, scoring of retries, stars, the quit box. */
@RunWith(RobolectricTestRunner.class)
public class SpokenRulesTest {

    @Before
    public void setUp() throws Exception {
        // Each test resets the singletons and reseeds the database here, so a result row or a
        // started engine from one test does not carry into the next.
        SpokenSupport.start();
    }

    @Test
    public void introOnWifiOpensTheOfflineScreenOfTheLessonsType() throws Exception {
        // Sets the active network to a connected Wi-Fi one; the test name ties the offline screen
        // to this state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        ActivityConversationIntroPage intro = open(lesson(1).setClass(app, ActivityConversationIntroPage.class));
        View next = intro.findViewById(R.id.intropageContinueButton);
        assertFalse(next.isClickable());
        ttsUp(); // the description starts; Continue does not wait for its end
        // performClick runs the click listener even on a view that is not clickable, so this press
        // does not by itself prove that Continue became clickable.
        next.performClick();
        assertEquals(ActivityConversationOffline.class.getName(), name(TestSupport.nextStarted()));
        // After the looper's pending work has run, no second Intent is queued, so the description
        // finishing later does not start the offline screen a second time.
        ShadowLooper.idleMainLooper();
        assertNull(TestSupport.nextStarted());

        open(lesson(5).setClass(app, ActivityConversationIntroPage.class)); // read to its end
        // Lesson 5 gets no click; awaitStarted keeps idling until its intro starts a screen, and
        // for this lesson's type that is the practice screen.
        assertEquals(ActivityPracticeOffline.class.getName(), name(awaitStarted()));
    }

    @Test
    public void retryAddsOnlyItsImprovementAndTheBarsThresholdsGiveTheStars() throws Exception {
        // LAYOUT_SOUND is stored as 1 before the page opens, and the sound check below is made
        // with this value set.
        app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).edit().putInt("LAYOUT_SOUND", 1).commit();
        ttsUp();
        ActivityConversationPage page = open(lesson(1).setClass(app, ActivityConversationPage.class));
        View mic = page.findViewById(R.id.conversationpageSpeakbutton);
        // Scores add in halves with the remainder dropped: 57 / 2 = 28 goes to the bar.
        answer(mic, "i am fine"); // 57: +57/2
        press(R.id.feedbackPopupTryAgainButton); // enabled once the feedback was spoken
        assertTrue(soundPlayed(R.raw.conversationpage_correct1));
        answer(mic, "i am fine thank you"); // 100: +(100-57)/2
        press(R.id.feedbackPopupTryAgainButton);
        answer(mic, "i am"); // lower than 100: adds nothing
        // The popup shows this attempt's own score, 28%, while the bar keeps the best gain so far.
        assertEquals("28%", popupText(R.id.feedbackPopupScore));
        // The bar updates later than the popup, so the test waits for 49%: 28 from the first try
        // plus (100 - 57) / 2 = 21 from the retry.
        await(() -> text(page.getWindow().getDecorView(), R.id.scoreText).equals("49%"));
        press(R.id.feedbackPopupContinueButton);
        answer(mic, "my name is ravi"); // 100: +100/2
        press(R.id.feedbackPopupContinueButton);
        awaitStarted();
        // 49 + 100 / 2 = 99 is stored, and a score of 99 gives three stars.
        assertEquals(99, result(1).getScore());
        assertEquals(3, result(1).getStar());
    }

    @Test
    public void ttsServiceSpeaksForAClientThatAskedNoStatus() throws Exception {
        // The service is created directly, with no activity binding it, and its binder is wrapped
        // in a Messenger below.
        ServiceTTS service = Robolectric.buildService(ServiceTTS.class).create().get();
        // Message what 1 carries the words under "speak"; no replyTo is set, the case the test
        // name describes.
        Message speak = Message.obtain(null, 1);
        Bundle words = new Bundle();
        words.putString("speak", "Good morning");
        speak.setData(words);
        new Messenger(service.onBind(new Intent())).send(speak);
        ShadowLooper.idleMainLooper(); // the utterance is done: no reply target to answer
        // The last engine instance created is taken as the service's engine, so this reads what
        // the service spoke.
        assertEquals("Good morning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void backAsksBeforeLeavingTheLesson() throws Exception {
        ttsUp();
        ActivityConversationPage page = open(lesson(1).setClass(app, ActivityConversationPage.class));
        // Back is pressed only once the mic is offered, so the lesson has finished starting.
        awaitMic(page.findViewById(R.id.conversationpageSpeakbutton));
        page.onBackPressed();
        // Back does not finish the page; it shows the quit box, which may appear after a delay.
        await(() -> popup() != null && popup().isShowing());
        press(R.id.quitBoxNoButton);
        assertFalse(popup().isShowing());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        // popup() is known to be non-null here, since the box shown before is still the latest
        // window.
        await(() -> popup().isShowing());
        press(R.id.quitBoxYesButton);
        // Yes finishes the page, where No had left it running.
        assertTrue(page.isFinishing());
    }
}
