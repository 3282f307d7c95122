package com.torrenia.englishdost2.events;

import com.torrenia.englishdost2.db.Conversation;

/**
 * Posted by ConversationResultTask once a result is stored: whether the next conversation was
 * unlocked, and that conversation.
 */
public class ConversationUpdateEvent {
    private boolean unlocked;
    private Conversation nextConversation;

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setNextConversation(Conversation nextConversation) {
        this.nextConversation = nextConversation;
    }

    public Conversation getNextConversation() {
        return nextConversation;
    }
}
