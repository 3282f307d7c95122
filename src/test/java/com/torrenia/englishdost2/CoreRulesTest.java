/*
 * Checks rules the app's screens depend on, with each test starting from resetSingletons so
 * nothing built for an earlier test's application carries over. Seeding is checked by counting
 * rows before and after a second insert. Speech scoring runs UserResponseAnalyzer on a seeded
 * sentence and reads the verdict through Probe. The TTS test reaches ServiceTTS only through
 * Messengers and inspects the reply the service sends to a main-looper handler. The event test
 * polls the database until the row EventLogger wrote appears.
 */
package com.torrenia.englishdost2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.TelephonyManager;

import com.torrenia.englishdost2.activities.ActivityBase;
import com.torrenia.englishdost2.background.UserResponseAnalyzer;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Event;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.TargetText;
import com.torrenia.englishdost2.helpers.TTSDebugObject;
import com.torrenia.englishdost2.media.EventLogger;
import com.torrenia.englishdost2.services.ServiceTTS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the screens rest on: seeding, speech scoring, the TTS service's reply and event rows. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** A screen that only records the analyzer's verdict. */
    public static class Probe extends ActivityBase {
        /**
         * Each entry is {result, score}. Entries are never removed, so analyze reads the one
         * appended after a given size.
         */
        final List<int[]> results = new ArrayList<>();

        @Override
        public void onAnalysisResult(int result, int score, String matchedText, List<Integer> matchedIndices) {
            // matchedText and matchedIndices are dropped; only the code and the score are checked.
            results.add(new int[] {result, score});
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must run before seeding or opening screens, so that getInstance calls build objects for
        // this test's application.
        TestSupport.resetSingletons();
    }

    @Test
    public void contentIsSeededOnceNotTwice() throws Exception {
        DatabaseHelper helper = TestSupport.seed();
        long conversations = helper.getConversationDao().countOf();
        long sentences = helper.getSentenceDao().countOf();
        long results = helper.getConversationResultDao().countOf();
        // A second insert on the same helper. Every count taken before it must be unchanged
        // afterwards, so seeding twice adds no duplicates.
        helper.insertDataIntoTables();
        assertEquals(180, conversations);
        assertEquals(conversations, helper.getConversationDao().countOf());
        // Level 7 repeats level 2 as conversation 6; every fifth level is a practice, up to P36.
        assertEquals("6", helper.getConversationDao().queryForId(7).getDisplayId());
        // The repeated level has its own sentence mappings, four of them.
        assertEquals(4, helper.getConversationSentenceMappingDao().queryForEq("conversation_id", 7).size());
        assertEquals("P36", helper.getConversationDao().queryForId(180).getDisplayId());
        // Row 180, the last of the 180 counted, is practice P36; with every fifth level a
        // practice, 180 / 5 = 36. Its type is checked as 2.
        assertEquals(2, helper.getConversationDao().queryForId(180).getConversationType());
        assertEquals(sentences, helper.getSentenceDao().countOf());
        // The seed writes exactly one conversation result row, and the second insert must not add
        // another.
        assertEquals(1, results);
        assertEquals(results, helper.getConversationResultDao().countOf());
        // Switching language leaves the conversation count unchanged.
        helper.checkAndUpdateLanguage(2); // Kannada
        assertEquals(conversations, helper.getConversationDao().countOf());
    }

    private int[] analyze(Probe probe, Sentence sentence, String... heard) throws Exception {
        Bundle bundle = new Bundle();
        // Heard strings go under RESULTS_RECOGNITION, the key a recognizer's results bundle uses,
        // in the order given.
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        int before = probe.results.size();
        // The verdict reaches Probe later through the main looper. The method waits until the list
        // grows past before, then returns exactly that new entry.
        new UserResponseAnalyzer(probe, sentence).execute(bundle);
        TestSupport.await(() -> probe.results.size() > before);
        return probe.results.get(before);
    }

    @Test
    public void speechIsScoredExactPartialOrNoMatch() throws Exception {
        DatabaseHelper helper = TestSupport.seed();
        Sentence sentence = helper.getSentenceDao().queryForId(2);
        TargetText target = sentence.getPossibleTargetTexts().iterator().next();
        // Fixes the first possible target as the text the analyzer compares against.
        sentence.setNonDatabaseFields(target);
        String answer = target.getTargetText();
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();

        // Upper-casing shows that case is ignored: the full answer still gets code 10 with score
        // 100.
        int[] right = analyze(probe, sentence, answer.toUpperCase());
        assertEquals(10, right[0]);
        assertEquals(100, right[1]);

        String[] words = answer.split(" ");
        // Two correct leading words followed by extra words give code 12 and a score strictly
        // between 0 and 100. The answer must have at least two words for words[1] to exist.
        int[] partly = analyze(probe, sentence, words[0] + " " + words[1] + " something else");
        assertEquals(12, partly[0]);
        assertTrue(partly[1] > 0 && partly[1] < 100);

        // Words that are not in the answer give code 11 and score 0.
        int[] wrong = analyze(probe, sentence, "zebra xylophone");
        assertEquals(11, wrong[0]);
        assertEquals(0, wrong[1]);
        // Each of the three analyses saved one response row for sentence 2, whatever its verdict.
        assertEquals(3, helper.getSentenceResponseDao().queryForEq("sentence_id", 2).size());
    }

    @Test
    public void speechOnACdmaNetworkReportingAGsmCellIsStillSaved() throws Exception {
        DatabaseHelper helper = TestSupport.seed();
        Sentence sentence = helper.getSentenceDao().queryForId(2);
        sentence.setNonDatabaseFields(sentence.getPossibleTargetTexts().iterator().next());
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        // A CDMA network type that reports only a GSM cell: the single saved row shows the
        // mismatch does not stop the response from being stored.
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
        // The CellInfoGsm constructor is not in the public SDK, so it is called through
        // ReflectionHelpers.
        phone.setAllCellInfo(Arrays.asList((CellInfo) ReflectionHelpers.callConstructor(CellInfoGsm.class)));
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();

        assertEquals(10, analyze(probe, sentence, sentence.getTargetTextToCompare())[0]);
        assertEquals(1, helper.getSentenceResponseDao().queryForEq("sentence_id", 2).size());
    }

    @Test
    public void ttsServiceAnswersASpeakRequestWithItsDebugObject() throws Exception {
        // The service is driven only through the Messenger returned by onBind, as a bound client
        // would drive it.
        ServiceTTS service = Robolectric.buildService(ServiceTTS.class).create().get();
        Messenger toService = new Messenger(service.onBind(new Intent()));
        final List<Message> replies = new ArrayList<>();
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        // Sent first with replyTo set, so the service has somewhere to send the later reply.
        Message status = Message.obtain(null, 2);
        status.replyTo = replyTo;
        toService.send(status);
        Message speak = Message.obtain(null, 1);
        Bundle words = new Bundle();
        words.putString("speak", "Good morning");
        words.putString("utteranceID", "7");
        speak.setData(words);
        toService.send(speak);
        // Idling lets both queued messages be handled before the shadow TTS is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Good morning", tts.getLastSpokenText());
        // The utterance is finished by hand, with the same id "7" the request gave. The reply this
        // causes is queued, which is why the looper is idled again.
        tts.getUtteranceProgressListener().onDone("7");
        shadowOf(Looper.getMainLooper()).idle();

        // Only the last reply is checked. Its what must be 4, and its data must carry a
        // TTSDebugObject under "DEVUSER".
        assertEquals(4, replies.get(replies.size() - 1).what);
        Bundle data = replies.get(replies.size() - 1).getData();
        // The class loader is set before getParcelable so that the bundle can unparcel
        // TTSDebugObject, an app class.
        data.setClassLoader(TTSDebugObject.class.getClassLoader());
        TTSDebugObject debug = data.getParcelable("DEVUSER");
        assertEquals("7", debug.getUtteranceId());
        assertFalse(debug.hasError());
    }

    @Test
    public void recordedEventIsStoredAsARow() throws Exception {
        DatabaseHelper helper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        EventLogger.getInstance(RuntimeEnvironment.getApplication()).recordEvent("LEVEL_OPENED", "conversationID=3");
        // The row is polled rather than read at once. A query that throws counts as not there yet.
        TestSupport.await(() -> {
            try {
                return !helper.getEventDao().queryForEq("eventType", "LEVEL_OPENED").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        Event row = helper.getEventDao().queryForEq("eventType", "LEVEL_OPENED").get(0);
        assertEquals("conversationID=3", row.getMetadata());
    }
}
