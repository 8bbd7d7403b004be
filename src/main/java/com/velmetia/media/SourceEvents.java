package com.velmetia.media;

/**
 * Connector implements this. Sources call it for every result in OnDirectInputResult.
 */
public interface SourceEvents
{
    void InputResult(Resultant result, Source input);
}
