package com.velmetia.media.output;

import com.velmetia.media.SourceType;
import com.velmetia.media.input.AudioInputDescription;

/**
 * Description of an audio output. It carries exactly the fields of an audio input description and
 * adds nothing of its own.
 */
public class AudioOutputDescription extends AudioInputDescription {
	/**
	 * Constructs a new description
	 * @param sourceName : Display name of the source
	 * @param type : Type of the source
	 * @param sampleRate : Sampes per second used to reconstruct signal
	 * @param sampleWidth : Width of the PCM sample
	 * @param channels : Number channels (1 for mono, 2 for stereo..)
	 */
	public AudioOutputDescription(String sourceName, SourceType type, short sampleRate, short sampleWidth, short channels) {
		super(sourceName, type, sampleRate, sampleWidth, channels);
	}
}
