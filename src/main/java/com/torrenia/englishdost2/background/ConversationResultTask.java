/*
 * Records a finished conversation's score in the background and unlocks the conversation after it.
 * doInBackground reads the stored result row by conversation id. It creates the row if none
 * exists, or overwrites it only when the new score beats the stored one, and adjusts a running
 * average kept in the AppSettings stage value. It then unlocks the conversation whose id is one
 * higher. The worker thread fills the unlocked and nextConversation fields, and onPostExecute
 * reads them on the main thread to post a ConversationUpdateEvent. The database helper is acquired
 * at the start and released in the finally block, so unlockNextConversation must run inside that
 * window.
 */
package com.torrenia.englishdost2.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationResult;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.events.ConversationUpdateEvent;
import com.torrenia.englishdost2.media.AppSettings;
import com.torrenia.englishdost2.utils.Stats;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class ConversationResultTask extends
        AsyncTask<Conversation, Void, Boolean> {

    private Context context;
    private int score;
    private int star;
    private DatabaseHelper databaseHelper;
    private Stats stats;
    private boolean unlocked = false;
    /**
     * Stays 0 when no earlier result row exists, so updateAverageScore then counts the whole new
     * score as the gain.
     */
    private int previousScore;
    private Conversation nextConversation;

    public ConversationResultTask(Context context, int score, int star) {
        this.score = score;
        this.context = context;
        this.star = star;
        this.stats = new Stats();
    }

    @Override
    protected Boolean doInBackground(Conversation... params) {
        try {
            databaseHelper = OpenHelperManager.getHelper(context,
                    DatabaseHelper.class);
            // Rows are matched on the conversation_id column; only the first match is read or
            // changed below.
            List<ConversationResult> conversationResultList = databaseHelper
                    .getConversationResultDao().queryForEq(
                            "conversation_id", params[0].getId());

            // if result not exist create else check for score and update
            if (conversationResultList == null || conversationResultList.size() == 0
                    || conversationResultList.get(0) == null) {
                ConversationResult conversationResult = new ConversationResult();
                applyResultValues(conversationResult);
                conversationResult.setConversation(params[0]);
                databaseHelper.getConversationResultDao().create(
                        conversationResult);
                updateAverageScore(params[0]);
            } else {
                previousScore = conversationResultList.get(0).getScore();
                // On a tie or lower score nothing is written, yet the next conversation is still
                // unlocked below.
                if (score > previousScore) {

                    // Update stats only if score > previous score
                    applyResultValues(conversationResultList.get(0));
                    databaseHelper.getConversationResultDao().update(
                            conversationResultList.get(0));
                    updateAverageScore(params[0]);
                }
            }
            unlockNextConversation(params[0]);
        } catch (Exception e) {
            // Any database failure, including one before unlocking, ends the task with false; the
            // finally block still releases the helper reference taken above.
            com.crashlytics.android.Crashlytics.logException(e);
            return false;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return true;
    }

    /**
     * Sets score, pass flag, star and a seconds timestamp on the given row without saving it; the
     * caller creates or updates it. The pass test reduces to score > 60, so 60 fails and 61
     * passes.
     */
    private void applyResultValues(ConversationResult result) {

        result.setScore(score);
        if ((score / 100f) * 100 > 60f) {
            result.setIsPassed(true);
        } else {
            result.setIsPassed(false);
        }
        result.setStar(star);
        result.setLastSyncTimeStamp((int) (System.currentTimeMillis() / 1000));

    }

    /**
     * Treats the stage setting as an average over as many conversations as the current id. It
     * rebuilds the total, adds this run's gain over the previous score and divides back with
     * integer division. Example: stage 50, id 4, previous 40 and new 80 give (200 + 40) / 4 = 60.
     */
    private void updateAverageScore(Conversation conversation) {
        int previousTotal = AppSettings.getInstance(context).getStage() * conversation.getId();

        int instantAverage = (previousTotal + (this.score - previousScore)) / (conversation.getId());

        AppSettings.getInstance(context).setStage(instantAverage);
    }

    private void unlockNextConversation(final Conversation conversation) {
        int currentConversationIndex = conversation.getId();

        // For id 180 it returns at once, so no row past it is created or unlocked.
        if (currentConversationIndex == 180) {
            return;
        }

        try {
            // The next conversation is the one whose id is one higher; if no such row exists,
            // unlocked stays false.
            nextConversation = databaseHelper.getConversationDao().queryForId(conversation.getId() + 1);

            if (nextConversation != null) {
                //Check if the result already exists
                List<ConversationResult> conversationResultList = databaseHelper
                        .getConversationResultDao().queryForEq(
                                "conversation_id", nextConversation);

                // With no row yet, a fresh unlocked row is created with no score; otherwise only
                // the unlock flag is set on the existing row.
                if (conversationResultList == null || conversationResultList.size() == 0 || conversationResultList.get(0) == null) {
                    ConversationResult nextResult = new ConversationResult();
                    nextResult.setIsUnlocked(true);
                    nextResult.setConversation(nextConversation);
                    nextResult
                            .setLastSyncTimeStamp((int) (System
                                    .currentTimeMillis() / 1000));
                    databaseHelper.getConversationResultDao().create(
                            nextResult);
                } else {
                    conversationResultList.get(0).setIsUnlocked(true);
                    databaseHelper.getConversationResultDao().update(
                            conversationResultList.get(0));
                }
                unlocked = true;

                // From the third conversation on, a timer end 60000 ms ahead is stored.
                // elapsedRealtime counts from boot, so the stored value is only comparable within
                // the same boot.
                if (nextConversation.getId() > 2) {
                    SharedPreferences prefs = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
                    prefs.edit().putLong("TIMER_END_TIME", SystemClock.elapsedRealtime() + 60000).commit();
                }
            }
        } catch (Exception ex) {
            // Failures here are only printed, so doInBackground still returns true; unlocked may
            // stay false while nextConversation is already set.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        postResultEvent(result);
    }

    /**
     * The event carries only unlocked and nextConversation, not the Boolean result, so it is
     * posted after failures too.
     */
    protected void postResultEvent(Boolean result) {
        ConversationUpdateEvent event = new ConversationUpdateEvent();

        event.setUnlocked(unlocked);
        event.setNextConversation(nextConversation);
        de.greenrobot.event.EventBus.getDefault().post(event);
    }
}
