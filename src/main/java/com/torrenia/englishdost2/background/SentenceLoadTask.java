/*
 * Loads the sentences for one conversation in the background and hands them out as a sticky
 * SentenceListEvent. Conversations of type 2 take up to ten sentences from stored sentence results
 * and get a max score summed from goal weights. Other conversations follow their mapping rows and
 * keep each mapping's speaker. For each sentence, the first possible target text fills its
 * non-database fields. The constructor acquires the shared database helper and finishLoading
 * releases it, so the two must pair; logEvent takes and releases its own extra reference.
 */
package com.torrenia.englishdost2.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.torrenia.englishdost2.db.Conversation;
import com.torrenia.englishdost2.db.ConversationSentenceMapping;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Event;
import com.torrenia.englishdost2.db.Goal;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.SentenceResult;
import com.torrenia.englishdost2.db.TargetText;
import com.torrenia.englishdost2.events.SentenceListEvent;
import com.torrenia.englishdost2.media.EventLogger;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

public class SentenceLoadTask extends AsyncTask<Void, Void, List<Sentence>> {
    private Conversation conversation;
    private List<Sentence> sentences;
    private Context context;
    DatabaseHelper databaseHelper;
    /**
     * One event object per task: it starts failed with null sentences, and doInBackground fills it
     * before finishLoading posts it.
     */
    SentenceListEvent resultHolder = new SentenceListEvent();

    public SentenceLoadTask(Conversation conversation, Context context) {
        // An older lesson's list, left sticky by an earlier load, is dropped before this one.
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(SentenceListEvent.class);
        resultHolder.setSuccess(false);
        resultHolder.setSentences(null);
        this.conversation = conversation;
        this.context = context;
        this.sentences = new ArrayList<Sentence>();
        databaseHelper = OpenHelperManager.getHelper(context,
                DatabaseHelper.class);
    }

    /**
     * Stores an Event row for sentence-level errors; it takes and releases its own helper
     * reference, leaving the one from the constructor held.
     */
    private void logEvent(String eventType, String metadata) {
        Event event = new Event(eventType, metadata);
        try {
            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(
                    context, DatabaseHelper.class);
            Dao<Event, Integer> eventDao = databaseHelper.getEventDao();
            eventDao.create(event);
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected List<Sentence> doInBackground(Void... params) {
        try {
            // Type 2 conversations draw their sentences from stored sentence results instead of
            // mapping rows, and they also get a computed max score.
            if (conversation.getConversationType() == 2) {
                loadSentencesByMode();
                int maxScore = 0;

                for (Sentence thisSentence : sentences) {
                    // Every sentence in this mode gets speaker 0, as there is no mapping row to
                    // supply one.
                    thisSentence.setSpeaker(0);
                    try {
                        // Only the first possible target text is used. If reading it fails, an
                        // INTERNAL_ERROR event with the message and sentence id is logged, and the
                        // sentence is still kept and scored.
                        TargetText targetText = thisSentence
                                .getPossibleTargetTexts().iterator(1003).first();
                        thisSentence.setNonDatabaseFields(targetText);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logEvent("INTERNAL_ERROR", e.getMessage() + ":" + thisSentence.getId());
                    } finally {
                        // Runs in finally so the iterator opened above is closed even when first()
                        // throws.
                        thisSentence.getPossibleTargetTexts().closeLastIterator();
                    }
                    maxScore = maxScore + computeSentenceScore(thisSentence);
                }
                // The sum is written onto the caller's Conversation object, so whoever started the
                // task sees it after loading.
                conversation.setMaxScore(maxScore);
            } else {
                List<ConversationSentenceMapping> conversationSentencePairsList = null;
                Dao<ConversationSentenceMapping, Integer> conversationSentenceMappingDao = databaseHelper
                        .getConversationSentenceMappingDao();
                
                QueryBuilder<ConversationSentenceMapping, Integer> conversationSentenceMappingQueryBuilder = conversationSentenceMappingDao
                        .queryBuilder();

                Where<ConversationSentenceMapping, Integer> where = conversationSentenceMappingQueryBuilder
                        .where();
                where.eq("conversation_id", conversation);

                // Sentences are appended in the order the mapping query returns its rows.
                conversationSentencePairsList = conversationSentenceMappingQueryBuilder.query();
                this.sentences = new ArrayList<Sentence>();
                for (ConversationSentenceMapping pair : conversationSentencePairsList) {
                    
                	// Re-reads the sentence by the id held in the mapping row. If no row matches,
                	// the call below throws, and loading ends as failed.
                	Sentence thisSentence = databaseHelper.getSentenceDao().queryForSameId(pair.getSentence());
                	thisSentence.setSpeaker(pair.getSpeaker());
                    try {
                        TargetText targetText = thisSentence
                                .getPossibleTargetTexts().iterator(1003).first();
                        thisSentence.setNonDatabaseFields(targetText);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logEvent("INTERNAL_ERROR", e.getMessage() + ":" + thisSentence.getId());
                    } finally {
                        thisSentence.getPossibleTargetTexts().closeLastIterator();
                    }
                    sentences.add(thisSentence);
                }
            }
            // Reached only when no exception escaped either branch.
            resultHolder.setSuccess(true);
        } catch (Exception e) {
            // Any failure ends loading early. The sentences added so far are still passed on, but
            // the event stays marked as failed.
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
        resultHolder.setSentences(sentences);
        return sentences;
    }

    private void loadSentencesByMode() {
        SharedPreferences prefs = context.getSharedPreferences(
                "ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE);
        // Both branches call loadTopSentenceResults, so every ONOFF value loads the same way.
        int onOffMode = prefs.getInt("ONOFF", 0);

        switch (onOffMode) {
            case 2:
                loadTopSentenceResults();
                break;
            default:
                loadTopSentenceResults();
                break;
        }
    }

    /**
     * Takes the ten results with the lowest globalScore (ascending order) and appends their
     * sentences to the shared list.
     */
    private void loadTopSentenceResults() {
        try {
            List<SentenceResult> topSentenceResults = databaseHelper.getSentenceResultDao().queryBuilder()
                    .orderBy("globalScore", true).limit(10L).query();

            // The random fallback runs only on a null list; an empty result list leaves sentences
            // empty.
            if (topSentenceResults == null) {
                //Randomizing the sentences
                topSentenceResults = databaseHelper.getSentenceResultDao().queryBuilder().orderByRaw("random()").limit(10L).query();
            }

            for (int i = 0; i < topSentenceResults.size(); i++) {
                Sentence thisSentence = topSentenceResults.get(i).getSentence();
                // refresh re-reads the sentence row by its id so its fields are filled before use.
                databaseHelper.getSentenceDao().refresh(thisSentence);
                sentences.add(thisSentence);
            }
        } catch (Exception ex) {
            // Errors are only logged here, so doInBackground can still mark the load successful
            // with fewer or no sentences.
            EventLogger.getInstance(context).logException(ex);
        }
    }


    @Override
    protected void onPostExecute(List<Sentence> sentence) {
        finishLoading(sentence);
    }

    /**
     * Releases the helper reference taken in the constructor, then posts the event as sticky. A
     * subscriber that registers later still receives it, until the next task's constructor removes
     * it. The argument is not read; the list travels in resultHolder.
     */
    protected void finishLoading(List<Sentence> sentence) {

        OpenHelperManager.releaseHelper();

        de.greenrobot.event.EventBus.getDefault().postSticky(resultHolder);
    }

    /**
     * Sums 6 × weight over words that match a Goal name; unmatched words add 0. Example: words
     * with goal weights 2 and 3 plus one unknown word give 12 + 18 + 0 = 30. A failure returns the
     * sum reached so far.
     */
    private int computeSentenceScore (Sentence thisSentence) {
        String[] listOfWords = thisSentence.getListOfWords();
        int maxScore = 0;

        try {
            for (String word : listOfWords) {
                Dao<Goal, Integer> goalDao = databaseHelper.getGoalDao();
                QueryBuilder<Goal, Integer> queryBuilder = goalDao.queryBuilder();
                queryBuilder.where()
                        .eq("name", word);
                Goal goal = queryBuilder.queryForFirst();
                int wordScore = 0;
                if (goal != null) {
                    int weight = goal.getWeight();
                    wordScore = 6 * weight;
                }
                maxScore += wordScore;
            }
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }

        return maxScore;
    }
}
