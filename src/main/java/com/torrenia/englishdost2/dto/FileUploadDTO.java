/*
 * Holds the user, conversation and sentence ids, all as strings, plus a name for an upload;
 * toString prints all four.
 */
package com.torrenia.englishdost2.dto;

public class FileUploadDTO {
	public String userId;
	public String conversationId;
	public String sentenceId;
	public String name;
	@Override
	public String toString() {
		return "FileUploadDTO [userId=" + userId + ", conversationId="
				+ conversationId + ", sentenceId=" + sentenceId + ", name="
				+ name + "]";
	}
	
}
