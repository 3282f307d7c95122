/*
 * Tests the spoken lessons through the static helpers of SpokenSupport, which run before each
 * test, and through screen intents, popup texts and database rows. One test goes from a level tap
 * on the map, through the intro, a three-answer conversation with a retry, and on to the exit
 * page's score, stars and sound. Others cover a practice run, a practice resumed on the
 * conversation page, a lesson stopped before its sentences loaded, recognizer errors and their
 * stored responses, the hint, and where each exit page button leads. Scores are checked both in
 * the popup and in the ConversationResult and SentenceResult rows.
 */
package com.torrenia.englishdost2.spoken;

import static com.torrenia.englishdost2.TestSupport.open;
import static com.torrenia.englishdost2.spoken.SpokenSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.activities.ActivityConversationExitPage;
import com.torrenia.englishdost2.activities.ActivityConversationIntroPage;
import com.torrenia.englishdost2.activities.ActivityConversationPage;
import com.torrenia.englishdost2.activities.ActivityListOfConversationPage;
import com.torrenia.englishdost2.activities.ActivityPracticeOnline;
import com.torrenia.englishdost2.activities.ActivityRate;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.db.SentenceResult;
import com.torrenia.englishdost2.model.LevelClickEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/** The spoken lessons' jobs: from the map's tap to the exit page, practice, errors, hint, exit buttons. */
@RunWith(RobolectricTestRunner.class)
public class SpokenLessonTest {

    @Before
    public void setUp() throws Exception {
        SpokenSupport.start();
    }

    @Test
    public void levelTapOpensTheIntroAndTheConversationIsSpokenToItsExitPage() throws Exception {
        // The list page must exist for the LevelClickEvent posted next to start the intro of level
        // 0.
        Robolectric.buildActivity(ActivityListOfConversationPage.class).setup();
        EventBus.getDefault().post(new LevelClickEvent(0));
        Intent intro = TestSupport.nextStarted();
        assertEquals(ActivityConversationIntroPage.class.getName(), name(intro));
        open(intro);
        ShadowTextToSpeech tts = ttsUp();
        Intent lesson = awaitStarted();
        // The intro first speaks conversation 1's description, then starts the conversation page.
        assertEquals(db.getConversationDao().queryForId(1).getConversationDescription(), tts.getSpokenTextList().get(0));
        assertEquals(ActivityConversationPage.class.getName(), name(lesson));

        ActivityConversationPage page = open(lesson);
        View mic = page.findViewById(R.id.conversationpageSpeakbutton);
        awaitMic(mic);
        assertTrue(tts.getSpokenTextList().contains("Good morning! How are you?"));
        // On a first run the speak tip is showing before the first answer.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ftue_speak_message).getVisibility());
        answer(mic, "hello world");
        assertEquals(page.getString(R.string.feedback_box_incorrect), popupText(R.id.feedbackPopupText));
        // "hello world" scores 0%, which shows the incorrect feedback; Try Again then asks the
        // same line again.
        assertEquals("0%", popupText(R.id.feedbackPopupScore));
        press(R.id.feedbackPopupTryAgainButton);
        await(() -> page.findViewById(R.id.speakArrow).getVisibility() == View.VISIBLE); // the second tip
        answer(mic, "i am fine");
        assertEquals(page.getString(R.string.feedback_box_partially), popupText(R.id.feedbackPopupText));
        // On the retry, "i am fine" scores 57%, which counts as partially right, and Continue
        // moves on.
        assertEquals("57%", popupText(R.id.feedbackPopupScore));
        press(R.id.feedbackPopupContinueButton);
        answer(mic, "my name is ravi");
        assertEquals(page.getString(R.string.feedback_box_correct), popupText(R.id.feedbackPopupText));
        assertEquals("100%", popupText(R.id.feedbackPopupScore));
        press(R.id.feedbackPopupContinueButton);

        Intent exit = awaitStarted();
        assertEquals(ActivityConversationExitPage.class.getName(), name(exit));
        assertTrue(exit.getBooleanExtra("isUnlock", false));
        ViewGroup chat = page.findViewById(R.id.conversationLinearLayout);
        // Two app lines and two user lines; index 2 is the app's second line.
        assertEquals(4, chat.getChildCount());
        assertEquals("What is your name?", text(chat.getChildAt(2), R.id.leftChatTargetText));
        // 57 of the retried line and 100 of the last, each over two user lines; the bar passed 60 and 75.
        assertEquals(78, result(1).getScore());
        assertEquals(2, result(1).getStar());
        // Passing conversation 1 unlocks conversation 2.
        assertTrue(result(1).isPassed());
        assertTrue(result(2).isUnlocked());
        // Both tries at sentence 2, the failed one and the retry, are stored as responses.
        assertEquals(2, db.getSentenceResponseDao().queryForEq("sentence_id", 2).size());
        assertTrue(db.getSentenceResultDao().queryForEq("sentence_id", 2).get(0).getGlobalScore() > 0); // 0 until the retry

        Activity exitPage = open(exit);
        View root = exitPage.getWindow().getDecorView();
        // The score is awaited, since the exit page shows it only after a delay.
        await(() -> text(root, R.id.score).equals("78%"));
        assertEquals(View.INVISIBLE, root.findViewById(R.id.exitstar3).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.exitstar2).getVisibility());
        assertEquals(exitPage.getString(R.string.exitPage_message_2star), text(root, R.id.feedbackText));
        assertTrue(soundPlayed(R.raw.exitpage_2star1));
    }

    @Test
    public void practiceIsSpokenThroughToTheExitPage() throws Exception {
        // The three sentences get global scores 0, 1 and 2 in the order listed, so sentence 6
        // scores lowest.
        int[] weakest = {6, 2, 4};
        for (int i = 0; i < weakest.length; i++) {
            SentenceResult row = new SentenceResult();
            row.setSentence(db.getSentenceDao().queryForId(weakest[i]));
            row.setGlobalScore(i);
            db.getSentenceResultDao().create(row);
        }
        // The lesson intent is retargeted to the intro, which starts a practice for conversation
        // 5.
        open(lesson(5).setClass(app, ActivityConversationIntroPage.class));
        ttsUp();
        Intent practice = awaitStarted();
        assertEquals(ActivityPracticeOnline.class.getName(), name(practice));
        ActivityPracticeOnline page = open(practice);
        View mic = page.findViewById(R.id.conversationpageSpeakbutton);
        awaitMic(mic);
        // The first line asked is shown in the native language.
        assertEquals("Kahiye ki aap yahan aakar khush hain.", text(page.getWindow().getDecorView(), R.id.nativeLanguage));
        answer(mic, "i am happy to be here");
        assertEquals("100%", popupText(R.id.feedbackPopupScore));
        press(R.id.feedbackPopupContinueButton);
        answer(mic, "i am fine");
        assertEquals(page.getString(R.string.feedback_box_partially), popupText(R.id.feedbackPopupText));
        press(R.id.feedbackPopupContinueButton);
        answer(mic, "good night");
        assertEquals(page.getString(R.string.feedback_box_incorrect), popupText(R.id.feedbackPopupText));
        press(R.id.feedbackPopupContinueButton);

        Intent exit = awaitStarted();
        assertEquals(ActivityConversationExitPage.class.getName(), name(exit));
        // 52, from one full answer, one partial and one wrong, does not pass, yet conversation 6
        // still unlocks.
        assertEquals(33 + 19, result(5).getScore());
        assertFalse(result(5).isPassed());
        assertTrue(result(6).isUnlocked());
    }

    @Test
    public void practiceOnTheConversationPageGivesFeedbackAndResumesAtItsLine() throws Exception {
        // Sentences 2 and 4 get global scores 2 and 4.
        for (int id : new int[]{2, 4}) {
            SentenceResult row = new SentenceResult();
            row.setSentence(db.getSentenceDao().queryForId(id));
            row.setGlobalScore(id);
            db.getSentenceResultDao().create(row);
        }
        ttsUp();
        // As the rate screen's retry opens it: a practice on the conversation page, a first-time user.
        ActivityController<ActivityConversationPage> controller = Robolectric.buildActivity(
                ActivityConversationPage.class, lesson(5).setClass(app, ActivityConversationPage.class)).setup();
        ActivityConversationPage page = controller.get();
        View mic = page.findViewById(R.id.conversationpageSpeakbutton);
        // Only one line has been answered when the page is paused and resumed below.
        answer(mic, "i am fine thank you");
        press(R.id.feedbackPopupContinueButton);
        awaitMic(mic);
        controller.pause().resume();
        awaitMic(mic);
        assertEquals("2/2", text(page.getWindow().getDecorView(), R.id.progressText));
        assertEquals(2, ((ViewGroup) page.findViewById(R.id.conversationLinearLayout)).getChildCount());
        answer(mic, "my name is ravi");
        press(R.id.feedbackPopupContinueButton);
        assertEquals(ActivityConversationExitPage.class.getName(), name(awaitStarted()));
        assertEquals(100, result(5).getScore());
        // Two answers at 100% give a score of 100 and three stars.
        assertEquals(3, result(5).getStar());
    }

    @Test
    public void aLessonLeftBeforeItsSentencesLoadAsksItsFirstLineOnReturn() throws Exception {
        ttsUp();
        SentenceResult learnt = new SentenceResult(); // a practice of one learnt line
        learnt.setSentence(db.getSentenceDao().queryForId(2));
        db.getSentenceResultDao().create(learnt);
        for (Class<? extends Activity> screen : Arrays.asList(ActivityConversationPage.class, ActivityPracticeOnline.class)) {
            List<Runnable> loads = new ArrayList<>();
            // AsyncTask work is queued in this list instead of running, so the sentence load has
            // not run by the time the screen is paused and stopped.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, lesson(5).setClass(app, screen)).setup().pause().stop();
            // Clearing the override lets later AsyncTasks run normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
            loads.forEach(Runnable::run); // the sentences load while the lesson is away
            // Delivers the load's results to the main thread while the screen is still stopped.
            ShadowLooper.idleMainLooper();
            // Back on screen, the first line is asked, and the expected answer scores 100%.
            answer(controller.start().resume().get().findViewById(R.id.conversationpageSpeakbutton), "i am fine thank you");
            assertEquals("100%", popupText(R.id.feedbackPopupScore));
            press(R.id.feedbackPopupContinueButton);
            controller.pause().stop(); // one lesson screen at a time hears the loads
        }
    }

    @Test
    public void recognizerErrorShowsTheErrorFeedbackAndStoresItsResponse() throws Exception {
        ttsUp();
        ActivityConversationPage page = open(lesson(1).setClass(app, ActivityConversationPage.class));
        View mic = page.findViewById(R.id.conversationpageSpeakbutton);
        awaitMic(mic);
        mic.performClick();
        // The recognizer reports a network error instead of a result.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        await(() -> popup() != null && popup().isShowing());
        assertEquals(page.getString(R.string.feedback_box_error_network), popupText(R.id.feedbackPopupText));
        // With no words heard, the user-response field shows the line's own text, and the score
        // stays hidden.
        assertEquals("i am fine thank you", popupText(R.id.feedbackPopupUserResponse));
        assertEquals(View.INVISIBLE, popup().getContentView().findViewById(R.id.feedbackPopupScore).getVisibility());
        // The query throws checked exceptions; returning false keeps await polling until the
        // response row is stored.
        await(() -> {
            try {
                return db.getSentenceResponseDao().queryForEq("sentence_id", 2).size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        SentenceResponse stored = db.getSentenceResponseDao().queryForEq("sentence_id", 2).get(0);
        assertEquals(4, stored.getResult());
        // The recognizer's error code is stored as the response's recognized text.
        assertEquals(String.valueOf(SpeechRecognizer.ERROR_NETWORK), stored.getTranslatedTextByVoiceRecognition());

        // The recognizer's own 11 (server disconnected) is an error too, not the analyzer's 11 (no match).
        press(R.id.feedbackPopupTryAgainButton);
        awaitMic(mic);
        mic.performClick();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_SERVER_DISCONNECTED);
        // popup() is already non-null from the first error, so only its showing is awaited.
        await(() -> popup().isShowing());
        assertEquals(page.getString(R.string.feedback_box_error_network), popupText(R.id.feedbackPopupText));
    }

    @Test
    public void hintShowsAndSpeaksTheLineThenTheAnswerCountsHalf() throws Exception {
        ShadowTextToSpeech tts = ttsUp();
        ActivityConversationPage page = open(lesson(1).setClass(app, ActivityConversationPage.class));
        View mic = page.findViewById(R.id.conversationpageSpeakbutton);
        awaitMic(mic);
        View hint = page.findViewById(R.id.rightChatLinearLayout);
        // The hint reveals the line and speaks it, and the mic is not clickable right after the
        // tap.
        hint.performClick();
        assertEquals("I am fine, thank you.", text(hint, R.id.rightChatTargetText));
        assertFalse(mic.isClickable());
        assertEquals("I am fine, thank you.", tts.getLastSpokenText());
        answer(mic, "i am fine thank you");
        assertEquals(page.getString(R.string.feedback_box_correct), popupText(R.id.feedbackPopupText));
        // A correct answer after the hint scores only 50%.
        assertEquals("50%", popupText(R.id.feedbackPopupScore));
    }

    /**
     * Creates or updates conversation id's result with this score and pass flag, then opens its
     * exit page with conversation next as the one to go on to.
     */
    private Activity exitPage(int id, int next, int score, boolean passed) throws Exception {
        ConversationResult row = result(id);
        if (row == null) {
            row = new ConversationResult();
            row.setConversation(db.getConversationDao().queryForId(id));
        }
        row.setScore(score);
        row.setIsPassed(passed);
        db.getConversationResultDao().createOrUpdate(row);
        return open(lesson(id).putExtra("nextConversation", db.getConversationDao().queryForId(next))
                .setClass(app, ActivityConversationExitPage.class));
    }

    private static Intent click(Activity page, int button) {
        page.findViewById(button).performClick();
        // Returns the intent the button started.
        return TestSupport.nextStarted();
    }

    @Test
    public void exitPageButtonsLeadOnAndTheLastLevelHasItsEndPage() throws Exception {
        Activity failed = exitPage(1, 2, 40, false);
        View root = failed.getWindow().getDecorView();
        // A failing score of 40 gives the no-star failure message and a red first star.
        assertEquals(failed.getString(R.string.exitPage_message_0star_fail), text(root, R.id.feedbackText));
        assertEquals(R.drawable.exitpage_redstar,
                shadowOf(((ImageView) root.findViewById(R.id.exitstar1)).getDrawable()).getCreatedFromResId());
        ArrayList<View> share = new ArrayList<>();
        root.findViewsWithText(share, "Share on Facebook", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        assertEquals("com.facebook.FacebookActivity", name(TestSupport.nextStarted()));
        Intent next = click(failed, R.id.exitpageContinuebutton);
        assertEquals(ActivityConversationIntroPage.class.getName(), name(next));
        // Continue leads to conversation 2's intro even after a fail.
        assertEquals(2, next.<Conversation>getParcelableExtra("conversation").getId());
        assertEquals(ActivityConversationPage.class.getName(), name(click(exitPage(1, 2, 40, false), R.id.exitpageRetrybutton)));
        // Retrying conversation 5, a practice, opens the practice screen rather than the
        // conversation page.
        assertEquals(ActivityPracticeOnline.class.getName(), name(click(exitPage(5, 6, 70, true), R.id.exitpageRetrybutton)));
        assertEquals(ActivityListOfConversationPage.class.getName(), name(click(exitPage(1, 2, 40, false), R.id.exitpageHomeButton)));
        assertEquals(KonotorFeedbackActivity.class.getName(), name(click(exitPage(1, 2, 40, false), R.id.exitpageFeedbackButton)));
        // Every third level goes through the rate screen, whether going on or retrying.
        Intent rate = click(exitPage(3, 4, 80, true), R.id.exitpageContinuebutton);
        assertEquals(ActivityRate.class.getName(), name(rate));
        // The default of true makes this fail unless the rate intent really carries isRetry set to
        // false.
        assertFalse(rate.getBooleanExtra("isRetry", true));
        // Here the default of false makes it pass only if the intent carries isRetry set to true.
        assertTrue(click(exitPage(3, 4, 80, true), R.id.exitpageRetrybutton).getBooleanExtra("isRetry", false));

        // The last level, a practice of one learnt line here, ends on the end page: home or the chat.
        SentenceResult learnt = new SentenceResult();
        learnt.setSentence(db.getSentenceDao().queryForId(2));
        db.getSentenceResultDao().create(learnt);
        ttsUp();
        // Conversation 180 is the last level; with one learnt line it runs as a one-line practice.
        View mic = open(lesson(180).setClass(app, ActivityPracticeOnline.class)).findViewById(R.id.conversationpageSpeakbutton);
        awaitMic(mic);
        answer(mic, "i am fine thank you");
        press(R.id.feedbackPopupContinueButton);
        Activity end = open(awaitStarted());
        assertEquals(ActivityConversationExitPage.class, end.getClass());
        // The end page has no Continue button.
        assertNull(end.findViewById(R.id.exitpageContinuebutton));
        assertEquals(ActivityListOfConversationPage.class.getName(), name(click(end, R.id.exitpageHomeButton)));
        assertEquals(KonotorFeedbackActivity.class.getName(), name(click(end, R.id.exitpageFeedbackButton)));
    }
}
