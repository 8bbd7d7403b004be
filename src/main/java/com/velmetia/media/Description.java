package com.velmetia.media;

public abstract class Description
{
/**
 *  Description
 *  ------------
 *  This base class defines properties for all inherited description classes.
 *
 */

    /* fields */
    public final String Name;
    public final SourceType Type;

    /**
     * SyncSlave below is read by Source.OnDirectInputResult, which passes result timestamps to its
     * SyncUpdate.
     */
    public boolean IsSyncSlave = false;

    /* Reference to the sync slave source that is updated with this source's timestamps */
    public Source SyncSlave = null;

    /* Constructor */
    protected Description(String name, SourceType type)
    {
        Name = name; Type = type;
    }
}
