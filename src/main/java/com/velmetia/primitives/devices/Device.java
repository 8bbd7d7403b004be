package com.velmetia.primitives.devices;

import java.util.ArrayList;

/**
 * A capture or playback device. Captured (or presented) samples go to Listener.
 */
public abstract class Device {

	public final int Index;
	public final String DeviceName;
	public DeviceListener Listener = null;

	protected Device(int index, String name) {

		Index = index;
		DeviceName = name;
	}

	// Adds one device object per device of this kind found on the platform.
	public abstract Device_Errors GetDevices(ArrayList<Device> devices);
	public abstract Device_Errors Open(MediaFormat format);
	public abstract Device_Errors Close();

	// Hands a sample to the listener, if any.
	protected final void OnSample(byte[] sample, long timestamp) {

		DeviceListener listener = Listener;
		if (listener != null)
			listener.SampleCaptured(this, sample, timestamp);
	}
}
