/*
 * Records one spoken attempt at a Sentence: the audio bytes, the recognised text, score and
 * result, a hint flag, four long timing values, and connection and network integers. The id is
 * generated on insert. There are two ways to fill an instance: the full initialize sets every
 * column except id, and the short one sets only the sentence, three timing values and
 * lastSyncTimestamp. Apart from setters for sentence, text, score and timestamp, fields are
 * read-only after initialize.
 */
package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Each instance maps to one row, and the sentence link must be non-null at insert.
 */
@DatabaseTable
public class SentenceResponse
{
    // Unique ID of the sentence response
    @DatabaseField(generatedId = true)
    int id;

    // Sentence attribute
    @DatabaseField(canBeNull = false, foreign = true)
    Sentence sentence;

    // The audio input to evaluate the score
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    byte[] audioInput;

    // translated text by the voice recognition system
    @DatabaseField
    String translatedTextByVoiceRecognition;

    // Score received from the scoring system
    @DatabaseField
    int score;

    // Time of last synchronisation for this sentence
    @DatabaseField
    long lastSyncTimestamp;

    // Result from the voice recognition system
    @DatabaseField
    int result;

    /**
     * Persisted as a boolean column and read back through isHint.
     */
    @DatabaseField
    boolean hint;

    /**
     * The four long timing columns store whatever values the caller passes; no unit conversion or
     * ordering check happens here.
     */
    @DatabaseField
    long micEnabled;

    @DatabaseField
    long micPressed;

    @DatabaseField
    long speechCompleted;

    @DatabaseField
    long speechRecognitionResultArrived;

    /**
     * Stored as a raw int; this class gives it no meaning.
     */
    @DatabaseField
    int connectionType;

    @DatabaseField
    int networkStrength;

    /**
     * Needed by ORMLite, which fills the fields after construction; a response built this way has
     * a null sentence until one is set.
     */
    public SentenceResponse() {

    }

    /**
     * Argument order differs from field order: connectionType and networkStrength come before the
     * four timing longs. Swapping any two long or int arguments still compiles, so call sites need
     * care.
     */
    public void initialize(Sentence sentence, byte[] audioInput,String translatedTextByVoiceRecognition, int score, long lastSyncTimestamp,
                           int result, boolean hint, int connectionType, int networkStrength,
                           long micEnabled, long micPressed, long speechCompleted,
                           long speechRecognitionResultArrived) {
        this.sentence = sentence;
        // The array reference is kept as passed, so later changes the caller makes to that array
        // show up here until the row is written.
        this.audioInput = audioInput;
        this.translatedTextByVoiceRecognition = translatedTextByVoiceRecognition;
        this.score = score;
        this.lastSyncTimestamp = lastSyncTimestamp;
        this.result = result;
        this.hint = hint;
        this.connectionType = connectionType;
        this.networkStrength = networkStrength;
        this.micEnabled = micEnabled;
        this.micPressed = micPressed;
        this.speechCompleted = speechCompleted;
        this.speechRecognitionResultArrived = speechRecognitionResultArrived;
    }


    /**
     * Sets only these five fields; for example, initialize(s, 10, 12, 15, 20) leaves audioInput
     * and translatedTextByVoiceRecognition null, score, result, connectionType, networkStrength
     * and speechRecognitionResultArrived 0, and hint false.
     */
    public void initialize(Sentence sentence, long micEnabled, long micPressed, long speechCompleted, long lastSyncTimestamp) {
        this.sentence = sentence;
        this.micEnabled = micEnabled;
        this.micPressed = micPressed;
        this.speechCompleted = speechCompleted;
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

    public String getTranslatedTextByVoiceRecognition() {
        return translatedTextByVoiceRecognition;
    }

    public void setTranslatedTextByVoiceRecognition(String translatedTextByVoiceRecognition) {
        this.translatedTextByVoiceRecognition = translatedTextByVoiceRecognition;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setLastSyncTimestamp(long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    /**
     * Has no setter, so only the full initialize or a database load changes it.
     */
    public int getResult() {
        return result;
    }

    public boolean isHint() {
        return hint;
    }

    public long getMicEnabled() {
        return micEnabled;
    }

    public long getMicPressed() {
        return micPressed;
    }

    public long getSpeechCompleted() {
        return speechCompleted;
    }

    public long getSpeechRecognitionResultArrived() {
        return speechRecognitionResultArrived;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public int getNetworkStrength() {
        return networkStrength;
    }
}
