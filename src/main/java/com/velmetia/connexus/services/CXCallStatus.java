package com.velmetia.connexus.services;

/**
 * The call state definitions.
 */
public class CXCallStatus {
    /**
     * The call is closed.
     */
    public static final int Closed = -1;
    /**
     * The call is starting.
     */
    public static final int Starting = 0;
    /**
     * The call is ringing.
     */
    public static final int Ringing = 1;
    /**
     * The call is connected.
     */
    public static final int Connected = 2;
    /**
     * The call was rejected.
     */
    public static final int Rejected = 3;
}
