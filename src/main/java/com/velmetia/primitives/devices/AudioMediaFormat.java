package com.velmetia.primitives.devices;

/**
 * PCM format: bits per sample, channel count and samples per second.
 */
public class AudioMediaFormat extends MediaFormat {

	public final int SampleWidth;
	public final int Channels;
	public final int SampleRate;

	public AudioMediaFormat(int sampleWidth, int channels, int sampleRate) {

		SampleWidth = sampleWidth;
		Channels = channels;
		SampleRate = sampleRate;
	}
}
