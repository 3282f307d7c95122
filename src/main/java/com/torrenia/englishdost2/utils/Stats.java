package com.torrenia.englishdost2.utils;

/**
 * Per-result statistics holder kept by ConversationResultTask.
 */
public class Stats {
}
