/*
 * Audio capture settings added to the base name and type; AudioInputSource.Open passes width,
 * channels and rate, in that order, to AudioMediaFormat.
 */
package com.velmetia.media.input;

import com.velmetia.media.Description;
import com.velmetia.media.SourceType;

public class AudioInputDescription  extends Description
{
     /* Fields */
    public final short SampleRate;
    public final short SampleWidth;
    public final short Channels;

    /* Constructor */
    public AudioInputDescription(String sourceName, SourceType type, short sampleRate, short width, short channels)
    {
        super(sourceName, type); SampleRate = sampleRate; SampleWidth = width; Channels = channels;
    }
}
