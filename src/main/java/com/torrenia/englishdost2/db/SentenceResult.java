package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Holds one running global score per Sentence, updated through incrementGlobalScore.
 */
@DatabaseTable
public class SentenceResult
{
    // Unique ID of the SentenceResult
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(canBeNull = false, foreign = true)
    Sentence sentence;

    // Global Score of the user for the corresponding sentence
    @DatabaseField
    int globalScore;

    // Time of last synchronisation for this sentence
    @DatabaseField
    long lastSyncTimestamp;

    public SentenceResult() {
    }

    public int getGlobalScore() {
        return globalScore;
    }

    public void setGlobalScore(int globalScore) {
        this.globalScore = globalScore;
    }

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

    // Running average: the new score is divided by the squared word count before being folded in
    public void incrementGlobalScore(int newScore, long previousPlays) {
        long previousTotal = globalScore * previousPlays;
        long newShare = newScore / (sentence.getTargetTextToCompare().split(" ").length * sentence.getTargetTextToCompare().split(" ").length);
        // The long result is cast back to int; previousPlays of -1 makes the divisor zero.
        globalScore = (int) ((previousTotal + newShare)/ (previousPlays + 1));
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
}
