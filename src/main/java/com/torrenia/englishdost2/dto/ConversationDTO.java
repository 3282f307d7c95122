/*
 * Carries one conversation with its sentences and converts it into a Conversation entity; only the
 * scalar fields are copied, and a missing bot id becomes 1.
 */
package com.torrenia.englishdost2.dto;

import com.torrenia.englishdost2.db.Conversation;

import java.util.List;

public class ConversationDTO {
	public Integer id;
	public String  name;
	public Integer type;
	public String description;
	public List<SentenceDTO> sentences;
	public Integer maxScore;
	public Integer botId;
	public String displayId;

	@Override
	public String toString() {
		// Prints only id, name and the sentence list, which is printed through List.toString.
		return "ConversationDTO{" +
				"id=" + id +
				", name='" + name + '\'' +
				", sentences=" + sentences +
				'}';
	}

	public Conversation convert() {
		Conversation conversation = new Conversation();
		conversation.setId(id);
		conversation.setName(name);
		conversation.setConversationType(type);
		conversation.setDisplayId(displayId);
		conversation.setConversationDescription(description);
		conversation.setMaxScore(maxScore);
		// A null botId maps to bot 1; any given value, including 0, is passed through unchanged.
		if(botId==null){
			conversation.setBot(1);
		} else {
			conversation.setBot(botId);
		}
		return conversation;
	}
}
