/*
 * Renders frames through the video device bound to the first pin and offers one default output
 * source for discovery. Open turns the description's frame rate, size and pixel format into a
 * VideoMediaFormat and opens the device. Process passes each incoming sample and timestamp to the
 * device's Present, and Stop closes it. ListSources hands the description's Surface to the device
 * it creates, so that device gets the same image view.
 */
package com.velmetia.media.output;

import com.velmetia.media.Connector;
import com.velmetia.media.Pin;
import com.velmetia.media.PinType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;
import com.velmetia.media.SourceType;
import com.velmetia.primitives.devices.Device_Errors;
import com.velmetia.primitives.devices.VideoMediaFormat;
import com.velmetia.primitives.devices.VideoOutputDevice;

import java.util.ArrayList;

public class VideoOutputSource extends Source {
	/**
	 * Creates a new video output source.
	 * @param desc : The configuration of the source
	 */
	public VideoOutputSource(VideoOutputDescription desc){super(desc);}

	public final boolean Open() {
		try {
			VideoOutputDescription desc = (VideoOutputDescription)SourceDescription;
			
			if(desc!=null && !Pins.isEmpty()) {
				VideoOutputDevice output = (VideoOutputDevice)Pins.get(0).Primitive;
				
				if(output!=null) {
					VideoMediaFormat fmt = new VideoMediaFormat(
						desc.FrameRate, 
						desc.Width, 
						desc.Height, 
						desc.PixelFormat
					);
					
					if(output.Open(fmt) == Device_Errors.SUCCEEDED)
						return true;
				}
			}
		} catch(Exception e) {LogException(e);}
		
		return false;
	}

	public final boolean Process(Resultant res,Connector conn) {
		try {
			// There is no emptiness or null check here: with no pin or no device an exception is
			// thrown, and the catch returns false.
			VideoOutputDevice output = (VideoOutputDevice)Pins.get(0).Primitive;
			output.Present(res.Sample,res.Timestamp);
			return true;
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public final boolean Stop() {
		try {
			if(!Pins.isEmpty()) {
				VideoOutputDevice output = (VideoOutputDevice)Pins.get(0).Primitive;
				if(output!=null && output.Close() == Device_Errors.SUCCEEDED)
					return true;
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public final ArrayList<Source> ListSources() {
		ArrayList<Source> topSources = null;
		Source output = null;
		
		try {
			topSources = new ArrayList<Source>();
            VideoOutputDescription descr = (VideoOutputDescription)SourceDescription;
			// The new device and its description reuse this source's Surface and frame settings.
			// The list holds one source with a single Raw_Video pin, or is null if anything
			// throws.
			VideoOutputDevice device = new VideoOutputDevice(0,"MainVideoOutput",descr.Surface);
            VideoOutputDescription fmt = new VideoOutputDescription(device.DeviceName, SourceType.Stream, descr.Width, descr.Height, descr.PixelFormat, descr.FrameRate,descr.Surface);
			output = new VideoOutputSource(fmt);
			
			output.Pins.add(
				new Pin(PinType.Raw_Video,"Video_1",output,device)
			);
				
			topSources.add(output);
		} catch(Exception e) {LogException(e);topSources = null;}
		
		return topSources;
	}

	/**
	 * @return The method will always return false as seeking is not supported
	 */
	public final boolean Seek(double t) {return false;}

    @Override
    public boolean SyncUpdate(long newTimestamp) {
        return true;
    }
}
