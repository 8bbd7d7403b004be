package com.velmetia.primitives.codecs;

/**
 * Results of the codec calls. The native side returns the ordinal of one of these.
 */
public enum Codec_Errors {

	CODEC_SUCCEEDED,		// 0
	CODEC_INVALID_INPUT,	// 1
	CODEC_UNEXPECTED,		// 2
	CODEC_NOT_OPEN,			// 3: the codec has not been opened
	CODEC_NOT_SUPPORTED,	// 4: the codec cannot do this, e.g. Encode on a decoder
	CODEC_NEED_MORE_INPUT;	// 5: input was buffered, no output yet

	// Turns a native return code into its value; unknown codes are CODEC_UNEXPECTED.
	public static Codec_Errors FromNative(int code) {

		Codec_Errors[] all = values();
		return (code >= 0 && code < all.length) ? all[code] : CODEC_UNEXPECTED;
	}
}
