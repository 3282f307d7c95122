package com.torrenia.englishdost2.db;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Only annotated fields are stored; the target-text fields, word list, speaker and maxScore exist
 * in memory only.
 */
@DatabaseTable
public class Sentence
{
    // To identify each sentence uniquely
    @DatabaseField(id = true)
    int id;

    // A sentence in the from language
    @DatabaseField(canBeNull = false)
    String fromText;

    // A hint on how the sentence can be translated in target language
    @DatabaseField
    String hint;

    @DatabaseField
    int globalScore;

    @DatabaseField
    long lastSyncTimestamp;

    // List of possible translation in the target text
    @ForeignCollectionField
    ForeignCollection<TargetText> possibleTargetTexts;

    // Used for getting the targetTextToDisplay (with Punctuation)
    String targetTextToDisplay;

    /**
     * Null after a query until setNonDatabaseFields runs; SentenceResult.incrementGlobalScore
     * needs it set.
     */
    String targetTextToCompare;
    
    String[] listOfWords;

    // List of user responses corresponding to the sentence
    @ForeignCollectionField
    ForeignCollection<SentenceResponse> sentenceResponses;

    // Speaker associated with the sentence
    private int speaker;

    /**
     * Not a column, so it is 0 on every loaded Sentence.
     */
    int maxScore;

    @ForeignCollectionField
    ForeignCollection<Learning> learnings;

    public Sentence() {
        // ORMLite needs a no-arg constructor
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNonDatabaseFields(TargetText text) {
        setTargetTextToDisplay(text.getTargetTextPunctuation());
        setTargetTextToCompare(text.getTargetText());
        listOfWords = text.getTargetText().split(" ");
    }

    public String getTargetTextToDisplay() {
        return targetTextToDisplay;
    }

    void setTargetTextToDisplay(String targetTextToDisplay) {
        this.targetTextToDisplay = targetTextToDisplay;
    }

    public String getTargetTextToCompare() {
        return targetTextToCompare;
    }

    void setTargetTextToCompare(String targetTextToCompare) {
        this.targetTextToCompare = targetTextToCompare;
    }


    public String getFromText() {
        return fromText;
    }

    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public ForeignCollection<TargetText> getPossibleTargetTexts() {
        return possibleTargetTexts;
    }

    public ForeignCollection<SentenceResponse> getSentenceResponses() {
        return sentenceResponses;
    }

    public int getSpeaker() {
        return speaker;
    }

    public void setSpeaker(int speaker) {
        this.speaker = speaker;
    }

    public String[] getListOfWords() {
        return listOfWords;
    }

    public void setLastSyncTimestamp(long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }


    public int getGlobalScore() {
        return globalScore;
    }
}
