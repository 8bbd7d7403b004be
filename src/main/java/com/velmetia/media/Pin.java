/*
 * One typed endpoint of a Source; the input sources store their capture device in Primitive.
 */
package com.velmetia.media;

public class Pin
{
     /* Fields */
    public final PinType Type;
    public final String Name;
    public final Source Container;
    public Object Primitive;

    /* Constructor */
    public Pin(PinType type, String name, Source container, Object primitive)
    {
        Type = type; Name = name; Container = container; Primitive = primitive;
    }
}
