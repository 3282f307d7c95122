/*
 * Carries a user's profile, device identifiers, app install data and progress lists (conversation
 * results, goal healths, sentence responses, events); convert keeps only id and name.
 */
package com.torrenia.englishdost2.dto;

import com.torrenia.englishdost2.db.User;

import java.util.List;

public class UserDTO {
	public Integer id;
	public String name;
	public List<ConversationResultDTO> conversationResults;
	public List<GoalHealthDTO> goalHealths;
	public Integer  points;
	public List<SentenceResponseDTO> sentenceResponces;
	public List<UserEventDTO> events;
	public String uuid;
	public String metadata;
	public Integer onOff;
	public Integer script;
	public String serialId;
	public String telephonyId;
	public String deviceId;
	public String  gcmRegId;
	public String androidVersion;
	public String appVersion;
	public String emails;
	public Integer appFirstStartTime;
	public Integer appInstallTime;
	public String installReferer;



	/**
	 * Lists every field except gcmRegId; the lists print through their elements' toString, so
	 * sentence responses include their full audio bytes.
	 */
	@Override
	public String toString() {
		return "UserDTO{" +
				"id=" + id +
				", name='" + name + '\'' +
				", conversationResults=" + conversationResults +
				", goalHealths=" + goalHealths +
				", points=" + points +
				", sentenceResponces=" + sentenceResponces +
				", events=" + events +
				", metadata=" + metadata +
				", uuid=" + uuid +
				", onOff=" + onOff +
				", script=" + script +
				", deviceId=" + deviceId +
				", telephonyId=" + telephonyId +
				", serialId=" + serialId +
				", androidVersion=" + androidVersion +
				", appVersion=" + appVersion +
				", emails=" + emails +
				", appFirstStartTime=" + appFirstStartTime +
				", appInstallTime=" + appInstallTime +
				", installReferer=" + installReferer +
				'}';
	}

	/**
	 * Returns null when id is null; otherwise a User with id and name only, so the progress lists
	 * and device fields are dropped.
	 */
	public User convert() {
		User user = null;
		if(id==null)
			return user;
		user = new User();
		user.setId(id);
		user.setName(name);
		return user;
	}
}
