/*
 * Stores a pair of texts, fromText and targetText, tied to one Sentence through a non-null foreign
 * key. The id is assigned rather than generated, so each object needs a unique setId value before
 * it is created. initialize sets the texts and the sentence in one call.
 */
package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Learning {

    @DatabaseField
    String fromText;
    
    @DatabaseField
    String targetText;

    /**
     * Has no accessor in this class; it stays 0 unless set through other means.
     */
    @DatabaseField
    long lastSyncTimestamp;
    
    @DatabaseField(id = true)
    int id;

    /**
     * Leaves id and lastSyncTimestamp untouched, so setId is still needed after this call.
     */
    public void initialize(String fromText, String targetText, Sentence sentence) {
        this.fromText =  fromText;
        this.targetText = targetText;
        this.sentence = sentence;
    }

    // Sentence associated with it
    @DatabaseField(canBeNull = false, foreign = true)
    Sentence sentence;

    public String getFromText() {
        return fromText;
    }

    public void setFromText(String fromText) {
        this.fromText = fromText;
    }

    public String getTargetText() {
        return targetText;
    }

    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
