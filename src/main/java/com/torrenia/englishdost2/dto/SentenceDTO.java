/*
 * Holds one sentence with its target texts, learning modules, speaker and tip, and converts it to
 * a Sentence entity.
 */
package com.torrenia.englishdost2.dto;

import com.torrenia.englishdost2.db.Sentence;

import java.util.List;

public class SentenceDTO {
	public Integer id;
	public String fromLanguage;
	public List<LearningModuleDTO> learningModules;
	public List<TargetTextDTO> targetTexts;
	public Integer         globalHealth;
	public String tip;
	public SpeakerDTO speaker;

	public Sentence convert() {
		Sentence sentence = null;
		// A null id yields null instead of an entity.
		if(id==null)
			return sentence;
		sentence = new Sentence();
		sentence.setId(id);
		sentence.setHint(tip);
		sentence.setFromText(fromLanguage);
		// Each target text is converted and given this sentence through setSentence; a null list
		// skips the loop, and learningModules, globalHealth and speaker are not read.
		if(targetTexts!=null)
			for(TargetTextDTO dto:targetTexts) {
				dto.convert().setSentence(sentence);
			}
		return sentence;
	}
}
