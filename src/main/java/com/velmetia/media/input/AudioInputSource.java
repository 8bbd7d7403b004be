/*
 * Captures audio from a device primitive and publishes each buffer as an AUDIO Resultant.
 * ListSources enumerates devices and returns one source per device, whose first pin holds that
 * AudioInputDevice. Open installs a capture callback on that device and opens it with the
 * description's format, and Stop closes it. The source has no inputs, so Process and Seek only
 * return false.
 */
package com.velmetia.media.input;

import com.velmetia.media.Connector;
import com.velmetia.media.MediaType;
import com.velmetia.media.Pin;
import com.velmetia.media.PinType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;
import com.velmetia.media.SourceType;
import com.velmetia.primitives.devices.AudioInputDevice;
import com.velmetia.primitives.devices.AudioMediaFormat;
import com.velmetia.primitives.devices.Device;
import com.velmetia.primitives.devices.DeviceListener;
import com.velmetia.primitives.devices.Device_Errors;

import java.util.ArrayList;

public class AudioInputSource extends Source
{
    public AudioInputSource(AudioInputDescription description)
    {
        super(description);
    }

    public final boolean Open()
    {
        boolean result = false;
        try
        {

            // A description of another type throws ClassCastException, which is caught and logged,
            // and Open returns false.
            final AudioInputDescription desc = (AudioInputDescription) SourceDescription;
            if(desc != null && !Pins.isEmpty())
            {
                AudioInputDevice device = (AudioInputDevice)Pins.get(0).Primitive;
                if(device != null)
                {
                    AudioMediaFormat format = new AudioMediaFormat(desc.SampleWidth, desc.Channels, desc.SampleRate);

                    // The callback is attached before the device is opened, so it is already in
                    // place for the first captured buffer.
                    device.Listener = new DeviceListener() {
                        @Override
						public void SampleCaptured(Device device, byte[] buffer, long timeStamp) {
							// The device timestamp is ignored; the result is stamped with
							// wall-clock milliseconds at delivery, and the first pin is given as
							// its origin.
							Resultant result = new Resultant(MediaType.AUDIO, Pins.get(0), desc, System.currentTimeMillis(),
                                    buffer);

                            // Passes the result to every listener and the sync slave, on whichever
                            // thread calls SampleCaptured.
                            OnDirectInputResult(result, AudioInputSource.this);
						}};

                    // Open returns true only when the device answers SUCCEEDED; any other code
                    // leaves the callback attached but returns false.
                    if (device.Open(format) == Device_Errors.SUCCEEDED)
                    {
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Source.LogException(e);
        }
        return result;
    }

    public final boolean Stop()
    {
        boolean result = false;
        try
        {
            if(!Pins.isEmpty())
            {
                AudioInputDevice device = (AudioInputDevice)Pins.get(0).Primitive;
                if(device != null)
                {
                    // Returns true only if the device closes with SUCCEEDED; with no pin or no
                    // device it returns false.
                    if(device.Close() == Device_Errors.SUCCEEDED)
                    {
                        result = true;
                    }
                }
            }

        }
        catch(Exception ex)
        {
            Source.LogException(ex);
        }
        return result;
    }

    public final ArrayList<Source> ListSources()
    {
        ArrayList<Source> result = new ArrayList<>();
        try
        {
            // A probe device with index 0 and an empty name, used only to call GetDevices.
            AudioInputDevice device = new AudioInputDevice(0, "");
            ArrayList<Device> devicesList = new ArrayList<>();

            if(device.GetDevices(devicesList) == Device_Errors.SUCCEEDED)
            {
                for(Device d : devicesList)
                {
                    AudioInputDevice ad = (AudioInputDevice)d;
                    // Each listed source copies the current description's rate, width and
                    // channels, takes the device's name, and is typed Stream.
                    AudioInputDescription editedDescription = new AudioInputDescription(
                            ad.DeviceName,
                            SourceType.Stream,
                            ((AudioInputDescription)SourceDescription).SampleRate,
                    ((AudioInputDescription)SourceDescription).SampleWidth,
                    ((AudioInputDescription)SourceDescription).Channels);

                    AudioInputSource source = new AudioInputSource(editedDescription);
                    // Every audio pin is named "Audio_1", whatever the device.
                    Pin pin = new Pin(PinType.Raw_Audio, "Audio_1", source, ad);
                    source.Pins.add(pin);
                    result.add(source);
                }
            }
        }
        catch(Exception ex)
        {
            Source.LogException(ex);
            // On an exception the caller gets null, whereas a GetDevices failure yields an empty
            // list.
            result = null;
        }
        return result;
    }

    public final boolean Process(Resultant result, Connector connector)
    {
        /* Ideally we should never reach here as raw input source should never have any inputs (or pins for that matter) */
        return false;
    }

    public final boolean Seek(double location){
        return false;
    }

    @Override
    public boolean SyncUpdate(long timeStamp)
    {
		// Ignores the timestamp and reports success.
		return true;
	}

}
