/*
 * Holds a subscriber's id, name, creation time, remaining time and end timestamp, all as integers
 * except the name.
 */
package com.torrenia.englishdost2.dto;

public class SubscriptionUserDTO {
	public Integer id;
	public String  name;
	public Integer createdOn;
	public Integer remainingTime;
	public Integer endTimestamp;
}
