package media.mti.com.connexus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;

import com.velmetia.primitives.Primitives;
import com.velmetia.primitives.codecs.CodecData;
import com.velmetia.primitives.codecs.CodecResult;
import com.velmetia.primitives.codecs.Codec_Errors;
import com.velmetia.primitives.codecs.G7231AudioDecoder;
import com.velmetia.primitives.codecs.G7231AudioEncoder;
import com.velmetia.primitives.codecs.H263VideoDecoder;
import com.velmetia.primitives.codecs.H263VideoEncoder;
import com.velmetia.primitives.devices.AudioInputDevice;
import com.velmetia.primitives.devices.AudioMediaFormat;
import com.velmetia.primitives.devices.AudioOutputDevice;
import com.velmetia.primitives.devices.Device;
import com.velmetia.primitives.devices.DeviceListener;
import com.velmetia.primitives.devices.VideoInputDevice;
import com.velmetia.primitives.devices.VideoMediaFormat;
import com.velmetia.primitives.devices.VideoPixelFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DiagnosticActivity extends Activity {
    // The current video input
    private VideoInputDevice CurrentVideoInput = null;
    // The current video decoder
    private H263VideoDecoder CurrentVideoDecoder = null;
    // The current video encoder
    private H263VideoEncoder CurrentVideoEncoder = null;
    // The current audio encoder
    private G7231AudioEncoder CurrentAudioEncoder = null;
    // The current audio decoder
    private G7231AudioDecoder CurrentAudioDecoder = null;
    // The audio recording device
    private AudioInputDevice CurrentAudioInput = null;
    // The audio playback device
    private AudioOutputDevice CurrentAudioOutput = null;
    // The wake lock
    PowerManager.WakeLock wl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Make sure we initialize the primitives before anything else is done
        super.onCreate(savedInstanceState);
        // Must run before any codec or device below is created.
        Primitives.InitializePrimitives();
        setContentView(R.layout.activity_diagnostic);

        // Keeps the display on while the loopback preview runs, with no wake lock needed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Load the video transmitter and the video and audio decoders
        LoadVideoInput();
        LoadAudio();
    }


    /* Used to load the preview/4:3 video producer*/
    private void LoadVideoInput()
    {
        // Get the preview window
        SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.preview_texture);
        // Create a video input device
        VideoInputDevice vid = new VideoInputDevice(0, "", surfaceView);

        // Find the cameras on the device
        ArrayList<Device> vidInputs = new ArrayList<Device>();
        vid.GetDevices(vidInputs);

        if (CurrentVideoInput != null)
            CurrentVideoInput.Close();

        // Use the camera at index 1, or the only one on a device that has one
        CurrentVideoInput = (VideoInputDevice)vidInputs.get(vidInputs.size() > 1 ? 1 : 0);

        // Load the video format for the input device (YUV)
        VideoMediaFormat vidInputFormat = new VideoMediaFormat(10, 320, 240, VideoPixelFormat.NV21);

        // Wire up for when a video capture occurs
        CurrentVideoInput.Listener = new DeviceListener() {
             Bitmap bitmap = null;
            @Override
            public void SampleCaptured(Device aSender, byte[] aData, long aTime) {
                // Got a video frame, lets encode it and send it to the decoder for display
                try {
                    // First, encode a video frame, if the encoder and decoder have not been set up yet return
                    if (CurrentVideoEncoder == null || CurrentVideoDecoder == null)
                        return;

                    // Create a new codec result to hold the encoding data
                    CodecResult encodeTemp = new CodecResult();

                    // Encode the video frame now
                    if (CurrentVideoEncoder.Encode(aData, encodeTemp, aTime) != Codec_Errors.CODEC_SUCCEEDED)
                        return;

                    // Encode successful, decode 1 video frame
                    if (CurrentVideoDecoder.Decode(encodeTemp.Result, encodeTemp, aTime) != Codec_Errors.CODEC_SUCCEEDED)
                        return;

                    // We have a full frame, create a bitmap and display it
                    VideoMediaFormat decodedFormat = (VideoMediaFormat)CurrentVideoDecoder.CurrentFormat;

                    // A new RGB_565 bitmap is made for every frame. copyPixelsFromBuffer needs at
                    // least width * height * 2 bytes, for example 320 * 240 * 2 = 153,600, and
                    // otherwise throws into the catch below.
                    bitmap = Bitmap.createBitmap(decodedFormat.Width, decodedFormat.Height, Bitmap.Config.RGB_565);

                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(encodeTemp.Result));

                    // Set the bitmap to the image view
                    ((ImageView)findViewById(R.id.capture_view)).setImageBitmap(bitmap);
                }
                catch (Exception e)
                {
                    // There was an error. Report it if in debug mode
                    CXClient.ReportException(e, Supervisor.CurrentContext);
                }
            }
        };

        // Create the video codec data
        CodecData codecData = new CodecData(230000, 60, true, 160, 75);
        // Initialize a coded connexus video format (QVGA)
        VideoMediaFormat codedFormat = new VideoMediaFormat(10, 320, 240, VideoPixelFormat.RGB565);

        // Wire up the video decoder first
        if (CurrentVideoDecoder != null)
            CurrentVideoDecoder.Close();
        // Both codecs are closed and reopened with the same codecData on every resume, so the
        // previous session's instances are not reused.
        if (CurrentVideoEncoder != null)
            CurrentVideoEncoder.Close();

        CurrentVideoDecoder = new H263VideoDecoder();
        CurrentVideoDecoder.Open(codedFormat, codecData);

        // Wire up the video encoder next
        CurrentVideoEncoder = new H263VideoEncoder();
        CurrentVideoEncoder.Open(vidInputFormat, codecData);

        // Turn on the video producer now
        CurrentVideoInput.Open(vidInputFormat);
    }

    /* This method is used to stop the video device on pause, stop or finish*/
    private void UnloadVideoInput()
    {
        // Close the currrent vide input device if opened
        if (CurrentVideoInput != null)
        {
            CurrentVideoInput.Close();
            CurrentVideoInput = null;
        }

        // Close the video encoder/decoder; LoadVideoInput makes new ones on resume
        if (CurrentVideoEncoder != null)
        {
            CurrentVideoEncoder.Close();
            CurrentVideoEncoder = null;
        }

        if (CurrentVideoDecoder != null)
        {
            CurrentVideoDecoder.Close();
            CurrentVideoDecoder = null;
        }
    }


    private void LoadAudio()
    {
        // Make sure the current audio input is closed first
        if (CurrentAudioInput != null)
            CurrentAudioInput.Close();

        // Set up "Android" specific audio
        CurrentAudioInput = new AudioInputDevice(0, "");
        CurrentAudioOutput = new AudioOutputDevice(0, "");

        // Wire up raw audio capture
        CurrentAudioInput.Listener = new DeviceListener() {
            @Override
            public void SampleCaptured(Device aSender, byte[] aData, long aTime) {
                // RAW PCM Audio was Captured. Encode, Decode then Playback.

                if (CurrentAudioOutput == null || CurrentAudioDecoder == null || CurrentAudioEncoder == null)
                    return;

                // Create a new codec result to hold the encoding data
                CodecResult encodeTemp = new CodecResult();

                // ENCODE first
                if (CurrentAudioEncoder.Encode(aData, encodeTemp, aTime) != Codec_Errors.CODEC_SUCCEEDED)
                    return;

                // DECODE now
                if (CurrentAudioDecoder.Decode(encodeTemp.Result, encodeTemp, aTime) != Codec_Errors.CODEC_SUCCEEDED)
                    return;

                // PLAYBACK now
                CurrentAudioOutput.Present(encodeTemp.Result, aTime);
            }
        };
        // Device audio: PCM 16 bit, 8000hz, 1 channel
        AudioMediaFormat audioInputFormat = new AudioMediaFormat(16, 1, 8000);
        // Coded audio: G7231 @6300 bps
        CodecData codecData = new CodecData(6300, 0, false, 0, 0);

        // Codecs are created and opened before the devices, so the first captured sample finds
        // them ready.
        CurrentAudioDecoder = new G7231AudioDecoder();
        CurrentAudioEncoder = new G7231AudioEncoder();
        // Wire up audio encoder/decoder prior to starting the playback/capture device
        CurrentAudioEncoder.Open(audioInputFormat, codecData);
        CurrentAudioDecoder.Open(audioInputFormat, codecData);
        // Open audio playback/capture
        CurrentAudioOutput.Open(audioInputFormat);

        // Capture opens last, after playback, so every encoded and decoded sample has an open
        // output to play into.
        CurrentAudioInput.Open(audioInputFormat);
    }

    /* This method is used to stop the audio device on pause, stop or finish*/
    private void UnloadAudio()
    {
        // Close the audio capture and playback
        if (CurrentAudioInput != null)
        {
            // Capture is closed first so no new samples arrive while the codecs and output are
            // being closed.
            CurrentAudioInput.Close();
            CurrentAudioInput = null;
        }

        // Close the encoder/decoder
        if (CurrentAudioEncoder != null)
        {
            CurrentAudioEncoder.Close();
            CurrentAudioEncoder = null;
        }
        if (CurrentAudioDecoder != null)
        {
            CurrentAudioDecoder.Close();
            CurrentAudioDecoder = null;
        }

        // Close the audio output device
        if (CurrentAudioOutput != null)
        {
            CurrentAudioOutput.Close();
            CurrentAudioOutput = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // User navigated to a different activity, stop the devices
        UnloadVideoInput();
        UnloadAudio();
        // onPause and onStop both unload. The second call does nothing because each field was
        // already nulled.
        if (wl != null)
            wl.release();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // User navigated to a different activity, stop the devices
        UnloadVideoInput();
        UnloadAudio();
        if (wl != null)
            wl.release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_diagnostic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This method is used to capture when user presses the back button, so we know to exit
     * @param Code The code entered
     * @param Event The full event
     * @return True to stop further processing, otherwise false
     */
    @Override
    public boolean onKeyDown( int Code, KeyEvent Event ) {
        switch ( Code ) {
            case KeyEvent.KEYCODE_BACK:
                // They tapped the back button, close the activity and release the devices
                this.finish();
                // finish() only schedules the teardown, so the devices are released here at once.
                // The later onPause and onStop then find null fields.
                UnloadAudio();
                UnloadVideoInput();
                return true;
        }
        return super.onKeyDown( Code, Event );
    }
}
