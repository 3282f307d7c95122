package com.torrenia.englishdost2.events;

/**
 * Posted (sticky) by TTSHelper when the engine has initialised, with its outcome.
 */
public class TtsInitEvent {
    private final boolean success;

    public TtsInitEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
