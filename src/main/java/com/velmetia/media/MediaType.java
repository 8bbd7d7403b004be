package com.velmetia.media;

/**
 * This enum specifies the different types of data pins in Resultant
 */
public enum MediaType
{
    /**
     * The input sources here emit only AUDIO and VIDEO results.
     */
    VIDEO,
    AUDIO,
    TEXT,
    IMAGE,
    ENCODED_AUDIO, /*encoded data*/
    ENCODED_VIDEO, /*encoded data*/
    UNDEFINED
}
