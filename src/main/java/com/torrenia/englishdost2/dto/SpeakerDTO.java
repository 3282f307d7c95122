/*
 * Names one speaker by id and display name; it has no conversion or other behaviour.
 */
package com.torrenia.englishdost2.dto;

public class SpeakerDTO {
	public String name;
	public Integer id;
}
