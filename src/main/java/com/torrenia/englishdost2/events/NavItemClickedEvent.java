package com.torrenia.englishdost2.events;

/**
 * Posted by the drawer when one of its rows is tapped, with the row's position.
 */
public class NavItemClickedEvent {
    private final int position;

    public NavItemClickedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
