/*
 * Holds a learning module's two texts and converts them into a Learning entity.
 */
package com.torrenia.englishdost2.dto;

import com.torrenia.englishdost2.db.Learning;

public class LearningModuleDTO
{
	public Integer id;
	public String fromLanguage;
	public String targetLanguage;

	/**
	 * Unlike the goal, sentence and user conversions, this always returns a new object, even when
	 * id is null.
	 */
	public Learning convert()
	{
		Learning learning = new Learning();
		learning.setId(id);
		learning.setFromText(fromLanguage);
		learning.setTargetText(targetLanguage);
		
		return learning;
	}
}
