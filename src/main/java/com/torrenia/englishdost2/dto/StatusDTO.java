/*
 * Reports a status flag and an optional latest app version.
 */
package com.torrenia.englishdost2.dto;

public class StatusDTO {
	public Boolean status;
	public Integer latestAppVersion;

	/**
	 * Only status is set here; latestAppVersion stays null until it is assigned.
	 */
	public StatusDTO(Boolean status)
	{
		this.status = status;
	}
}
