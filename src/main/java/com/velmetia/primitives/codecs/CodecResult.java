package com.velmetia.primitives.codecs;

/**
 * A class for a Codec to pass back encoded or decoded data.
 */
public class CodecResult {
	
	public byte[] Result;
	public long Timestamp;
	
    /**
     *  Stores the result data together with its timestamp.
     */
	public void SetResult(byte[] result, long timestamp) {
		
		Result = result;
		Timestamp = timestamp;
	}
}
