/*
 * Plays the drag-and-drop lessons end to end under Robolectric. A tap on a map level opens the
 * intro, the lesson is played by tapping word buttons through the base class's answer and next
 * helpers, and the rows written to the seeded database are then checked. playConversationOne and
 * playPractice run one fixed script of two sentences, so the speaking and silent screens must all
 * store the same score of 50. An optional pause and resume checks that the flow survives losing
 * focus. The exit page, rate page and quit box tests build each screen from an Intent made by
 * lesson, then read the next started intent to learn where a button leads.
 */
package com.torrenia.englishdost2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.db.SentenceResult;
import com.torrenia.englishdost2.payments.ActivityPayment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The drag-and-drop path: map tap, intro, lessons with and without speech, exit page, rate screen. */
@RunWith(RobolectricTestRunner.class)
public class DragDropJobsTest extends DragDropTestBase {

    /**
     * Takes the first row of the map's level list and returns the image inside the child at level
     * + 3 of its frame layout, so level 1 is child 4 and the first three children are skipped. The
     * row must already be laid out, which is why callers pass a map from map().
     */
    static ImageView levelImage(ActivityListOfConversationPage map, int level) {
        RecyclerView levels = map.findViewById(R.id.levelList);
        ViewGroup page = (ViewGroup) levels.getChildAt(0).findViewById(R.id.framelayout);
        return page.getChildAt(level + 3).findViewById(R.id.layoutPage_levelImage);
    }

    /**
     * Builds the map screen with setup (create through resume), then runs the main looper for one
     * second so the level list is bound before levelImage looks into it.
     */
    static ActivityListOfConversationPage map() {
        ActivityListOfConversationPage map = Robolectric.buildActivity(ActivityListOfConversationPage.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return map;
    }

    /**
     * The tests compare this class name with getName() of the screen they expect to be started.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void tappingTheFirstLevelOpensItsIntroWhichContinuesToTheLesson() throws Exception {
        // ONOFF 2 selects the drag-and-drop path and TTS_ON_OFF 1 the speaking lesson, as the
        // continue button's target ActivityDragDropTTS shows; both must be written before the map
        // is built.
        pref("ONOFF", 2);
        pref("TTS_ON_OFF", 1);
        // Level 1 is conversation 1, so the intro must receive 1 as its conversationID extra; 0 is
        // only the default when the extra is missing.
        levelImage(map(), 1).performClick();
        Intent intro = TestSupport.nextStarted();
        assertEquals(ActivityDragDropIntroPage.class.getName(), screen(intro));
        assertEquals(1, intro.getIntExtra("conversationID", 0));

        // The title and bot label are filled in from conversation 1's seeded data.
        Activity page = TestSupport.open(intro);
        assertEquals("Pehli Mulaqat - First Meeting", ((TextView) page.findViewById(R.id.conversationTitle)).getText().toString());
        assertEquals("Abhishek", ((TextView) page.findViewById(R.id.boticonLabel)).getText().toString());
        page.findViewById(R.id.intropageContinueButton).performClick();
        assertEquals(ActivityDragDropTTS.class.getName(), screen(TestSupport.nextStarted()));
    }

    /** Each answered sentence stores its shown, first-tap and finished times. */
    private void assertTimingsStored() throws Exception {
        // Only rows with result 0 are counted. Two must be found, one for each sentence played,
        // and each must have all three times above zero.
        int stored = 0;
        for (SentenceResponse response : db.getSentenceResponseDao().queryForAll()) {
            if (response.getResult() == 0) { // the screen's own row; the analyzer's carry a mode
                stored++;
                assertTrue(response.getMicEnabled() > 0 && response.getMicPressed() > 0 && response.getSpeechCompleted() > 0);
            }
        }
        assertEquals(2, stored);
    }

    /** Sentence 2 answered in order, sentence 4 backwards: 100 and 0 make 50, a fail. */
    private void playConversationOne(Class<? extends Activity> screen) throws Exception {
        // Runs the script with no pause.
        playConversationOne(screen, false);
    }

    /** With pause, the screen pauses just before the first bot line moves the conversation on. */
    private void playConversationOne(Class<? extends Activity> screen, boolean pause) throws Exception {
        // Must be set before the screen is built, because the screen reads the mode when it is
        // created.
        pref("ONOFF", 2);
        // The controller is kept so that the pause path can pause and resume the same activity
        // instance.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, lesson(screen, 1)).setup();
        Activity lesson = controller.get();
        if (pause) {
            final ViewGroup chat = lesson.findViewById(R.id.conversationLinearLayout);
            // Waits until the chat holds exactly one bubble. It then advances the clock 1.1
            // seconds so the pause falls just before the conversation moves on. If resuming does
            // not restart the flow, the answer call below times out after 30 seconds and fails.
            until(() -> chat.getChildCount() == 1);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            controller.pause().resume();
        }
        // Tags are word positions. answer waits until the prompt shows this Hindi text before it
        // taps anything, so the sentences must be given in the order the conversation asks them.
        answer(lesson, "Kahiye ki aap theek hain, dhanyavaad.", 0, 1, 2, 3, 4);
        answer(lesson, "Apna naam bataiye: Ravi.", 3, 2, 1, 0);
        // next blocks until some activity has been started, because the exit page follows the last
        // answer only after the analyzer finishes.
        Intent exit = next();
        assertEquals(ActivityDragDropExitPage.class.getName(), screen(exit));
        // isUnlock is true even though the score of 50 fails, and the map check at the end
        // confirms that level 2 is then shown as current.
        assertTrue(exit.getBooleanExtra("isUnlock", false));
        assertTimingsStored();

        // Looks up the stored result through its conversation_id column.
        ConversationResult result = db.getConversationResultDao().queryForEq("conversation_id", 1).get(0);
        assertEquals(50, result.getScore());
        assertFalse(result.isPassed());
        Activity page = TestSupport.open(exit);
        // Lets the exit page's delayed work fill in the score text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("50%", ((TextView) page.findViewById(R.id.score)).getText().toString());
        // A freshly built map must draw level 2 with the current-level drawable, checked through
        // the resource id that Robolectric records for the drawable.
        assertEquals(R.drawable.layoutpage_levelcurrent, shadowOf(levelImage(map(), 2).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void conversationWithSpeechStoresTheScoreAndUnlocksTheNextLevel() throws Exception {
        playConversationOne(ActivityDragDropTTS.class);
        // The speaking screen must have passed each English line, lowercased and without
        // punctuation, to the shadow TextToSpeech.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()
                .containsAll(java.util.Arrays.asList("good morning how are you", "i am fine thank you", "what is your name")));
    }

    @Test
    public void conversationWithoutSpeechStoresTheScoreAndUnlocksTheNextLevel() throws Exception {
        // The silent screen must reach the same score and unlock without any speech.
        playConversationOne(ActivityDragDropWithoutTTS.class);
    }

    @Test
    public void conversationWithoutSpeechGoesOnAfterAPause() throws Exception {
        playConversationOne(ActivityDragDropWithoutTTS.class, true);
    }

    /**
     * The practice (conversation 5) asks the sentences met before, weakest first. With pause, the
     * screen pauses after the last one.
     */
    private void playPractice(int ttsOnOff, Class<? extends Activity> screen, boolean pause) throws Exception {
        // TTS_ON_OFF decides which practice screen the intro starts: the tests below pair 1 with
        // the speaking screen and 2 with the silent one.
        pref("TTS_ON_OFF", ttsOnOff);
        // Stores met results for sentences 2 and 4, with global scores of 2 and 4. Sentence 2 is
        // the weakest, so it is asked first, which matches the five-word sentence being answered
        // before the four-word one below.
        for (int id : new int[] {2, 4}) {
            SentenceResult met = new SentenceResult();
            met.setSentence(db.getSentenceDao().queryForId(id));
            met.setGlobalScore(id);
            db.getSentenceResultDao().create(met);
        }
        // Conversation 5 is the practice, so its intro title differs from a lesson's.
        Activity intro = Robolectric.buildActivity(ActivityDragDropIntroPage.class, lesson(ActivityDragDropIntroPage.class, 5)).setup().get();
        assertEquals("Abhyaas - Practice", ((TextView) intro.findViewById(R.id.conversationTitle)).getText().toString());
        intro.findViewById(R.id.intropageContinueButton).performClick();
        Intent practice = TestSupport.nextStarted();
        assertEquals(screen.getName(), screen(practice));

        // The screen is built from the intent the intro actually started, so it gets whatever
        // extras the intro passed on.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, practice).setup();
        Activity lesson = controller.get();
        answer(lesson, "Kahiye ki aap theek hain, dhanyavaad.", 0, 1, 2, 3, 4);
        answer(lesson, "Apna naam bataiye: Ravi.", 3, 2, 1, 0);
        if (pause) {
            // After the last answer, the callout's chat box empties. Pausing and resuming at that
            // point must still lead to the exit page.
            final ViewGroup chat = lesson.findViewById(R.id.dndCallout_chatBox);
            until(() -> chat.getChildCount() == 0);
            controller.pause().resume();
        }
        assertEquals(ActivityDragDropExitPage.class.getName(), screen(next()));
        assertTimingsStored();
        // The same taps give 50 for practice 5, and conversation 6 must be unlocked even though
        // the practice failed.
        assertEquals(50, db.getConversationResultDao().queryForEq("conversation_id", 5).get(0).getScore());
        assertTrue(db.getConversationResultDao().queryForEq("conversation_id", 6).get(0).isUnlocked());
    }

    @Test
    public void practiceWithSpeech() throws Exception {
        playPractice(1, ActivityDragDropPractice.class, false);
    }

    @Test
    public void practiceWithoutSpeech() throws Exception {
        playPractice(2, ActivityDragDropPracticeWithoutTTS.class, false);
    }

    @Test
    public void practiceWithoutSpeechGoesOnAfterAPause() throws Exception {
        playPractice(2, ActivityDragDropPracticeWithoutTTS.class, true);
    }

    /** On a narrow screen no word fits beside another in the answer box: each takes a row of its own. */
    @Test
    public void practiceWithSpeechOnANarrowScreenGoesOnAfterAPause() throws Exception {
        // Qualifiers only affect screens built after this call, so it must come before
        // playPractice builds the intro and lesson.
        RuntimeEnvironment.setQualifiers("w80dp");
        playPractice(1, ActivityDragDropPractice.class, true);
    }

    @Test
    public void aLessonLeftBeforeItsSentencesLoadAsksItsFirstSentenceOnReturn() throws Exception {
        // ONOFF 2 keeps every screen below on the drag-and-drop path.
        pref("ONOFF", 2);
        SentenceResult met = new SentenceResult(); // a practice of one sentence met before
        met.setSentence(db.getSentenceDao().queryForId(2));
        db.getSentenceResultDao().create(met);
        // For each of the four lesson screens, the screen is paused and stopped before its
        // sentence load runs. The load then runs while the screen is away, and after restarting,
        // the screen must still ask the first sentence.
        for (Class<? extends Activity> screen : Arrays.asList(ActivityDragDropTTS.class, ActivityDragDropWithoutTTS.class,
                ActivityDragDropPractice.class, ActivityDragDropPracticeWithoutTTS.class)) {
            List<Runnable> loads = new ArrayList<>();
            // Collects the AsyncTask work instead of running it, so the load cannot finish before
            // the screen is stopped.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            // Practice screens open conversation 5 and the others open conversation 1. Both start
            // with the sentence answered below, because sentence 2 is the only one met before.
            int id = screen.getSimpleName().contains("Practice") ? 5 : 1;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, lesson(screen, id)).setup().pause().stop();
            // Restores the normal executor before the captured work runs, so that nothing started
            // later is collected.
            ShadowPausedAsyncTask.overrideExecutor(null);
            loads.forEach(Runnable::run); // the sentences load while the lesson is away
            ShadowLooper.idleMainLooper();
            // With no order given, answer taps nothing. It only waits for the prompt to appear and
            // for the first word button to become visible.
            answer(controller.start().resume().get(), "Kahiye ki aap theek hain, dhanyavaad.");
            controller.pause().stop(); // one lesson screen at a time hears the loads
        }
    }

    /** The exit page of conversation id after a stored result of 80 % with two stars. */
    private Activity exitPage(int id) throws Exception {
        // Reuses the stored result if one exists, or makes a new one, so repeated calls in one
        // test update the same row through createOrUpdate instead of adding rows.
        ConversationResult result = db.getConversationResultDao().queryForEq("conversation_id", id).isEmpty()
                ? new ConversationResult() : db.getConversationResultDao().queryForEq("conversation_id", id).get(0);
        result.setConversation(db.getConversationDao().queryForId(id));
        result.setScore(80);
        result.setIsPassed(true);
        result.setStar(2);
        db.getConversationResultDao().createOrUpdate(result);
        // The next conversation is id + 1 and isUnlock is true. After building the page, the
        // looper runs for two seconds so its delayed work is done before any button is tapped.
        Intent intent = lesson(ActivityDragDropExitPage.class, id)
                .putExtra("nextConversation", db.getConversationDao().queryForId(id + 1)).putExtra("isUnlock", true);
        Activity page = Robolectric.buildActivity(ActivityDragDropExitPage.class, intent).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return page;
    }

    @Test
    public void exitPageRetriesContinuesOrGoesHome() throws Exception {
        // With TTS_ON_OFF 2, a retry restarts the silent lesson.
        pref("TTS_ON_OFF", 2);
        Activity page = exitPage(1);
        assertEquals("80%", ((TextView) page.findViewById(R.id.score)).getText().toString());
        page.findViewById(R.id.exitpageRetrybutton).performClick();
        Intent retry = TestSupport.nextStarted();
        assertEquals(ActivityDragDropWithoutTTS.class.getName(), screen(retry));
        assertEquals(1, ((Conversation) retry.getParcelableExtra("conversation")).getId());

        // Each button is tried on a freshly built exit page, so one click's effects do not carry
        // into the next.
        exitPage(1).findViewById(R.id.exitpageContinuebutton).performClick();
        Intent intro = TestSupport.nextStarted();
        assertEquals(ActivityDragDropIntroPage.class.getName(), screen(intro));
        // Continue goes to the intro of the next conversation, 2, and not straight to its lesson.
        assertEquals(2, ((Conversation) intro.getParcelableExtra("conversation")).getId());

        page = exitPage(1);
        page.findViewById(R.id.exitpageHomeButton).performClick();
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));
        // Home must both open the map and finish the exit page.
        assertTrue(page.isFinishing());

        exitPage(1).findViewById(R.id.exitpageShareButton).performClick();
        // Share, feedback and the speak layout each start a different screen, checked by class
        // name.
        assertEquals("com.facebook.FacebookActivity", screen(TestSupport.nextStarted()));
        exitPage(1).findViewById(R.id.exitpageFeedbackButton).performClick();
        assertEquals(KonotorFeedbackActivity.class.getName(), screen(TestSupport.nextStarted()));
        exitPage(1).findViewById(R.id.exitpageSpeaklayout).performClick();
        assertEquals(ActivityConversationOffline.class.getName(), screen(TestSupport.nextStarted()));
    }

    @Test
    public void theLastConversationEndsOnTheEndPage() throws Exception {
        // Conversation 180's page has no retry button at all, yet home and feedback still work.
        Activity page = exitPage(180);
        assertNull(page.findViewById(R.id.exitpageRetrybutton));
        page.findViewById(R.id.exitpageHomeButton).performClick();
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));
        page.findViewById(R.id.exitpageFeedbackButton).performClick();
        assertEquals(KonotorFeedbackActivity.class.getName(), screen(TestSupport.nextStarted()));
    }

    @Test
    public void theEndPageOpensWithoutTheConversationIdExtra() throws Exception {
        // exitPage(180) stores the result. The page built next has no conversationID extra and
        // must neither start another screen nor finish.
        exitPage(180);
        Intent intent = lesson(ActivityDragDropExitPage.class, 180);
        intent.removeExtra("conversationID");
        Activity page = Robolectric.buildActivity(ActivityDragDropExitPage.class, intent).setup().get();
        assertNull(TestSupport.nextStarted());
        assertFalse(page.isFinishing());
    }

    @Test
    public void everyThirdLevelAsksForPaymentUntilPaidThenForARating() throws Exception {
        // Continuing from level 3 opens payment while PREF_KEY_PAYMENT_DONE is not set, and the
        // exit page stays open to receive the result.
        Activity page = exitPage(3);
        page.findViewById(R.id.exitpageContinuebutton).performClick();
        Intent payment = TestSupport.nextStarted();
        assertEquals(ActivityPayment.class.getName(), screen(payment));
        assertFalse(page.isFinishing());
        // Delivers a cancelled result to the exit page, which must still go on to conversation 4.
        shadowOf(page).receiveResult(payment, Activity.RESULT_CANCELED, null);
        assertEquals(4, ((Conversation) TestSupport.nextStarted().getParcelableExtra("conversation")).getId());

        // Once payment is marked done, continue opens the rate screen for conversation 4 with
        // isRetry false, and retry opens it with isRetry true.
        app.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", 0).edit().putBoolean("PREF_KEY_PAYMENT_DONE", true).commit();
        exitPage(3).findViewById(R.id.exitpageContinuebutton).performClick();
        Intent rate = TestSupport.nextStarted();
        assertEquals(ActivityRate.class.getName(), screen(rate));
        assertEquals(4, ((Conversation) rate.getParcelableExtra("conversation")).getId());
        assertFalse(rate.getBooleanExtra("isRetry", true));

        exitPage(3).findViewById(R.id.exitpageRetrybutton).performClick();
        rate = TestSupport.nextStarted();
        assertEquals(ActivityRate.class.getName(), screen(rate));
        assertTrue(rate.getBooleanExtra("isRetry", false));
    }

    @Test
    public void rateOpensTheStoreAndNoThanksGoesOn() throws Exception {
        // ONOFF 2 makes No thanks lead to the drag-and-drop intro.
        pref("ONOFF", 2);
        Intent intent = lesson(ActivityRate.class, 4).putExtra("isRetry", false);
        Activity rate = Robolectric.buildActivity(ActivityRate.class, intent).setup().get();
        rate.findViewById(R.id.ratePage_rateButton).performClick();
        Intent store = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate opens the store page through a VIEW intent on a market URI, then finishes.
        assertEquals("market://details?id=com.torrenia.englishdost2", store.getDataString());
        assertTrue(rate.isFinishing());

        Robolectric.buildActivity(ActivityRate.class, intent).setup().get().findViewById(R.id.ratePage_noButton).performClick();
        assertEquals(ActivityDragDropIntroPage.class.getName(), screen(TestSupport.nextStarted()));
        // With isRetry true, No thanks skips the intro and opens the lesson itself.
        intent.putExtra("isRetry", true);
        Robolectric.buildActivity(ActivityRate.class, intent).setup().get().findViewById(R.id.ratePage_noButton).performClick();
        assertEquals(ActivityDragDropWithoutTTS.class.getName(), screen(TestSupport.nextStarted()));
    }

    @Test
    public void backOpensTheQuitBox() throws Exception {
        Activity lesson = Robolectric.buildActivity(ActivityDragDropWithoutTTS.class, lesson(ActivityDragDropWithoutTTS.class, 1)).setup().get();
        lesson.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The quit box is a PopupWindow, found as the last one the application shadow saw.
        PopupWindow quit = shadowOf(app).getLatestPopupWindow();
        assertTrue(quit.isShowing());
        quit.getContentView().findViewById(R.id.quitBoxNoButton).performClick();
        assertFalse(quit.isShowing());
        // Choosing No only closes the box and starts nothing.
        assertNull(TestSupport.nextStarted());

        lesson.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Yes is clicked through the reference kept from the first back press, so the second press
        // must show that same PopupWindow again.
        quit.getContentView().findViewById(R.id.quitBoxYesButton).performClick();
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));
    }
}
