/*
 * Plays PCM through a streaming AudioTrack. Open builds and starts the track for the given format,
 * replacing any open one through Close. Present writes each sample to the track and then passes
 * the same array to OnSample. Present is not synchronized; it reads Track once, so its null check
 * and its write use the same object.
 */
package com.velmetia.primitives.devices;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * The speaker through android.media.AudioTrack in stream mode. Present plays PCM in the open
 * format and then hands the sample to Listener.
 */
public class AudioOutputDevice extends Device {

	private AudioTrack Track = null;

	public AudioOutputDevice(int index, String name) {
		super(index, name);
	}

	@Override
	public Device_Errors GetDevices(ArrayList<Device> devices) {

		if (devices == null)
			return Device_Errors.INVALID_PARAM;
		devices.add(new AudioOutputDevice(0, "Speaker"));
		return Device_Errors.SUCCEEDED;
	}

	@Override
	public synchronized Device_Errors Open(MediaFormat format) {

		if (!(format instanceof AudioMediaFormat))
			return Device_Errors.INVALID_PARAM;
		try {
			Close();
			AudioMediaFormat fmt = (AudioMediaFormat) format;
			int channelMask = fmt.Channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int encoding = fmt.SampleWidth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			// The buffer holds at least 200 ms: SampleRate / 5 frames times channels times bytes.
			// For example, 8000 Hz mono 16-bit gives 1600*1*2 = 3200 bytes, unless the platform
			// minimum is larger.
			int bufferSize = Math.max(AudioTrack.getMinBufferSize(fmt.SampleRate, channelMask, encoding), fmt.SampleRate / 5 * fmt.Channels * (fmt.SampleWidth / 8));
			Track = new AudioTrack.Builder()
					.setAudioFormat(new AudioFormat.Builder()
							.setEncoding(encoding)
							.setSampleRate(fmt.SampleRate)
							.setChannelMask(channelMask)
							.build())
					.setBufferSizeInBytes(bufferSize)
					.setTransferMode(AudioTrack.MODE_STREAM)
					.build();
			Track.play();
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.DEVICE_ERROR;
		}
	}

	// Plays the PCM sample, then reports it to Listener.
	public Device_Errors Present(byte[] sample, long timestamp) {

		AudioTrack track = Track;
		if (track == null)
			return Device_Errors.NOT_OPEN;
		if (sample == null)
			return Device_Errors.INVALID_PARAM;
		try {
			// A negative write result is a platform error code, and the Listener then hears
			// nothing.
			if (track.write(sample, 0, sample.length) < 0)
				return Device_Errors.DEVICE_ERROR;
			OnSample(sample, timestamp);
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.UNEXPECTED;
		}
	}

	@Override
	public synchronized Device_Errors Close() {

		try {
			if (Track != null) {
				// Stop comes before release, and clearing Track makes later Present calls return
				// NOT_OPEN.
				Track.stop();
				Track.release();
				Track = null;
			}
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.UNEXPECTED;
		}
	}
}
