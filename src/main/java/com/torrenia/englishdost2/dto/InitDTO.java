/*
 * Bundles a user with lists of conversations and goals.
 */
package com.torrenia.englishdost2.dto;

import java.util.ArrayList;
import java.util.List;

public class InitDTO {
	/**
	 * Each field starts non-null, as a blank UserDTO and empty lists, so readers can iterate
	 * without null checks unless a field is later set to null.
	 */
	public UserDTO user = new UserDTO();
	public List<ConversationDTO> conversations = new ArrayList<ConversationDTO>();
	public List<GoalDTO> goals = new ArrayList<GoalDTO>();
	@Override
	public String toString() {
		return "InitDTO{" +
				"user=" + user +
				", conversations=" + conversations +
				", goals=" + goals +
				'}';
	}
}
