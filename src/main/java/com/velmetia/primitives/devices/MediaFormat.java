package com.velmetia.primitives.devices;

/**
 * Base of the formats that devices and codecs are opened with.
 */
public abstract class MediaFormat {

	protected MediaFormat() {}
}
