/*
 * Carries one sample between sources: its media type, originating pin and description, a timestamp
 * (wall-clock milliseconds from the input sources) and the raw bytes, stored as the array passed
 * in.
 */
package com.velmetia.media;

public class Resultant
{
    /*Fields */
    public final MediaType ResultType;
    public final Pin SourcePin;
    public final Description ResultDescription;
    public long Timestamp;
    public byte[] Sample;

    /* Constructor */
    public Resultant(MediaType type, Pin sourcePin, Description resultDescription, long timestamp, byte[] sample)
    {
        SourcePin = sourcePin;
        ResultDescription = resultDescription;
        Timestamp = timestamp;
        Sample = sample;

        ResultType = type;
    }
}
