package com.torrenia.englishdost2.model;

/**
 * Posted by the level map when a level is tapped, with the level's index.
 */
public class LevelClickEvent {
    private final int level;

    public LevelClickEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
