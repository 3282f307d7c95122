package com.torrenia.englishdost2.events;

/**
 * Posted when a tick or cross mark has been drawn.
 */
public class CheckCompletedEvent {
}
