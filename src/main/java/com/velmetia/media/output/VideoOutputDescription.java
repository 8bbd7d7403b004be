package com.velmetia.media.output;

import android.widget.ImageView;

import com.velmetia.media.SourceType;
import com.velmetia.media.input.VideoInputDescription;
import com.velmetia.primitives.devices.VideoPixelFormat;

/**
 * Description of a video output: the video input fields plus the view that frames are drawn into.
 */
public class VideoOutputDescription extends VideoInputDescription {
	public ImageView Surface;
	
	/**
	 * Constructs a new description
	 * @param sourceName : Display name of the source
	 * @param type : Type of the source
	 * @param width : Width of a frame
	 * @param height : Height of a frame
	 * @param pixelFmt : Format of a pixel as defined in the enumeration
	 * @param frameRate : Intended framerate (frames per second) will be interpreted by the source only
	 * @param surface : Surface used to render the image
	 */
	public VideoOutputDescription(String sourceName, SourceType type,int width,int height,VideoPixelFormat pixelFmt,int frameRate,ImageView surface) {
		// The last argument of the input description is left null. The render target is kept only
		// in Surface.
		super(sourceName, type, width, height, pixelFmt, frameRate, null);
		
		Surface = surface;
	}
}
