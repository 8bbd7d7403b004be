package com.velmetia.primitives.devices;

/**
 * Pixel layouts: NV21 is the camera's YUV 4:2:0 (width x height x 3 / 2 bytes), RGB565 is two
 * bytes a pixel as Bitmap.Config.RGB_565 holds it. The native codecs read the ordinal.
 */
public enum VideoPixelFormat {

	NV21,
	RGB565
}
