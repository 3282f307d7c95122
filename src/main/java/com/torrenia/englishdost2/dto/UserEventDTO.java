/*
 * Holds one user event: id, type, free-form metadata and timestamp.
 */
package com.torrenia.englishdost2.dto;

public class UserEventDTO {
	public Integer id;
	public Integer timestamp;
	public String type;
	public String metadata;

	/**
	 * Parameter order is id, type, metadata, timestamp, which differs from the field order;
	 * swapping type and metadata still compiles because both are strings.
	 */
	public UserEventDTO(Integer id, String type,
						String metadata, Integer timestamp)
	{
		this.id=id;
		this.metadata=metadata;
		this.type = type;
		this.timestamp=timestamp;
	}

	/**
	 * Leaves every field null, for callers that fill the public fields directly.
	 */
	public UserEventDTO()
	{
		
	}

	@Override
	public String toString() {
		return "UserEventDTO [id=" + id + ", type=" + type + ", metadata="
				+ metadata + ", timestamp=" + timestamp + "]";
	}
	
	
}
