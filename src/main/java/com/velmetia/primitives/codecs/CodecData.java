/*
 * Holds the settings a codec is opened with. Every field is final and set once by the constructor,
 * and the decoders' Open keeps this object as CurrentData.
 */
package com.velmetia.primitives.codecs;

public class CodecData {

	// Parameters describing how a codec should encode or decode
	public final int BitRate;
	public final int Crispness;
	public final boolean IsVariableBitRate;
	public final int KeyFrameSpace;
	public final int Quality;
	
	public CodecData(int bitRate, int crispness, boolean isVariableBitRate, int keyFrameSpace, int quality) {
		
		BitRate = bitRate;
		Crispness = crispness;
		IsVariableBitRate = isVariableBitRate;
		KeyFrameSpace = keyFrameSpace;
		Quality = quality;
	}
	
}
