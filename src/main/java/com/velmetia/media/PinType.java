package com.velmetia.media;

public enum PinType
{
 /**
 *
 * This enum is used to specify the various types of pins for inputs.
 *
 */

    Raw_Video,
    /**
     * Audio input pins use Raw_Audio, and video input pins use Raw_Video.
     */
    Raw_Audio,
    Raw_Text,
    Raw_Image,
    Compressed_Video,
    Compressed_Audio,
    Compressed_Text,
    Compressed_Image
}
