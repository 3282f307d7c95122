/*
 * Holds one health score for a goal, keyed by goal id and stamped with an integer timestamp.
 */
package com.torrenia.englishdost2.dto;

public class GoalHealthDTO {
	public Integer timestamp;
	public Integer goalId;
	public Integer score;
}
