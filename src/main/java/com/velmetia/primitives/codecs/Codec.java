package com.velmetia.primitives.codecs;

import com.velmetia.primitives.devices.MediaFormat;

public abstract class Codec {

	// Methods which will be called upon to open, close, encode and
	// decode.
	public abstract Codec_Errors Open(MediaFormat format, CodecData data);
	public abstract Codec_Errors Close();
	public abstract Codec_Errors Encode(byte[] frame, CodecResult result, long timestamp);
	public abstract Codec_Errors Decode(byte[] frame, CodecResult result, long timestamp); 
	
	// Only subclasses construct codecs
	protected Codec() {}  
	
	// Public members for the object to access its state.
	public long Primitive = 0;
	public CodecData CurrentData = null;
	public MediaFormat CurrentFormat = null;
	
}
