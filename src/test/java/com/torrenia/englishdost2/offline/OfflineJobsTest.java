/*
 * Drives the offline screens end to end under Robolectric. Each test opens a conversation or
 * practice by its id, answers through the speak button, and checks what was spoken, which audio
 * files and database rows were written, and which screen started next. Tests share the
 * superclass's database and app fields. Several tests first seed SentenceResult rows so that a
 * practice has sentences to ask. Playback is stubbed by plays(), called before a replay screen
 * opens so that every source is captured. The exit page is reached directly through tap(), which
 * builds its intent without running a lesson first.
 */
package com.torrenia.englishdost2.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordemex.konotor.KonotorFeedbackActivity;
import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.activities.ActivityConversationCorrectVideo;
import com.torrenia.englishdost2.activities.ActivityConversationExitPageOffline;
import com.torrenia.englishdost2.activities.ActivityConversationOffline;
import com.torrenia.englishdost2.activities.ActivityConversationUserVideo;
import com.torrenia.englishdost2.activities.ActivityDragDropIntroPage;
import com.torrenia.englishdost2.activities.ActivityListOfConversationPage;
import com.torrenia.englishdost2.activities.ActivityPracticeOffline;
import com.torrenia.englishdost2.activities.ActivityRate;
import com.torrenia.englishdost2.db.AudioFilePath;
import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.db.SentenceResult;
import com.torrenia.englishdost2.payments.ActivityPayment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The offline jobs: a conversation and a practice recorded, the two replays, the exit page. */
public class OfflineJobsTest extends OfflineSupport {

    @Test
    public void conversationRecordsTwoAnswersAndOpensTheOfflineExitPage() throws Exception {
        // Conversation 1 is answered twice, and its answered sentences are 2 and 4, matching the
        // recordings and responses checked below.
        ActivityConversationOffline page = open(ActivityConversationOffline.class, 1).get();
        Button speak = page.findViewById(R.id.conversationpageSpeakbutton);

        PopupWindow feedback = answer(speak);
        // The popup shows the expected answer with its capitals and punctuation, while spoken()
        // below holds the same line lowercased and without punctuation.
        assertEquals("I am fine, thank you.", ((TextView) feedback.getContentView().findViewById(R.id.correctAnswer)).getText().toString());
        carryOn(feedback);
        carryOn(answer(speak));
        // The exit page is not started at once after the last answer, so the test waits until an
        // activity is queued before taking it.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent exit = TestSupport.nextStarted();
        assertEquals(ActivityConversationExitPageOffline.class.getName(), screen(exit));
        assertTrue(page.isFinishing());
        // Bot lines and the correct answers went through ServiceTTS, in the order of the lesson.
        assertEquals(Arrays.asList("good morning how are you", "i am fine thank you", "what is your name", "my name is ravi"), spoken());
        // Collects the stored audio paths in query order, and requires every row to still be
        // marked unsynced.
        List<String> paths = new ArrayList<>();
        for (AudioFilePath row : db.getAudioFilePathDao().queryForAll()) {
            paths.add(row.getPath());
            assertFalse(row.isSynced());
        }
        // One row per answered line, in lesson order: sentence 2's recording, then sentence 4's.
        // Each file must also be non-empty.
        assertEquals(Arrays.asList(recording(1, 2).getPath(), recording(1, 4).getPath()), paths);
        assertTrue(recording(1, 2).length() > 0 && recording(1, 4).length() > 0);
        assertTimedResponses(2, 4);
        // Finishing conversation 1 leaves the result row of conversation 2 unlocked.
        assertTrue(db.getConversationResultDao().queryForEq("conversation_id", 2).get(0).isUnlocked());

        ActivityConversationExitPageOffline exitPage = TestSupport.open(exit);
        // A conversation's exit page shows the user-video button, while the practice test below
        // expects that view to be absent.
        assertTrue(exitPage.findViewById(R.id.userVideo).isShown());
    }

    @Test
    public void practiceRecordsTwoAnswersAndOpensTheOfflineExitPage() throws Exception {
        // Marks sentences 2 and 4 as learnt so that practice 5 has exactly those two to ask. The
        // order of asking is not fixed, so the checks below compare sets.
        for (int sentenceId : new int[] {2, 4}) {
            SentenceResult learnt = new SentenceResult();
            learnt.setSentence(db.getSentenceDao().queryForId(sentenceId));
            db.getSentenceResultDao().create(learnt);
        }
        ActivityPracticeOffline page = open(ActivityPracticeOffline.class, 5).get();
        Button speak = page.findViewById(R.id.conversationpageSpeakbutton);
        TextView nativeText = page.findViewById(R.id.nativeLanguage);

        List<String> asked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            PopupWindow feedback = answer(speak);
            // Reads the native-language prompt while the feedback popup is still up, before
            // carryOn moves on to the next sentence.
            asked.add(nativeText.getText().toString());
            carryOn(feedback);
        }
        until(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent exit = TestSupport.nextStarted();
        assertEquals(ActivityConversationExitPageOffline.class.getName(), screen(exit));
        assertEquals(new HashSet<>(Arrays.asList("Kahiye ki aap theek hain, dhanyavaad.", "Apna naam bataiye: Ravi.")), new HashSet<>(asked));
        assertEquals(new HashSet<>(Arrays.asList("i am fine thank you", "my name is ravi")), new HashSet<>(spoken()));
        assertTrue(recording(5, 2).length() > 0 && recording(5, 4).length() > 0);
        assertTimedResponses(2, 4);
        // Completing practice 5 leaves conversation 6 unlocked.
        assertTrue(db.getConversationResultDao().queryForEq("conversation_id", 6).get(0).isUnlocked());
        // A practice's exit page has no userVideo view at all, so findViewById returns null rather
        // than a hidden view.
        assertNull(TestSupport.open(exit).findViewById(R.id.userVideo));
    }

    @Test
    public void theLastLevelIsAPracticeThatEndsOnTheEndPage() throws Exception {
        // Only sentence 2 is learnt, so level 180 asks a single question and then ends.
        SentenceResult learnt = new SentenceResult();
        learnt.setSentence(db.getSentenceDao().queryForId(2));
        db.getSentenceResultDao().create(learnt);
        carryOn(answer(open(ActivityPracticeOffline.class, 180).get().findViewById(R.id.conversationpageSpeakbutton)));
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity end = TestSupport.open(TestSupport.nextStarted());
        assertEquals(ActivityConversationExitPageOffline.class, end.getClass());
        end.findViewById(R.id.exitpageHomeButton).performClick();
        assertEquals(ActivityListOfConversationPage.class.getName(), screen(TestSupport.nextStarted()));
    }

    /**
     * Requires exactly one SentenceResponse per given id, in any order. Each response's timestamps
     * must not go backwards: mic enabled (positive), then mic pressed, then speech completed. For
     * ids 2 and 4 there must be two rows whose sentence ids form the set {2, 4}.
     */
    private void assertTimedResponses(int... sentenceIds) throws Exception {
        List<SentenceResponse> responses = db.getSentenceResponseDao().queryForAll();
        assertEquals(sentenceIds.length, responses.size());
        HashSet<Integer> answered = new HashSet<>();
        for (SentenceResponse response : responses) {
            answered.add(response.getSentence().getId());
            assertTrue(response.getMicEnabled() > 0);
            assertTrue(response.getMicPressed() >= response.getMicEnabled());
            assertTrue(response.getSpeechCompleted() >= response.getMicPressed());
        }
        HashSet<Integer> expected = new HashSet<>();
        for (int id : sentenceIds) {
            expected.add(id);
        }
        assertEquals(expected, answered);
    }

    /** Lets each recording play for 0.8 s and returns the list of what was played. */
    private static List<DataSource> plays() {
        // The provider is static, so it applies to every MediaPlayer given a source later in the
        // test. Each data source is appended as it is set, and preparation takes no delay.
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(800, 0);
        });
        return played;
    }

    @Test
    public void replaysPlayTheUsersRecordingsAndThenTheCorrectAnswersToTheEnd() throws Exception {
        final List<DataSource> played = plays();

        ActivityConversationUserVideo user = open(ActivityConversationUserVideo.class, 1).get();
        until(user::isFinishing);
        // Four boxes, one per line of conversation 1.
        assertEquals(4, ((LinearLayout) user.findViewById(R.id.conversationLinearLayout)).getChildCount());
        assertEquals(Arrays.asList(DataSource.toDataSource(recording(1, 2).getPath()), DataSource.toDataSource(recording(1, 4).getPath())), played);
        // In the user's replay only the bot lines go through speech, in their display form. The
        // user's own lines come from the recordings listed above.
        assertEquals(Arrays.asList("Good morning! How are you?", "What is your name?"), spoken());

        ActivityConversationCorrectVideo correct = open(ActivityConversationCorrectVideo.class, 1).get();
        until(correct::isFinishing);
        assertEquals(4, ((LinearLayout) correct.findViewById(R.id.conversationLinearLayout)).getChildCount());
        // The correct replay speaks all four lines: bot lines as displayed and answers in
        // lowercase form. subList(2, 6) skips the two lines spoken by the user replay above.
        assertEquals(Arrays.asList("Good morning! How are you?", "i am fine thank you", "What is your name?", "my name is ravi"),
                spoken().subList(2, 6));
    }

    @Test
    public void replaysLeftBeforeTheirSentencesLoadPlayThemAllOnReturn() throws Exception {
        plays();
        for (Class<? extends Activity> screen : Arrays.asList(ActivityConversationUserVideo.class, ActivityConversationCorrectVideo.class)) {
            List<Runnable> loads = new ArrayList<>();
            // Holds each AsyncTask instead of running it, so the sentence load only completes
            // after the screen has been stopped.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            ActivityController<? extends Activity> replay = open(screen, 1).pause().stop();
            // Restores the default executor before running the held loads by hand.
            ShadowPausedAsyncTask.overrideExecutor(null);
            loads.forEach(Runnable::run); // the load finishes while the screen is away
            pass(100);
            replay.start().resume();
            until(replay.get()::isFinishing);
            assertEquals(4, ((LinearLayout) replay.get().findViewById(R.id.conversationLinearLayout)).getChildCount());
        }
    }

    @Test
    public void theUsersReplayPlaysALineAgainAfterTheAppWasInTheBackground() throws Exception {
        final List<DataSource> played = plays();
        ActivityController<ActivityConversationUserVideo> user = open(ActivityConversationUserVideo.class, 1);
        // Waits until the first recording has started, then sends the screen to the background and
        // back.
        until(() -> played.size() == 1);
        user.pause().stop().start().resume();
        until(user.get()::isFinishing);
        DataSource first = DataSource.toDataSource(recording(1, 2).getPath());
        // The first recording appears twice: once before the trip to the background and again
        // after return. The second recording follows.
        assertEquals(Arrays.asList(first, first, DataSource.toDataSource(recording(1, 4).getPath())), played);
    }

    @Test
    public void theUsersReplayOfAPracticePlaysEachAnswer() throws Exception {
        final List<DataSource> played = plays();
        learnt(2, 4);
        // Same answers as the practice test above. The playing order is not fixed, so the sources
        // are compared as sets.
        ActivityConversationUserVideo user = open(ActivityConversationUserVideo.class, 5).get();
        until(user::isFinishing);
        assertEquals(new HashSet<>(Arrays.asList(DataSource.toDataSource(recording(5, 2).getPath()), DataSource.toDataSource(recording(5, 4).getPath()))),
                new HashSet<>(played));
    }

    /** Opens the exit page after conversation {@code id} and taps one of its buttons. */
    private ActivityConversationExitPageOffline tap(int id, int buttonId) throws Exception {
        // Creates a ConversationResult only when none exists for this id, so tapping the same
        // conversation several times reuses one row.
        Conversation conversation = db.getConversationDao().queryForId(id);
        if (db.getConversationResultDao().queryForEq("conversation_id", id).isEmpty()) {
            ConversationResult result = new ConversationResult();
            result.setConversation(conversation);
            db.getConversationResultDao().create(result);
        }
        // The intent carries the conversation, its id and the conversation looked up at id + 1 as
        // the next one.
        Intent intent = new Intent(app, ActivityConversationExitPageOffline.class).putExtra("conversation", conversation)
                .putExtra("conversationID", id).putExtra("nextConversation", db.getConversationDao().queryForId(id + 1));
        // setup() takes the page through create, start and resume, so its buttons can be clicked
        // straight away.
        ActivityConversationExitPageOffline page = Robolectric.buildActivity(ActivityConversationExitPageOffline.class, intent).setup().get();
        page.findViewById(buttonId).performClick();
        return page;
    }

    /**
     * Taps the button, asserts the class of the screen started next, and returns its intent for
     * further checks on the extras.
     */
    private Intent opened(int id, int buttonId, Class<? extends Activity> expected) throws Exception {
        tap(id, buttonId);
        Intent next = TestSupport.nextStarted();
        assertEquals(expected.getName(), screen(next));
        return next;
    }

    @Test
    public void exitPageButtonsIncludingThePaymentPromptEveryThirdLevelWhileUnpaid() throws Exception {
        // The user-video button passes conversation 1 itself on to the replay.
        assertEquals(1, ((Conversation) opened(1, R.id.userVideo, ActivityConversationUserVideo.class).getParcelableExtra("conversation")).getId());
        opened(1, R.id.correctVideo, ActivityConversationCorrectVideo.class);
        // Retry finishes the exit page and restarts the same conversation.
        assertTrue(tap(1, R.id.exitpageRetrybutton).isFinishing());
        assertEquals(ActivityConversationOffline.class.getName(), screen(TestSupport.nextStarted()));
        // Continue passes the next conversation, id 2, to the drag-drop intro.
        assertEquals(2, ((Conversation) opened(1, R.id.exitpageContinuebutton, ActivityDragDropIntroPage.class).getParcelableExtra("conversation")).getId());
        opened(1, R.id.exitpageHomeButton, ActivityListOfConversationPage.class);
        opened(1, R.id.exitpageFeedbackButton, KonotorFeedbackActivity.class);
        // Retry after practice 5 reopens the practice screen rather than the conversation screen.
        opened(5, R.id.exitpageRetrybutton, ActivityPracticeOffline.class);

        // Level 3, unpaid: Continue asks for the payment first, then goes on to the next intro.
        ActivityConversationExitPageOffline third = tap(3, R.id.exitpageContinuebutton);
        Intent payment = TestSupport.nextStarted();
        assertEquals(ActivityPayment.class.getName(), screen(payment));
        // Cancelling the payment still moves on: the next started intent carries conversation 4.
        shadowOf(third).receiveResult(payment, Activity.RESULT_CANCELED, null);
        assertEquals(4, ((Conversation) TestSupport.nextStarted().getParcelableExtra("conversation")).getId());
        // Level 4 is not a third level, so Continue goes straight to the intro.
        opened(4, R.id.exitpageContinuebutton, ActivityDragDropIntroPage.class);
        // Paid: the rate screen instead.
        prefs().edit().putBoolean("PREF_KEY_PAYMENT_DONE", true).commit();
        // Once the payment flag is set, level 3's Continue opens the rate screen instead of the
        // payment.
        opened(3, R.id.exitpageContinuebutton, ActivityRate.class);
    }
}
