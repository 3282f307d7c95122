/*
 * Carries the result of loading one conversation's sentences: a success flag and the list. The
 * poster fills both through the setters before sending, and the subscriber reads them back.
 */
package com.torrenia.englishdost2.events;

import com.torrenia.englishdost2.db.Sentence;

import java.util.List;

/**
 * Posted by SentenceLoadTask with the sentences of one conversation.
 */
public class SentenceListEvent {
    private boolean success;
    private List<Sentence> sentences;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSentences(List<Sentence> sentences) {
        this.sentences = sentences;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }
}
