/*
 * Plain field holder for one conversation result: timestamp, score, star count, and unlocked and
 * passed flags, all as integers.
 */
package com.torrenia.englishdost2.dto;

public class ConversationResultDTO {
	public Integer timestamp;
	public Integer id;
	public Integer conversationId;
	public Integer score;
	public Integer star;
	public Integer isUnlocked;
	public Integer isPassed;
}
