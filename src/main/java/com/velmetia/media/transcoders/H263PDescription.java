package com.velmetia.media.transcoders;

import com.velmetia.media.SourceType;
import com.velmetia.media.input.VideoInputDescription;
import com.velmetia.primitives.devices.VideoPixelFormat;

/**
 * Describes an H.263+ stream: frame size and rate from the video description, plus the codec
 * bitrate, key frame setting and delivery gap.
 */
public class H263PDescription extends VideoInputDescription {
	public int BitRate; /* The bitrate needs to be in Kbps so if you want 640 kbps set bitrate to 640 */
	public int KFS; /* Key frame setting handed to the codec */
	public int EqualizingGap = 0; /* Minimum milliseconds between delivered decoded frames; 0 or less disables it */
	
	/**
	 * Constructs a new description
	 * @param sourceName : Display name of the source
	 * @param type : Type of the source
	 * @param width : Width of a frame
	 * @param height : Height of a frame
	 * @param pixelFmt : Format of a pixel as defined in the enumeration
	 * @param frameRate : Intended framerate (frames per second) will be interpreted by the source only
	 * @param bitRate : Bitrate in kbps, a value of 640 would produce a bitrate of about 640 kilobits per seconds
	 * @param keyFrameInterval : Key frame interval handed to the codec
	 */
	public H263PDescription(String sourceName, SourceType type, int width, int height, VideoPixelFormat pixelFmt, int frameRate,int bitRate,int keyFrameInterval) {
		// The last argument of the video description is left null.
		super(sourceName, type, width, height, pixelFmt, frameRate, null);
		BitRate = bitRate;
		KFS = keyFrameInterval;
	}
}
