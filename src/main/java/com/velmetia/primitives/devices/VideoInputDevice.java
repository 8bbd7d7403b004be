/*
 * Captures camera frames. GetDevices lists one device per camera the platform reports. Open opens
 * the camera at Index, applies the size, NV21 layout and frame rate from the VideoMediaFormat, and
 * starts a preview whose callback passes each frame and the current time in milliseconds to
 * OnSample. Close detaches the callback and frees the camera.
 */
package com.velmetia.primitives.devices;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * A camera through android.hardware.Camera, one device per camera. Open previews into the
 * SurfaceView at the format's size and hands every NV21 preview frame to Listener.
 */
@SuppressWarnings("deprecation")
public class VideoInputDevice extends Device {

	private final SurfaceView Preview;
	private Camera MyCamera = null;

	public VideoInputDevice(int index, String name, SurfaceView preview) {
		super(index, name);
		Preview = preview;
	}

	@Override
	public Device_Errors GetDevices(ArrayList<Device> devices) {

		if (devices == null)
			return Device_Errors.INVALID_PARAM;
		try {
			int count = Camera.getNumberOfCameras();
			for (int i = 0; i < count; i++)
				devices.add(new VideoInputDevice(i, "Camera " + i, Preview));
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.DEVICE_ERROR;
		}
	}

	@Override
	public synchronized Device_Errors Open(MediaFormat format) {

		if (!(format instanceof VideoMediaFormat))
			return Device_Errors.INVALID_PARAM;
		try {
			Close();
			VideoMediaFormat fmt = (VideoMediaFormat) format;
			Camera camera = Camera.open(Index);
			Camera.Parameters params = camera.getParameters();
			params.setPreviewSize(fmt.Width, fmt.Height);
			params.setPreviewFormat(android.graphics.ImageFormat.NV21);
			params.setPreviewFrameRate(fmt.FrameRate);
			// setParameters throws for a size or rate the camera rejects, and the catch turns that
			// into DEVICE_ERROR.
			camera.setParameters(params);
			if (Preview != null)
				camera.setPreviewDisplay(Preview.getHolder());
			camera.setPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera cam) {
					OnSample(data, System.currentTimeMillis());
				}
			});
			camera.startPreview();
			// The camera is stored only after the preview has started, so a failure above leaves
			// MyCamera null.
			MyCamera = camera;
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.DEVICE_ERROR;
		}
	}

	@Override
	public synchronized Device_Errors Close() {

		try {
			if (MyCamera != null) {
				// The callback is removed first so that no frame reaches the Listener while the
				// preview stops.
				MyCamera.setPreviewCallback(null);
				MyCamera.stopPreview();
				MyCamera.release();
				MyCamera = null;
			}
			return Device_Errors.SUCCEEDED;
		} catch (Exception e) {
			return Device_Errors.UNEXPECTED;
		}
	}
}
