/*
 * Captures video frames from a device primitive and publishes them as VIDEO Resultants, thinned to
 * the description's frame rate. ListSources builds one source per device found, each with a pin
 * holding its VideoInputDevice. Open installs a rate-limiting capture callback and opens the
 * device with a format built from the description, and Stop closes it. Process and Seek always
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
import com.velmetia.primitives.devices.Device;
import com.velmetia.primitives.devices.DeviceListener;
import com.velmetia.primitives.devices.Device_Errors;
import com.velmetia.primitives.devices.VideoInputDevice;
import com.velmetia.primitives.devices.VideoMediaFormat;

import java.util.ArrayList;

public class VideoInputSource extends Source
{

    public VideoInputSource(VideoInputDescription description)
    {
        super(description);
    }

    public final boolean Open()
    {
        boolean result = false;
        try
        {

            // A description of another type throws ClassCastException, which is caught below, and
            // Open returns false.
            final VideoInputDescription desc = (VideoInputDescription) SourceDescription;
            if(desc != null && !Pins.isEmpty())
            {
                VideoInputDevice device = (VideoInputDevice)Pins.get(0).Primitive;
                if(device != null)
                {
                    VideoMediaFormat format = new VideoMediaFormat(desc.FrameRate, desc.Width,
                            desc.Height, desc.PixelFormat);

                    // A new callback is built on each Open, so the drop timer restarts from zero
                    // every time.
                    device.Listener = new DeviceListener() {
			// Device timestamp of the last frame let through; the gap is measured from it, not
			// from dropped frames.
			private long lastStamp=0;
                        // The gap is 1000 / FrameRate in integer division. At 30 it is 33, so
                        // after a frame stamped 100, frames up to 132 are dropped and one stamped
                        // 133 passes. FrameRate 0 throws ArithmeticException inside this callback.
                        // Rates above 1000 give a gap of 0, so every frame passes.
                        @Override
						public void SampleCaptured(Device device, byte[] buffer, long timeStamp) {
                            /*Drop frames that arrive faster than the specified frame rate */
                            if(timeStamp - lastStamp >= 1000 / desc.FrameRate)
                            {
                                lastStamp = timeStamp;
                                // The forwarded result carries wall-clock time, not the device
                                // stamp used for dropping frames.
                                Resultant result = new Resultant(MediaType.VIDEO, Pins.get(0), desc, System.currentTimeMillis(),
                                        buffer);

                                OnDirectInputResult(result, VideoInputSource.this);
                            }
						}};

                    // Returns true only on SUCCEEDED; otherwise the callback stays attached and
                    // false is returned.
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
                VideoInputDevice device = (VideoInputDevice)Pins.get(0).Primitive;
                if(device != null)
                {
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
            // A probe device at index 0 with an empty name and the preview surface, used only to
            // list devices.
            VideoInputDevice device = new VideoInputDevice(0, "",
                    ((VideoInputDescription)SourceDescription).PreviewSurface);
            ArrayList<Device> devicesList = new ArrayList<>();

            if(device.GetDevices(devicesList) == Device_Errors.SUCCEEDED)
            {
                for(Device d : devicesList)
                {
                    VideoInputDevice vd = (VideoInputDevice)d;

                    // Each listed source keeps the current description's size, format, rate and
                    // preview surface, takes the device's name, and is typed Stream.
                    VideoInputDescription editedDescription = new VideoInputDescription(
                            vd.DeviceName,
                            SourceType.Stream,
                    ((VideoInputDescription)SourceDescription).Width,
                    ((VideoInputDescription)SourceDescription).Height,
                    ((VideoInputDescription)SourceDescription).PixelFormat,
                    ((VideoInputDescription)SourceDescription).FrameRate,
                    ((VideoInputDescription)SourceDescription).PreviewSurface);

                    VideoInputSource source = new  VideoInputSource(editedDescription);
                    // Unlike the audio pins, each video pin is named after its device.
                    Pin pin = new Pin(PinType.Raw_Video, vd.DeviceName, source, vd);
                    source.Pins.add(pin);
                    result.add(source);
                }
            }
        }
        catch(Exception ex)
        {
            Source.LogException(ex);
            // On an exception the caller receives null; a GetDevices failure gives an empty list
            // instead.
            result = null;
        }
        return result;
    }

    public final boolean Process(Resultant result, Connector connector)
    {
        /* Ideally we should never reach here as raw input source should never have any inputs (or pins for that matter) */
        return false;
    }

    public final boolean Seek(double location)
    {
        return false;
    }
    @Override
    public boolean SyncUpdate(long timeStamp)
    {
        // Ignores the timestamp and reports success.
        return true;
    }
}
