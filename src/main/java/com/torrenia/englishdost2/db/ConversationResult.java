/*
 * Stores a per-conversation outcome (score, pass and unlock flags, stars, sync time) as its own
 * row that points at a Conversation. The id is generated by the database on insert, so callers
 * never set it. The link is held as a foreign field, meaning the column stores only the
 * conversation's id.
 */
package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ConversationResult
{
    // Unique ID of the conversation result
    @DatabaseField(generatedId = true)
    int id;

    /**
     * Must be set before the row is created, because the column is non-null; on a query, ORMLite
     * fills only the id of the referenced Conversation unless it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    Conversation conversation;

    @DatabaseField
    int score;

    @DatabaseField(defaultValue = "false")
    boolean isPassed;

    @DatabaseField(defaultValue = "false")
    boolean isUnlocked;

    @DatabaseField
    int star;
    
    // Time of last synchronisation for this result
    @DatabaseField
    int lastSyncTimeStamp;

    public ConversationResult() {
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isPassed() {
        return isPassed;
    }

    public void setIsPassed(boolean isPassed) {
        this.isPassed = isPassed;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    public void setIsUnlocked(boolean isUnlocked) {
        this.isUnlocked = isUnlocked;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    /**
     * Widens the stored int to long; the setter below still accepts only an int.
     */
    public long getLastSyncTimeStamp() {
        return lastSyncTimeStamp;
    }

    public void setLastSyncTimeStamp(int lastSyncTimeStamp) {
        this.lastSyncTimeStamp = lastSyncTimeStamp;
    }
}
