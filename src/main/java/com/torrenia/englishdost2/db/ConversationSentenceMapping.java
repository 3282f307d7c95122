/*
 * Acts as a join row that places one Sentence inside one Conversation at a given sentenceOrder,
 * with a speaker value. Each row references both sides by id through foreign fields. The row id is
 * generated on insert.
 */
package com.torrenia.englishdost2.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ConversationSentenceMapping
{
    // ID to uniquely identify the mapping
    @DatabaseField(generatedId = true)
    int id;

    // Foreign attributes for sentence and conversation
    @DatabaseField(canBeNull = false, foreign = true)
    Conversation conversation;

    /**
     * Non-null, like the conversation link, so both sides must be set before the row is created.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    Sentence sentence;

    // Position of the sentence within the conversation
    @DatabaseField(canBeNull = false)
    int sentenceOrder;
    
    /**
     * Stored as given, with no range check here.
     */
    @DatabaseField
    int speaker;
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public Sentence getSentence() {
        return sentence;
    }

    public void setSentence(Sentence sentence) {
        this.sentence = sentence;
    }

    public void setSentenceOrder(int sentenceOrder) {
        this.sentenceOrder = sentenceOrder;
    }

    public int getSpeaker() {
        return speaker;
    }

    public void setSpeaker(int speaker) {
        this.speaker = speaker;
    }
}
