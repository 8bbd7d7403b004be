/*
 * Captures microphone PCM. Open starts an AudioRecord and a thread that loops on read, passing
 * each filled buffer and the wall-clock time in milliseconds to OnSample, so the Listener runs on
 * that thread. Close clears the volatile Reading flag, waits for the thread and then releases the
 * recorder. Open calls Close first, so reopening replaces the running session.
 */
package com.velmetia.primitives.devices;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The microphone through android.media.AudioRecord. A reading thread hands every PCM buffer to
 * Listener. Buffers hold 480 samples a channel, two G.723.1 frames at 8 kHz.
 */
public class AudioInputDevice extends Device {

	private static final int SAMPLES_PER_READ = 480;

	private AudioRecord Recorder = null;
	private Thread Reader = null;
	private volatile boolean Reading = false;

	public AudioInputDevice(int index, String name) {
		super(index, name);
	}

	@Override
	public Device_Errors GetDevices(ArrayList<Device> devices) {

		if (devices == null)
			return Device_Errors.INVALID_PARAM;
		devices.add(new AudioInputDevice(0, "Microphone"));
		return Device_Errors.SUCCEEDED;
	}

	@Override
	public synchronized Device_Errors Open(MediaFormat format) {

		if (!(format instanceof AudioMediaFormat))
			return Device_Errors.INVALID_PARAM;
		try {
			Close();
			AudioMediaFormat fmt = (AudioMediaFormat) format;
			int channelMask = fmt.Channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			int encoding = fmt.SampleWidth == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			// Bytes per read are 480 samples times channels times bytes per sample. For example,
			// mono 16-bit gives 480*1*2 = 960 bytes.
			final int readSize = SAMPLES_PER_READ * fmt.Channels * (fmt.SampleWidth / 8);
			// The platform buffer holds at least four reads (3840 bytes in that example), or the
			// platform minimum if that is larger.
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(fmt.SampleRate, channelMask, encoding), readSize * 4);

			final AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, fmt.SampleRate, channelMask, encoding, bufferSize);
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				return Device_Errors.DEVICE_ERROR;
			}
			recorder.startRecording();
			Recorder = recorder;
			Reading = true;
			Reader = new Thread(new Runnable() {
				public void run() {
					byte[] buffer = new byte[readSize];
					while (Reading) {
						int got = recorder.read(buffer, 0, buffer.length);
						// Each sample is handed on as a copy because the next read reuses buffer.
						// A negative result is an error code and ends the thread, while zero
						// simply reads again.
						if (got > 0)
							OnSample(Arrays.copyOf(buffer, got), System.currentTimeMillis());
						else if (got < 0)
							break;
					}
				}
			}, "AudioInputDevice");
			Reader.start();
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.DEVICE_ERROR;
		}
	}

	@Override
	public synchronized Device_Errors Close() {

		try {
			Reading = false;
			if (Reader != null) {
				// Waits at most two seconds for the reader to leave its loop before the recorder
				// is stopped.
				Reader.join(2000);
				Reader = null;
			}
			if (Recorder != null) {
				Recorder.stop();
				Recorder.release();
				Recorder = null;
			}
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.UNEXPECTED;
		}
	}
}
