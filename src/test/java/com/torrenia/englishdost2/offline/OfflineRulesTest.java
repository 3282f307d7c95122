/*
 * Checks the guard rules the offline lesson and practice screens keep. These cover permission
 * requests before recording, the speak button held until sentences load, and feedback buttons held
 * during playback or speech. They also cover speech stopped on pause, first-use tips driven by
 * shared preferences, the quit prompt on back, and recovery from a press too short to record. Each
 * test opens a screen through the superclass helpers and drives it by clicks, lifecycle calls and
 * idling the main looper.
 */
package com.torrenia.englishdost2.offline;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.activities.ActivityConversationOffline;
import com.torrenia.englishdost2.activities.ActivityPracticeOffline;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules the offline screens rest on. */
public class OfflineRulesTest extends OfflineSupport {

    @Test
    public void startAsksForTheMicrophoneAndStorageFirstAndRecordsOnceGranted() throws Exception {
        // With both permissions denied, the first tap must request them instead of recording, so
        // the label stays Start.
        shadowOf(app).denyPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        ActivityConversationOffline page = open(ActivityConversationOffline.class, 1).get();
        Button speak = page.findViewById(R.id.conversationpageSpeakbutton);
        until(() -> speak.isClickable() && speak.getVisibility() == View.VISIBLE);

        speak.performClick();
        assertArrayEquals(new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, shadowOf(page).getLastRequestedPermission().requestedPermissions);
        assertEquals("Start", speak.getText().toString());

        // Once granted, the same tap starts recording and the label turns to Stop.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        speak.performClick();
        assertEquals("Stop", speak.getText().toString());
    }

    @Test
    public void startStaysOffUntilTheSentencesHaveLoaded() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the loads never finish
        Button lesson = open(ActivityConversationOffline.class, 1).get().findViewById(R.id.conversationpageSpeakbutton);
        Button practice = open(ActivityPracticeOffline.class, 5).get().findViewById(R.id.conversationpageSpeakbutton);
        // Neither screen may be clickable while its sentence load is pending.
        assertFalse(lesson.isClickable());
        assertFalse(practice.isClickable());
    }

    @Test
    public void replaysHoldTheButtonsAndTryAgainRecordsTheSameLineIntoOneRow() throws Exception {
        // Every playback lasts 800 ms. So after the tap, Try Again must still be disabled at 300
        // and enabled again after another 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        ActivityConversationOffline page = open(ActivityConversationOffline.class, 1).get();
        Button speak = page.findViewById(R.id.conversationpageSpeakbutton);
        PopupWindow feedback = answer(speak);
        Button tryAgain = button(feedback, R.id.feedbackPopupTryAgainButton);

        // The user's recording: the buttons wait until it has played.
        feedback.getContentView().findViewById(R.id.popupMessageUserLayout).performClick();
        pass(300);
        assertFalse(tryAgain.isEnabled());
        pass(1000);
        assertTrue(tryAgain.isEnabled());
        // The correct answer: they wait until it has been read out.
        feedback.getContentView().findViewById(R.id.popupMessageCorrectLayout).performClick();
        // Reading out the correct answer disables the buttons at once, and they return within 100
        // once speech is done.
        assertFalse(tryAgain.isEnabled());
        pass(100);
        assertTrue(tryAgain.isEnabled());
        assertEquals("i am fine thank you", spoken().get(spoken().size() - 1));

        // Retries sentence 2 and answers it again. Its audio path stays in one row, while each
        // attempt adds a SentenceResponse, giving two.
        tryAgain.performClick();
        carryOn(answer(speak));
        until(() -> spoken().contains("what is your name"));
        assertEquals(1, db.getAudioFilePathDao().queryForEq("path", recording(1, 2).getPath()).size());
        assertEquals(2, db.getSentenceResponseDao().queryForEq("sentence_id", 2).size());
        // One box per line: the retried line was not added twice.
        assertEquals(4, ((LinearLayout) page.findViewById(R.id.conversationLinearLayout)).getChildCount());
    }

    @Test
    public void pauseStopsTheSpeechOfTheEngineThatSpeaksTheLesson() throws Exception {
        ActivityController<ActivityConversationOffline> controller = open(ActivityConversationOffline.class, 1);
        until(() -> spoken().contains("good morning how are you"));
        // The lesson's speech engine is still speaking the first bot line before the pause.
        assertFalse(serviceTts.isStopped());
        controller.pause();
        // Idles the main looper so any stop work posted by the pause has run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serviceTts.isStopped());
    }

    @Test
    public void theMicHintOfALongRecordingLeavesTheAfterHintTipToShow() throws Exception {
        // Removing the key restores the default of true for the after-hint tip, which is checked
        // below as still pending.
        prefs().edit().remove("DISPLAY_CONVERSATION_AFTER_HINT_SPEAK_FTUE").commit();
        ActivityConversationOffline page = open(ActivityConversationOffline.class, 1).get();
        Button speak = page.findViewById(R.id.conversationpageSpeakbutton);
        until(() -> speak.isClickable() && speak.getVisibility() == View.VISIBLE);
        speak.performClick();
        // The mic hint waits three seconds of wall-clock time (a java.util.Timer).
        for (int i = 0; i < 70 && prefs().getBoolean("DISPLAY_CONVERSATION_MIC_HINT_FTUE", true); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pass(100);
        assertNotNull(page.findViewById(R.id.clickArrow).getAnimation());
        // The mic hint has been used up, while the after-hint tip remains to show later.
        assertFalse(prefs().getBoolean("DISPLAY_CONVERSATION_MIC_HINT_FTUE", true));
        assertTrue(prefs().getBoolean("DISPLAY_CONVERSATION_AFTER_HINT_SPEAK_FTUE", true));
    }

    @Test
    public void backAsksBeforeQuittingTheLesson() throws Exception {
        ActivityConversationOffline page = open(ActivityConversationOffline.class, 1).get();
        // The first back press shows the quit popup. No closes it and keeps the lesson open.
        page.onBackPressed();
        pass(100);
        PopupWindow quit = popup();
        assertTrue(quit.isShowing());
        button(quit, R.id.quitBoxNoButton).performClick();
        assertFalse(quit.isShowing());
        assertFalse(page.isFinishing());

        // A second back press and Yes finish the lesson.
        page.onBackPressed();
        pass(100);
        button(popup(), R.id.quitBoxYesButton).performClick();
        assertTrue(page.isFinishing());
    }

    private static boolean ready(Button button) {
        // A button counts as ready only when clickable, enabled and at an alpha of exactly 1.
        return button.isClickable() && button.isEnabled() && button.getAlpha() == 1f;
    }

    @Test
    public void leftWhileTheCorrectAnswerIsReadTheFeedbackButtonsComeBackOnReturn() throws Exception {
        ActivityController<ActivityConversationOffline> controller = open(ActivityConversationOffline.class, 1);
        PopupWindow feedback = answer(controller.get().findViewById(R.id.conversationpageSpeakbutton));
        Button tryAgain = button(feedback, R.id.feedbackPopupTryAgainButton);
        until(() -> ready(tryAgain));
        feedback.getContentView().findViewById(R.id.popupMessageCorrectLayout).performClick();
        // The screen leaves for 500 while the correct answer is being read. On return, both
        // feedback buttons must be ready again.
        controller.pause().stop();
        pass(500);
        controller.start().resume();
        pass(100);
        assertTrue(ready(tryAgain));
        assertTrue(ready(button(feedback, R.id.feedbackPopupContinueButton)));
    }

    @Test
    public void aPressTooShortToRecordIsAnsweredAndFreesTheMicrophone() throws Exception {
        ActivityController<ActivityConversationOffline> lesson = open(ActivityConversationOffline.class, 1);
        Button speak = lesson.get().findViewById(R.id.conversationpageSpeakbutton);
        until(() -> speak.isClickable() && speak.getVisibility() == View.VISIBLE);
        // Start followed at once by Stop still brings up the feedback popup. Try Again must then
        // allow a new recording that has content.
        speak.performClick();
        speak.performClick(); // Stop at once: nothing was captured
        until(() -> popup() != null && popup().isShowing() && ready(button(popup(), R.id.feedbackPopupTryAgainButton)));
        button(popup(), R.id.feedbackPopupTryAgainButton).performClick();
        carryOn(answer(speak));
        assertTrue(recording(1, 2).length() > 0);
        lesson.pause().stop();

        // Practice 5 then records with the lesson stopped. It must reach its popup without
        // finishing, which shows the microphone is free again.
        learnt(2);
        ActivityPracticeOffline practice = open(ActivityPracticeOffline.class, 5).get();
        Button practiceSpeak = practice.findViewById(R.id.conversationpageSpeakbutton);
        until(practiceSpeak::isClickable);
        practiceSpeak.performClick();
        practiceSpeak.performClick(); // Stop at once
        until(() -> popup().isShowing());
        assertFalse(practice.isFinishing());
    }

    @Test
    public void theFirstSpeakTipShowsWhenTheLessonOpensWithTheUsersLine() throws Exception {
        prefs().edit().remove("DISPLAY_CONVERSATION_SPEAK_FTUE").commit();
        // Deleting sentence 1's mapping makes the lesson open on the user's line, which is when
        // the first speak tip should appear.
        db.getConversationSentenceMappingDao().delete(db.getConversationSentenceMappingDao().queryForEq("sentence_id", 1));
        ActivityConversationOffline page = open(ActivityConversationOffline.class, 1).get();
        until(() -> page.findViewById(R.id.ftue_speak_message).getVisibility() == View.VISIBLE);
        assertFalse(page.isFinishing());
    }
}
