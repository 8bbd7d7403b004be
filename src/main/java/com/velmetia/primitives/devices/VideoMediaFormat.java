package com.velmetia.primitives.devices;

/**
 * Frame format: frames per second, size in pixels and pixel layout.
 */
public class VideoMediaFormat extends MediaFormat {

	public final int FrameRate;
	public final int Width;
	public final int Height;
	public final VideoPixelFormat PixelFormat;

	public VideoMediaFormat(int frameRate, int width, int height, VideoPixelFormat pixelFormat) {

		FrameRate = frameRate;
		Width = width;
		Height = height;
		PixelFormat = pixelFormat;
	}
}
