package com.velmetia.primitives.devices;

/**
 * Receives each sample a device captures or presents.
 */
public interface DeviceListener {

	void SampleCaptured(Device sender, byte[] sample, long timestamp);
}
