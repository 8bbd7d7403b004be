package com.velmetia.media;

public enum SourceType
{
    /**
     * ListSources in the input sources always creates sources of type Stream.
     */
    Stream, /* The client application must create a ring buffer to cache the stream samples*/
    Buffered, /*Samples for a recorded session are stored as an entire buffer in physical memory*/
    File /* The recorded session is stored in a physical memory stream.
    * The file can be read one sample at a time.. */
}
