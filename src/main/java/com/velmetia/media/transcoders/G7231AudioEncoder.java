/*
 * Compresses PCM audio inside the source graph by wrapping the codec-layer encoder. Open creates
 * and opens it for fixed 16-bit mono 8000 Hz input at the description's bit rate. Process encodes
 * each incoming sample and forwards the result as ENCODED_AUDIO with the input timestamp, and Stop
 * closes and releases the encoder.
 */
package com.velmetia.media.transcoders;

import com.velmetia.media.Connector;
import com.velmetia.media.MediaType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;
import com.velmetia.primitives.codecs.CodecData;
import com.velmetia.primitives.codecs.CodecResult;
import com.velmetia.primitives.codecs.Codec_Errors;
import com.velmetia.primitives.devices.AudioMediaFormat;

import java.util.ArrayList;

public class G7231AudioEncoder extends Source{
	private com.velmetia.primitives.codecs.G7231AudioEncoder Encoder; /* Actual implementation pointer */
		
	/**
	 * Creates a new encoder using the given description
	 * @param desc : Description of the source
	 */
	public G7231AudioEncoder(G7231Description desc){super(desc);}

	public boolean Open() {
		try {
			// A null description or one of any other type leaves the encoder unset and returns
			// false.
			if(SourceDescription!=null && SourceDescription instanceof G7231Description) {
				G7231Description desc = (G7231Description)SourceDescription;
				AudioMediaFormat fmt = new AudioMediaFormat(16,1,8000);
				CodecData cd = new CodecData(desc.BitRate,0,false,0,0);
				
				Encoder = new com.velmetia.primitives.codecs.G7231AudioEncoder();
				if(Encoder.Open(fmt,cd)==Codec_Errors.CODEC_SUCCEEDED)
					return true;
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public boolean Process(Resultant res, Connector conn) {
		try {
			if(Encoder!=null) {
				CodecResult cr = new CodecResult();
				// A failed encode forwards nothing and returns false. The forwarded result carries
				// no pin and this source's description.
				if(Encoder.Encode(res.Sample,cr,res.Timestamp)==Codec_Errors.CODEC_SUCCEEDED) {
					OnDirectInputResult(new Resultant(MediaType.ENCODED_AUDIO,null,SourceDescription,res.Timestamp,cr.Result),this);
					return true;
				}
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public boolean Stop() {
		try {
			if(Encoder!=null) {
				Encoder.Close();
				// After this, Process returns false until Open runs again; Stop itself returns
				// true even when Close throws.
				Encoder = null;
			}
		} catch(Exception e) {LogException(e);}
		return true;
	}
	
	/**
	 * @return Returns always null, since this source cannot possibly have any subsources.
	 */
	public ArrayList<Source> ListSources() {return null;}

    @Override
    public boolean Seek(double t) {
        return true;
    }

    @Override
    public boolean SyncUpdate(long newTimestamp) {
        return true;
    }

}
