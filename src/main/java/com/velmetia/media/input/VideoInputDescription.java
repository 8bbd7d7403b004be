/*
 * Describes a video capture source: frame size, pixel format, target frame rate and an optional
 * SurfaceView. Unlike the audio description, these fields can be reassigned after construction.
 */
package com.velmetia.media.input;

import android.view.SurfaceView;

import com.velmetia.media.Description;
import com.velmetia.media.SourceType;
import com.velmetia.primitives.devices.VideoPixelFormat;

public class VideoInputDescription extends Description
{
     /* Fields */
    public int Width, Height, FrameRate;
    public VideoPixelFormat PixelFormat;
    /**
     * Also given to the probe device in VideoInputSource.ListSources.
     */
    public SurfaceView PreviewSurface = null;

    /* Constructor */
    public VideoInputDescription(String sourceName, SourceType type, int width, int height, VideoPixelFormat pixelFormat, int frameRate,
    SurfaceView sfv)
    {
        super(sourceName, type); Width = width; Height = height; PixelFormat = pixelFormat; FrameRate = frameRate;
        PreviewSurface = sfv;
    }
}
