/*
 * Holds one accepted translation of a Sentence in two forms, targetText for comparing and
 * targetTextPunctuation for display. Sentence.setNonDatabaseFields copies both into the sentence
 * and splits targetText into words. Its id is assigned by the caller through setId.
 */
package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;

public class TargetText
{
    @DatabaseField(id = true)
    int id;

    @DatabaseField(canBeNull = false, foreign = true)
    Sentence sentence;

    @DatabaseField(canBeNull = false)
    String targetText;

    /**
     * Non-null in the schema; it is what Sentence shows as targetTextToDisplay.
     */
    @DatabaseField(canBeNull = false)
    String targetTextPunctuation;

    @DatabaseField
    int maxScore;

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTargetText() {
        return targetText;
    }

    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }

    public void setTargetTextPunctuation(String targetTextPunctuation) {
        this.targetTextPunctuation = targetTextPunctuation;
    }

    public String getTargetTextPunctuation() {
        return targetTextPunctuation;
    }
}
