package com.velmetia.media.transcoders;

import com.velmetia.media.Description;
import com.velmetia.media.SourceType;

/**
 * Settings for the G.723.1 encoder and decoder, which take only the bitrate from here.
 */
public class G7231Description  extends Description{
	/* The following constants are useful for setting the bitrate */
	public static final int LOW_BITRATE = 5600;
	public static final int HIGH_BITRATE = 6300;
	
	public int BitRate = HIGH_BITRATE; /* The bitrate needs to be in bits per seconds (bps) so use 5.6k for low or 6.3k for high for example */
	
	/**
	 * Creates a new description
	 * @param sourceName : Display name of the source
	 * @param type : Type of the source
	 * @param rate : Bitrate in bits per second
	 */
	public G7231Description(String sourceName, SourceType type,int rate) {
		super(sourceName, type);
		// This always overwrites the HIGH_BITRATE default, so the rate passed in is the one the
		// codec receives.
		BitRate = rate;
	}
}
