/*
 * Holds one accepted answer text with its punctuated form and maximum score, and converts it to a
 * TargetText entity.
 */
package com.torrenia.englishdost2.dto;

import com.torrenia.englishdost2.db.TargetText;

public class TargetTextDTO {
	public Integer id;
	public String targetLanguage;
	public String targetLanguagePunc;
	public Integer maxScore;

	/**
	 * Creates a new entity on every call, even with a null id; the punctuated text it ends up
	 * holding is targetLanguagePunc.
	 */
	public TargetText convert() {
		TargetText target = new TargetText();
		target.setId(id);
		target.setTargetText(targetLanguage);
		target.setTargetTextPunctuation(targetLanguage);
		target.setMaxScore(maxScore);
		target.setTargetTextPunctuation(targetLanguagePunc);
		return target;
	}
}
