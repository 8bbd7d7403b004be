/*
 * Decodes compressed video with the codec-layer H263VideoDecoder and forwards the frames as VIDEO
 * results, optionally thinning delivery. Open configures the codec from the description's frame
 * settings, bit rate and KFS. When EqualizingGap is positive, Process drops frames decoded sooner
 * than that many milliseconds after the last one delivered. Stop closes the codec.
 */
package com.velmetia.media.transcoders;

import com.velmetia.media.Connector;
import com.velmetia.media.MediaType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;
import com.velmetia.primitives.codecs.CodecData;
import com.velmetia.primitives.codecs.CodecResult;
import com.velmetia.primitives.codecs.Codec_Errors;
import com.velmetia.primitives.codecs.H263VideoDecoder;
import com.velmetia.primitives.devices.VideoMediaFormat;

import java.util.ArrayList;

public class H263PVideoDecoder extends Source {
	private H263VideoDecoder Decoder; /* The actual implementation pointer */
	/**
	 * Wall-clock time of the last delivered frame, in milliseconds; 0 means no frame has been
	 * delivered yet. Stop does not reset it.
	 */
	long LastEqualized = 0;
	
	/**
	 * Creates a new decoder using the given description
	 * @param desc : Description of the source
	 */
	public H263PVideoDecoder(H263PDescription desc){super(desc);}

	public boolean Open() {
		try {
			if(SourceDescription!=null && SourceDescription instanceof H263PDescription) {
				H263PDescription desc = (H263PDescription)SourceDescription;
				VideoMediaFormat fmt = new VideoMediaFormat(desc.FrameRate,desc.Width,desc.Height,desc.PixelFormat);
				CodecData cd = new CodecData(desc.BitRate,60,true,desc.KFS,75);
				
				Decoder = new H263VideoDecoder();
				if(Decoder.Open(fmt,cd)==Codec_Errors.CODEC_SUCCEEDED)
					return true;
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public boolean Process(Resultant res, Connector conn) {
		try {
			if(Decoder!=null) {
				CodecResult cr = new CodecResult();
				if(Decoder.Decode(res.Sample,cr,res.Timestamp)==Codec_Errors.CODEC_SUCCEEDED) {
					Resultant result = new Resultant(MediaType.VIDEO,null,SourceDescription,res.Timestamp,cr.Result);
					// This cast holds because Decoder is only set in Open, after the same
					// instanceof check.
					H263PDescription desc = (H263PDescription)SourceDescription;
					boolean send = true;
					// Example with a gap of 100: a first frame at 1000 is sent and recorded, a
					// frame at 1050 is dropped because 1050 < 1100, and a frame at 1120 is sent
					// and becomes the new mark. Dropped frames still return true.
					if(desc.EqualizingGap>0){
						if(LastEqualized==0) {
							LastEqualized = System.currentTimeMillis();
						} else {
							if(System.currentTimeMillis()<(LastEqualized + desc.EqualizingGap))
								send = false;
							else
								LastEqualized = System.currentTimeMillis();
						}
					}
					
					if(send) OnDirectInputResult(result,this);
					
					return true;
				}
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public boolean Stop() {
		try {
			if(Decoder!=null) {
				Decoder.Close();
				Decoder = null;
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
