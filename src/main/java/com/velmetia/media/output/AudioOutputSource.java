/*
 * Plays audio through the device bound to the first pin and offers a single default output source
 * for discovery. Open builds the PCM format from the description, installs a listener that wraps
 * each sample the device reports as an AUDIO result and forwards it through OnDirectInputResult,
 * and then opens the device. Process hands incoming samples to the device's Present, and Stop
 * closes the device. Every operation reads pin 0's Primitive, so a pin holding an
 * AudioOutputDevice must be added before Open is called.
 */
package com.velmetia.media.output;

import com.velmetia.media.Connector;
import com.velmetia.media.MediaType;
import com.velmetia.media.Pin;
import com.velmetia.media.PinType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;
import com.velmetia.media.SourceType;
import com.velmetia.primitives.devices.AudioMediaFormat;
import com.velmetia.primitives.devices.AudioOutputDevice;
import com.velmetia.primitives.devices.Device;
import com.velmetia.primitives.devices.DeviceListener;
import com.velmetia.primitives.devices.Device_Errors;

import java.util.ArrayList;

public class AudioOutputSource extends Source {
	/**
	 * Creates a new audio output source.
	 * @param desc : The configuration of the source
	 */
	public AudioOutputSource(AudioOutputDescription desc){super(desc);}

	public final boolean Open() {
		try {
			// Declared final so the anonymous listener below can capture it; a description of
			// another type throws ClassCastException, which the catch turns into false.
			final AudioOutputDescription desc = (AudioOutputDescription)SourceDescription;
			
			if(desc!=null && !Pins.isEmpty()) {
				AudioOutputDevice output = (AudioOutputDevice)Pins.get(0).Primitive;
				
				if(output!=null) {
					AudioMediaFormat fmt = new AudioMediaFormat(desc.SampleWidth, desc.Channels, desc.SampleRate);
					
					// The listener is assigned before the device is opened. Each callback builds
					// its Resultant against pin 0 and this source's description, using the
					// timestamp the device supplied.
					output.Listener = new DeviceListener() {
						public void SampleCaptured(Device sender, byte[] sample,long timestamp) {
							Resultant result = new Resultant(MediaType.AUDIO, Pins.get(0), desc, timestamp, sample);
							
							OnDirectInputResult(result, AudioOutputSource.this);
						}
					};
					
					// Any code other than SUCCEEDED leaves the listener assigned but makes Open
					// return false.
					if(output.Open(fmt) == Device_Errors.SUCCEEDED)
						return true;
				}
			}
		} catch(Exception e) {LogException(e);}
		
		return false;
	}

	public final boolean Process(Resultant res,Connector conn) {
		try {
			AudioOutputDescription desc = (AudioOutputDescription)SourceDescription;
			
			if(desc!=null && !Pins.isEmpty()) {
				AudioOutputDevice output = (AudioOutputDevice)Pins.get(0).Primitive;
				
				if(output!=null && output.Present(res.Sample,res.Timestamp) == Device_Errors.SUCCEEDED)
					return true;
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public final boolean Stop() {
		try {
			if(!Pins.isEmpty()) {
				AudioOutputDevice output = (AudioOutputDevice)Pins.get(0).Primitive;
				if(output!=null && output.Close()== Device_Errors.SUCCEEDED) return true;
			}
		} catch(Exception e) {LogException(e);}
		return false;
	}

	public final ArrayList<Source> ListSources() {
		ArrayList<Source> topSources = null;
		Source output = null;
		
		try {
			topSources = new ArrayList<Source>();
			
			// Discovery result: one new device at index 0, described with this source's sample
			// rate, width and channels but typed as Stream, and wired through a single Raw_Audio
			// pin. Any exception discards the list, and null is returned instead.
			AudioOutputDevice device = new AudioOutputDevice(0,"MainAudioOutput");
            AudioOutputDescription descr = (AudioOutputDescription)this.SourceDescription;
            AudioOutputDescription fmt = new AudioOutputDescription(device.DeviceName, SourceType.Stream,descr.SampleRate,descr.SampleWidth,descr.Channels);
			
			output = new AudioOutputSource(fmt);
			output.Pins.add(
				new Pin(PinType.Raw_Audio,"Audio_1",output,device)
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
