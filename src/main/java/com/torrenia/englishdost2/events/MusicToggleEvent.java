package com.torrenia.englishdost2.events;

import com.torrenia.englishdost2.media.CharacterCatalog;

/**
 * Posted by the drawer's sound toggle with the new state of the background music.
 */
public class MusicToggleEvent {
    private final CharacterCatalog.SoundState soundState;

    public MusicToggleEvent(CharacterCatalog.SoundState soundState) {
        this.soundState = soundState;
    }

    public CharacterCatalog.SoundState getSoundState() {
        return soundState;
    }
}
