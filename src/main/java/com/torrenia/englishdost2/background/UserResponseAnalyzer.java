/*
 * Scores a learner's answer to one sentence on a background thread and hands the outcome back to
 * the activity on the UI thread. The bundle given to execute selects the path: a touch answer
 * carries selected word indices, and a speech answer carries recognition candidates. Speech
 * candidates are first tried for an exact match and then scored word by word. Each path records a
 * response row, updates the sentence's aggregate result and the goal rows of the words it weighs.
 * Fields such as score, matchedTargetText, bestMatchedIndices and partiallyCorrect carry results
 * from analyze to deliverResult, so a task instance serves one execution.
 */
package com.torrenia.englishdost2.background;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.torrenia.englishdost2.activities.ActivityBase;
import com.torrenia.englishdost2.db.DatabaseHelper;
import com.torrenia.englishdost2.db.Goal;
import com.torrenia.englishdost2.db.Sentence;
import com.torrenia.englishdost2.db.SentenceResponse;
import com.torrenia.englishdost2.db.SentenceResult;
import com.torrenia.englishdost2.db.TargetText;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks which words are in the sentence
 */
public class UserResponseAnalyzer extends AsyncTask {
	private ActivityBase activity;
	private DatabaseHelper databaseHelper;
	private Sentence sentence;
	private List<String> recognitionResults = new ArrayList<String>();
	private List<String> targetWords = new ArrayList<String>();
	private String bestResult;
	/**
	 * Target-word positions matched by the latest scoreText call; scoreText clears and refills it
	 * for every candidate.
	 */
	private List<Integer> currentMatches = new ArrayList<Integer>();
	private List<Integer> bestMatchedIndices = new ArrayList<Integer>();
	private String matchedTargetText;
	String[] words;
	ArrayList<Integer> correctIndices = new ArrayList<Integer>();
	ArrayList<Integer> partiallyCorrect = new ArrayList<Integer>();
	
	/**
	 * Set as a side effect of updateGoalScore; if a lookup fails it keeps the previous word's
	 * weight.
	 */
	private int goalWeight;
	private int score;
	private int totalWeight;

	@Override
	protected Object doInBackground(Object... params) {
		// Only the first parameter is read, and it must be a Bundle.
		return analyze((Bundle) params[0]);
	}

	@Override
	public void onPostExecute(Object result) {
		deliverResult((Integer) result);
	}

    /**
     * The helper obtained here is reference counted by OpenHelperManager and is released in
     * deliverResult, so every constructed task must reach onPostExecute.
     */
    public UserResponseAnalyzer(ActivityBase activity, Sentence sentence) {
    	this.activity = activity;
		this.sentence = sentence;
		databaseHelper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
	}

    /**
     * Add words in target sentence to the array list, will be used for indexed matching
     */
	private void addTargetWords(String[] target) {
		try {
			for (int i = 0; i < target.length; i++) {
				// Lowercasing here pairs with the lowercasing of recognized words in scoreText,
				// which makes indexOf matching case-insensitive.
				targetWords.add(target[i].toLowerCase());
			}
		} catch (NegativeArraySizeException e) {
			Crashlytics.logException(e);
		} catch (Exception e){
			Crashlytics.logException(e);
		}
		
	}

	/**
     * Analyze a touch response (selected word indices) or a speech response (recognition results)
     * */
	protected Integer analyze(Bundle... results) {
		score = 0;
		// A present "response" list selects the touch path; its absence selects the speech path.
		correctIndices = results[0].getIntegerArrayList("response");
		if (correctIndices != null) {
			partiallyCorrect = results[0].getIntegerArrayList("partiallyCorrect");
			words = results[0].getStringArray("words");
			scoreCorrectWords();
			// -1 marks the touch path, which deliverResult turns into code 0 with partiallyCorrect
			// as the indices.
			return -1;
		} else {
			
			recognitionResults = results[0].getStringArrayList("results_recognition");
			// Preset so the no-match and exact-match paths still deliver a comparison text.
			matchedTargetText = sentence.getTargetTextToCompare();
			// check if there are results
			if (recognitionResults != null) {
				// if there is a result we will match it with possible outputs first for exact match
				if (matchesExactly(recognitionResults)) {
					return 10;
				} else {									
					findBestMatch(); //find the best match
					if (score > 0) { // if score is non zero there is some approx match
						// Integer halving in review mode, for example 75 becomes 37.
						if (activity.isReviewMode())
							score = score /2;
						// Mode 2 records an approximate match, mode 1 an exact or touch answer and
						// mode 3 no match.
						saveResponse(bestResult, 2);
						return 12;
					} else {
						saveResponse(recognitionResults.get(0), 3);
						return 11;
					}
				}
			} else {
				saveResponse("", 3);
				return 11;
			}			
		}
	}

	private void scoreCorrectWords() {
		totalWeight = 0;
		score = 0;
		String selectedWords = "";
		
		try {
			// An index i is credited only when the entries beside the position of value i hold i-1
			// and i+1, so only contiguous runs score. With weights of 1 and indices [0,1,2], each
			// index adds 4, giving 12 of 12, which is 100.
			for (int i = 0; i < correctIndices.size(); i++) {
				int position = correctIndices.indexOf(i);
				int previous = position - 1;
				int next = position + 1;
				int size = correctIndices.size();
				selectedWords += words[correctIndices.get(i)] + " ";
				// The goal weight is looked up for words[i], while the selected text uses
				// words[correctIndices.get(i)].
				updateGoalScore(words[i].toLowerCase());
				totalWeight += goalWeight * 4;
				if (size == 1) {
					partiallyCorrect.add(i);
					score += goalWeight * 4;
				} else if (position == size - 1) {
					if (!(correctIndices.get(previous) == (i - 1) && 
							(correctIndices.get(position) == size -1))) {
						
					} else {
						partiallyCorrect.add(i);
						score += goalWeight * 4;
					}
				} else if (position == 0) {
					if (correctIndices.get(next) == (i + 1) && (correctIndices.get(position) == 0)) {
						partiallyCorrect.add(i);
						score += goalWeight * 4;
					}
				} else {
					if (correctIndices.get(previous) == (i - 1) && 
							(correctIndices.get(next) == (i + 1))) {
						partiallyCorrect.add(i);
						score += goalWeight * 4;
					} 
				}
			}
			// With an empty index list totalWeight is 0, and the division throws, so no response
			// is saved.
			score = 100 * score / totalWeight;
			saveResponse(selectedWords.trim(), 1);
		} catch (Exception e) {
			
		}
	}

	private void findBestMatch() {
		CloseableIterator<TargetText> iterator;
		int currentScore;
		iterator = sentence.getPossibleTargetTexts().closeableIterator(1004);
		score = 0;
		while (iterator.hasNext()) {
			TargetText c = iterator.next();
			for (String t : recognitionResults) {
				if (t != null && c  != null && c.getTargetText() != null) {
					currentScore = scoreText(t, c);
					// Scores are capped at 100, so several candidates can tie at 100.
					currentScore = currentScore > 100 ? 100 : currentScore;
				} else {
					currentScore = 0;
				}
				// Strict comparison keeps the first candidate among equals, and a zero score never
				// wins, leaving bestResult unset.
				if (currentScore > score) {
					bestMatchedIndices.clear();
					// The matches are copied because the next scoreText call clears
					// currentMatches.
					bestMatchedIndices.addAll(currentMatches);
					score = currentScore;
					bestResult = t;
					matchedTargetText = c.getTargetText();
				}
			}
		}
	}

	/**
	 * @param t : Recognized text
	 * @param c : Comparison sentence (possible target text)
	 * @return % match out of 100
	 */
	private int scoreText(String t, TargetText c) {
		int wordWeight = 0;
		int growingScore = 0;
		int lastMatched = -1;
		int matchIndex = 0;
		int streakScore = 0;
		int streakCount = 0;
		
		String targetText = c.getTargetText();
		targetWords.clear();
		currentMatches.clear();
		if (targetText != null) {
			addTargetWords(targetText.split(" "));
		}
		String resultWords[] = t.split(" ");
		int len = resultWords.length;
		// Each matched word adds the previous match's weight times (streak+1) when it lies after
		// the last matched position. Streak becomes 5 after an in-order match and 4 after an
		// out-of-order one. Example with weights of 1 and "i am fine" against itself: the first
		// match adds 0, the next two add 6 each, and the return is (1*6+12)*100/maxScore.
		while (resultWords != null && matchIndex < len) {
			// indexOf returns the first occurrence, so a repeated word always maps to its earliest
			// target position.
			int pos = targetWords.indexOf(resultWords[matchIndex].toLowerCase());
			matchIndex++;
			if (pos >= 0) {
				currentMatches.add(pos);
				// the weight of the previous matched word is added, scaled by the running streak
				if (pos > lastMatched) {
					streakScore = (streakCount + 1) * wordWeight;
					growingScore += streakScore;
					streakCount = 5;
				} else {
					streakCount = 4;
				}

				try {
					// matchIndex has already been advanced, so the word just matched is at
					// matchIndex-1.
					updateGoalScore(resultWords[matchIndex-1].toLowerCase());
					wordWeight = goalWeight;
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				lastMatched = pos;
			}
		}
		// the last matched word is counted with the final streak
		return ((wordWeight * (streakCount + 1) + growingScore) * 100) / (c.getMaxScore());
	}

	private void updateGoalScore(String word) {
		try {
			
			Dao<Goal, Integer> goalDao = databaseHelper.getGoalDao();
			QueryBuilder<Goal, Integer> queryBuilder = goalDao.queryBuilder();
			Where<Goal, Integer> where = queryBuilder.where();
			where.like("name", word);
			Goal goal = where.queryForFirst();
			goalWeight = goal.getWeight();
			// Shifts in a 1 bit as a success history, for example 5 (101) becomes 11 (1011).
			goal.setScore(goal.getScore() << 1 | 1);
			goal.setLastSyncTimestamp(System.currentTimeMillis() / 1000);
			goalDao.update(goal);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("UserResponseAnalyzer", "word = " +word );
		}
	}

	public void deliverResult(Integer result) {
		// The release comes first, balancing the getHelper in the constructor before control
		// passes to the activity.
		OpenHelperManager.releaseHelper();

		if (result == -1) {
			 activity.onAnalysisResult(0, score, "", partiallyCorrect);
		} else {
			activity.onAnalysisResult(result, score, matchedTargetText, bestMatchedIndices);
		}
	}

	boolean matchesExactly(List<String> results) {
		boolean matched = false;
		CloseableIterator<TargetText> iterator = sentence.getPossibleTargetTexts().closeableIterator(1004);
		
		while (iterator.hasNext()) {
			TargetText target = iterator.next();
			// The inner break only leaves the candidate loop, and this check stops the outer loop
			// on its next pass.
			if (matched)
				break;
			for (String result : results) {
				String targetSentenceText = target.getTargetText(); 
				// A whole-string, case-insensitive comparison. The recognized string, not the
				// target, becomes matchedTargetText.
				if (targetSentenceText.equalsIgnoreCase(result)) {
					matchedTargetText = result;
					score = activity.isReviewMode() ? 50 : 100;
					saveResponse(matchedTargetText, 1);
					matched = true;
					break;
				}
			}
		}
		iterator.closeQuietly();
		
		return matched;
	}
	
	void saveResponse(String result, int mode) {
		try {
			SentenceResponse r = new SentenceResponse();
			int respType = activity.getConnectionType();
			int latency = activity.getNetworkStrengthFor(respType);
			r.initialize(sentence, null,
					result, score, System.currentTimeMillis()/1000,
					mode, activity.isReviewMode(), respType, latency,
					activity.getReadyTime(), activity.getSpeechStartTime(),
					activity.getSpeechEndTime(), activity.getSpeechResultTime());
			// The count is taken before create, so alreadyPlayed excludes the response being
			// saved.
			long alreadyPlayed = databaseHelper.getSentenceResponseDao().queryBuilder()
					.where().eq("sentence_id", sentence.getId()).countOf();
			
			updateSentenceResult(sentence, score, alreadyPlayed);
			databaseHelper.getSentenceResponseDao().create(r);
			sentence.setLastSyncTimestamp(System.currentTimeMillis() / 1000);
		} catch (Exception e) {
Crashlytics.logException(e);
		}
	}

	void updateSentenceResult(Sentence s, int score, long alreadyPlayed) {
		try {
			List<SentenceResult> sentenceResultList = databaseHelper
					.getSentenceResultDao().queryForEq("sentence_id", s);
			// The first row found is updated, and a new row is created when none exists.
			if (sentenceResultList== null || sentenceResultList.size() == 0 || sentenceResultList.get(0) == null) {
				SentenceResult result = new SentenceResult();
				result.setSentence(s);
				result.incrementGlobalScore(score, alreadyPlayed);
				result.setLastSyncTimestamp(System.currentTimeMillis() / 1000);
				databaseHelper.getSentenceResultDao().create(result);
			} else {
				SentenceResult result = sentenceResultList.get(0);
				result.setSentence(s);
				result.incrementGlobalScore(score, alreadyPlayed);
				result.setLastSyncTimestamp(System.currentTimeMillis() / 1000);
				databaseHelper.getSentenceResultDao().update(result);
			}			
		} catch (Exception e) {

		}
	}

}
