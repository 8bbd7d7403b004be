/*
 * Compresses raw video frames with the codec-layer H263VideoEncoder and forwards them as
 * ENCODED_VIDEO results. Open builds the format from the description's frame rate, size and pixel
 * format, and builds the codec settings from its bit rate and KFS. Process encodes each sample and
 * keeps its timestamp, and Stop closes and releases the encoder.
 */
package com.velmetia.media.transcoders;

import com.velmetia.media.Connector;
import com.velmetia.media.MediaType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;
import com.velmetia.primitives.codecs.CodecData;
import com.velmetia.primitives.codecs.CodecResult;
import com.velmetia.primitives.codecs.Codec_Errors;
import com.velmetia.primitives.codecs.H263VideoEncoder;
import com.velmetia.primitives.devices.VideoMediaFormat;

import java.util.ArrayList;

public class H263PVideoEncoder extends Source {
	private H263VideoEncoder Encoder; /* The actual implementation pointer */
		
	/**
	 * Creates a new encoder using the given description
	 * @param desc : Description of the source
	 */
	public H263PVideoEncoder(H263PDescription desc){super(desc);}

	public boolean Open() {
		try {
			if(SourceDescription!=null && SourceDescription instanceof H263PDescription) {
				H263PDescription desc = (H263PDescription)SourceDescription;
				VideoMediaFormat fmt = new VideoMediaFormat(desc.FrameRate,desc.Width,desc.Height,desc.PixelFormat);
				// These are the same arguments H263PVideoDecoder passes, so one H263PDescription
				// configures either side.
				CodecData cd = new CodecData(desc.BitRate,60,true,desc.KFS,75);
				
				Encoder = new H263VideoEncoder();
				if(Encoder.Open(fmt,cd)==Codec_Errors.CODEC_SUCCEEDED)
					return true;
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public boolean Process(Resultant res, Connector conn) {
		try {
			// Encoder is null before Open and after Stop. In that case, or when encoding fails,
			// nothing is forwarded and false is returned.
			if(Encoder!=null) {
				CodecResult cr = new CodecResult();
				if(Encoder.Encode(res.Sample,cr,res.Timestamp)==Codec_Errors.CODEC_SUCCEEDED) {
					OnDirectInputResult(new Resultant(MediaType.ENCODED_VIDEO,null,SourceDescription,res.Timestamp,cr.Result),this);
					return true;
				}				
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public boolean Stop() {
		try {
			if(Encoder!=null) {
				// Stop returns true in every path, including when Close throws.
				Encoder.Close();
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
