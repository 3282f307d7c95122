/*
 * Checks the scoring and navigation rules of the drag-and-drop screens: star thresholds through
 * updateStars, the analyzer's per-word credit and colouring of a misordered answer, which map
 * levels open and in which mode, and the intro's auto-advance timer. It builds on
 * DragDropTestBase's seeded lessons and tap helpers, and on DragDropJobsTest's map helpers.
 */
package com.torrenia.englishdost2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenia.englishdost2.R;
import com.torrenia.englishdost2.TestSupport;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.media.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Rules of the drag-and-drop path: stars, the analyzer's orders, locked levels, the intro timer. */
@RunWith(RobolectricTestRunner.class)
public class DragDropRulesTest extends DragDropTestBase {

    /**
     * Returns the resource id the star's drawable was created from, so tests can tell filled stars
     * from empty ones.
     */
    private int starImage(ImageView star) {
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starsComeAboveSixtySeventyFiveAndNinetyPercent() throws Exception {
        // Only create is run, because updateStars is called directly and no lesson flow is needed.
        ActivityDragDropWithoutTTS lesson = Robolectric.buildActivity(ActivityDragDropWithoutTTS.class,
                lesson(ActivityDragDropWithoutTTS.class, 1)).create().get();
        // Each row holds a new score, a previous score and the expected star count. 59 gives none,
        // 61 and 74 give one, 76 and 89 give two, and 91 gives three, so each threshold falls
        // between the pairs 59 and 61, 74 and 76, and 89 and 91.
        float[][] steps = {{59, 0, 0}, {61, 59, 1}, {74, 61, 1}, {76, 74, 2}, {89, 76, 2}, {91, 89, 3}};
        for (float[] step : steps) {
            lesson.updateStars(step[0], step[1]);
            assertEquals(step[2], lesson.starCount, 0);
        }

        ActivityDragDropTTS spoken = Robolectric.buildActivity(ActivityDragDropTTS.class,
                lesson(ActivityDragDropTTS.class, 1)).create().get();
        // The speaking screen keeps its count in stars. A score of 95 must give 3 and fill both
        // the first and the last star image.
        spoken.updateStars(95, 10);
        assertEquals(3, spoken.stars);
        assertEquals(R.drawable.conversationpage_starred, starImage(spoken.findViewById(R.id.star1)));
        assertEquals(R.drawable.conversationpage_starred, starImage(spoken.findViewById(R.id.star3)));
    }

    @Test
    public void analyzerCreditsWordsInTheirPlaceAndColoursTheRest() throws Exception {
        pref("ONOFF", 2);
        ActivityDragDropWithoutTTS lesson = Robolectric.buildActivity(ActivityDragDropWithoutTTS.class,
                lesson(ActivityDragDropWithoutTTS.class, 1)).setup().get();
        final TextView circle = lesson.findViewById(R.id.scoreCircle);
        final ViewGroup chat = lesson.findViewById(R.id.conversationLinearLayout);
        // "i am fine thank you" built as "i am fine you thank": i and am (weights 1+1 of 7) count.
        answer(lesson, "Kahiye ki aap theek hain, dhanyavaad.", 0, 1, 2, 4, 3);
        // 28 is 2 of 7 weights as a percentage, 200 / 7 = 28.57, shown without its fraction. The
        // chat must then hold two bubbles: the bot line, then the learner's answer at index 1.
        until(() -> "28".contentEquals(circle.getText()) && chat.getChildCount() == 2);
        Spanned said = (Spanned) ((TextView) chat.getChildAt(1).findViewById(R.id.rightChatTargetText)).getText();
        assertEquals("I am fine, thank you.", said.toString());
        int correct = lesson.getResources().getColor(R.color.correctText);
        int wrong = lesson.getResources().getColor(R.color.wrongText);
        int[] colours = {correct, correct, wrong, wrong, wrong};
        // start moves to the character after each space, so every check reads the colour span on
        // the first letter of a word.
        int start = 0;
        for (int i = 0; i < colours.length; i++) {
            assertEquals(colours[i], said.getSpans(start, start + 1, ForegroundColorSpan.class)[0].getForegroundColor());
            start = said.toString().indexOf(' ', start) + 1;
        }

        // The second sentence in correct order scores 100.
        answer(lesson, "Apna naam bataiye: Ravi.", 0, 1, 2, 3);
        until(() -> "100".contentEquals(circle.getText()));
        assertEquals(ActivityDragDropExitPage.class.getName(), next().getComponent().getClassName());
        ConversationResult result = db.getConversationResultDao().queryForEq("conversation_id", 1).get(0);
        // The stored score is the mean of both sentences with the fraction dropped: (28.57 + 100)
        // / 2 = 64.29, giving 64. That passes where 50 failed, and it earns one star, as the
        // thresholds above predict.
        assertEquals(64, result.getScore());
        assertTrue(result.isPassed());
        assertEquals(1, result.getStar());
    }

    @Test
    public void mapOpensOnlyUnlockedLevelsInTheModesIntro() throws Exception {
        pref("ONOFF", 2);
        ActivityListOfConversationPage map = DragDropJobsTest.map();
        // Level 2 is still locked on a fresh map, so tapping it starts nothing.
        DragDropJobsTest.levelImage(map, 2).performClick();
        assertNull(TestSupport.nextStarted());

        // With on/off 0, the same level-1 tap opens the other mode's intro.
        AppSettings.getInstance(app).setOnOff(0);
        DragDropJobsTest.levelImage(DragDropJobsTest.map(), 1).performClick();
        assertEquals(ActivityConversationIntroPage.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void introAdvancesAfterSixSecondsUnlessPaused() throws Exception {
        pref("TTS_ON_OFF", 2);
        Robolectric.buildActivity(ActivityDragDropIntroPage.class, lesson(ActivityDragDropIntroPage.class, 1)).setup();
        // Nothing starts at 5.9 seconds. After 0.2 seconds more, which is 6.1 in all, the silent
        // lesson is started because TTS_ON_OFF is 2.
        ShadowLooper.idleMainLooper(5900, TimeUnit.MILLISECONDS);
        assertNull(TestSupport.nextStarted());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ActivityDragDropWithoutTTS.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        ActivityController<ActivityDragDropIntroPage> intro = Robolectric.buildActivity(ActivityDragDropIntroPage.class,
                lesson(ActivityDragDropIntroPage.class, 1)).setup();
        // Pausing before six seconds pass stops the timer, so even seven seconds later nothing is
        // started.
        intro.pause();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(TestSupport.nextStarted());
    }
}
