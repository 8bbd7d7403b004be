/*
 * Displays RGB565 frames. Open only records the VideoMediaFormat. Present copies each frame into a
 * new Bitmap, posts it to the main looper for the ImageView, and then passes the frame to
 * OnSample. Close forgets the format, so Present returns NOT_OPEN until the next Open.
 */
package com.velmetia.primitives.devices;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Shows RGB565 frames of the open size in an ImageView, on the main thread.
 */
public class VideoOutputDevice extends Device {

	private final ImageView Surface;
	private VideoMediaFormat Format = null;

	public VideoOutputDevice(int index, String name, ImageView surface) {
		super(index, name);
		Surface = surface;
	}

	@Override
	public Device_Errors GetDevices(ArrayList<Device> devices) {

		if (devices == null)
			return Device_Errors.INVALID_PARAM;
		devices.add(new VideoOutputDevice(0, "Display", Surface));
		return Device_Errors.SUCCEEDED;
	}

	@Override
	public Device_Errors Open(MediaFormat format) {

		if (!(format instanceof VideoMediaFormat))
			return Device_Errors.INVALID_PARAM;
		Format = (VideoMediaFormat) format;
		return Device_Errors.SUCCEEDED;
	}

	// Turns the RGB565 frame into a Bitmap and shows it.
	public Device_Errors Present(byte[] frame, long timestamp) {

		VideoMediaFormat fmt = Format;
		if (fmt == null || Surface == null)
			return Device_Errors.NOT_OPEN;
		// A frame needs two bytes per pixel, so 176x144 needs 50688 bytes. Any bytes beyond that
		// are ignored by the bounded wrap below.
		if (frame == null || frame.length < fmt.Width * fmt.Height * 2)
			return Device_Errors.INVALID_PARAM;
		try {
			// A fresh Bitmap is made on each call because the posted Runnable may show it after
			// later frames have arrived.
			final Bitmap bitmap = Bitmap.createBitmap(fmt.Width, fmt.Height, Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame, 0, fmt.Width * fmt.Height * 2));
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Surface.setImageBitmap(bitmap);
				}
			});
			// The Listener is called before the main thread has actually shown the frame.
			OnSample(frame, timestamp);
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.UNEXPECTED;
		}
	}

	@Override
	public Device_Errors Close() {

		Format = null;
		return Device_Errors.SUCCEEDED;
	}
}
