/*
 * Records one spoken answer to a sentence: score, recognised text, raw audio bytes, hint use,
 * timestamps for each stage of the attempt, network strength, result and connection type.
 */
package com.torrenia.englishdost2.dto;

import java.util.Arrays;

public class SentenceResponseDTO {
	public Integer timestamp;
	public Integer score;
	public Integer sentenceId;
	public String speechTotext;
	public byte[] audioResponse;
	public Integer hintUsed;

	public Integer tsPromptCompletion;
	public Integer tsMicPressed;
	public Integer tsSpeakingCompleted;
	public Integer tsResult;
	public Integer nwStrength;

	public Integer result;
	public Integer connType;

	public String metadata;



	/**
	 * Arrays.toString writes every audio byte as a number, so the string grows with the length of
	 * the recording; a null array prints as null.
	 */
	@Override
	public String toString() {
		return "SentenceResponseDTO{" +
				"audioResponse=" + Arrays.toString(audioResponse) +
				", score=" + score +
				", sentenceId=" + sentenceId +
				", speechTotext='" + speechTotext + '\'' +
				", timestamp=" + timestamp +
				", hintUsed=" + hintUsed +
				", tsPromptCompletion=" + tsPromptCompletion +
				", tsMicPressed=" + tsMicPressed +
				", tsSpeakingCompleted=" + tsSpeakingCompleted +
				", tsResult=" + tsResult +
				", nwStrength=" + nwStrength +
				", result=" + result +
				", connType=" + connType +
				", metadata='" + metadata + '\'' +
				'}';
	}
}
