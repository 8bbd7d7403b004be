/*
 * Exposes a native G.723.1 audio codec through the Codec methods. Each method forwards to its
 * Platform* native counterpart inside a try block and maps the returned int with FromNative, so a
 * code outside 0 to 5 becomes CODEC_UNEXPECTED. Open keeps its AudioMediaFormat and CodecData in
 * CurrentFormat and CurrentData, even when it then rejects them.
 */
package com.velmetia.primitives.codecs;

import com.velmetia.primitives.devices.AudioMediaFormat;
import com.velmetia.primitives.devices.MediaFormat;

public class G7231AudioEncoder extends Codec {

	// These implement the base class Codec by delegating to the native methods
	@Override
	public final Codec_Errors Open(MediaFormat format, CodecData data) {
		
		Codec_Errors rc = Codec_Errors.CODEC_SUCCEEDED;
		
		try {
			
			// Save the current settings for this codec
			CurrentFormat = format;
			CurrentData = data;
			
			// A non-null format of another MediaFormat subclass passes these checks, fails the
			// cast below, and comes back as CODEC_UNEXPECTED.
			if (data == null)
				rc = Codec_Errors.CODEC_INVALID_INPUT;
			else if (format == null)
				rc = Codec_Errors.CODEC_INVALID_INPUT;
			else {

				// Attempt to connect the codec
				rc = Codec_Errors.FromNative(PlatformOpen((AudioMediaFormat) format, data));
				
			}
		} catch ( Exception e ) {
			
			// Only Exception is caught, so an UnsatisfiedLinkError from an unloaded library still
			// reaches the caller.
			rc = Codec_Errors.CODEC_UNEXPECTED;
		}
		
		return rc;
	}

	@Override
	public final Codec_Errors Close() {
		
		Codec_Errors rc = Codec_Errors.CODEC_SUCCEEDED;
		
		try {
		 
			rc = Codec_Errors.FromNative(PlatformClose());
		
		} catch ( Exception e ) {
		
			rc = Codec_Errors.CODEC_UNEXPECTED;
		}
		
		return rc;
	}

	@Override
	public final Codec_Errors Encode(byte[] frame, CodecResult result, long timestamp) {
		
        Codec_Errors rc = Codec_Errors.CODEC_SUCCEEDED;
		
		try {
		 
			// A native return of 5 maps to CODEC_NEED_MORE_INPUT: the frame was buffered and
			// result holds no output yet.
			rc = Codec_Errors.FromNative(PlatformEncode(frame, result, timestamp));
		
		} catch ( Exception e ) {
		
			rc = Codec_Errors.CODEC_UNEXPECTED;
		}
		
		return rc;
	}

	@Override
	public final Codec_Errors Decode(byte[] frame, CodecResult result, long timestamp) {
		
        Codec_Errors rc = Codec_Errors.CODEC_SUCCEEDED;
		
		try {
		 
			rc = Codec_Errors.FromNative(PlatformDecode(frame, result, timestamp));
		
		} catch ( Exception e ) {
		
			rc = Codec_Errors.CODEC_UNEXPECTED;
		}
		
		return rc;
	}

	// These are implemented by native code.
	protected native int PlatformOpen(AudioMediaFormat format, CodecData data);
	protected native int PlatformClose();
	protected native int PlatformEncode(byte[] frame, CodecResult result, long timestamp);
	protected native int PlatformDecode(byte[] frame, CodecResult result, long timestamp); 
	
}
