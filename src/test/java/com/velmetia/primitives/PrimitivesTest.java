/*
 * Tests the media primitives under Robolectric. It runs codec round trips through the transcoder
 * wrappers, checks the error codes the raw codec classes return for bad input, and drives the
 * capture, display and playback devices against Robolectric's camera, view and audio-track
 * shadows. In each round trip the encoder's event listener calls the decoder's Process, and the
 * assertions that follow expect both listeners to have run by the time the encoder's Process
 * returns. Signals supplies the test tone and frames and measures pitch and pixel colours.
 */
package com.velmetia.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import com.velmetia.media.MediaType;
import com.velmetia.media.Resultant;
import com.velmetia.media.SourceType;
import com.velmetia.media.transcoders.G7231AudioDecoder;
import com.velmetia.media.transcoders.G7231AudioEncoder;
import com.velmetia.media.transcoders.G7231Description;
import com.velmetia.media.transcoders.H263PDescription;
import com.velmetia.media.transcoders.H263PVideoDecoder;
import com.velmetia.media.transcoders.H263PVideoEncoder;
import com.velmetia.primitives.codecs.CodecData;
import com.velmetia.primitives.codecs.CodecResult;
import com.velmetia.primitives.codecs.Codec_Errors;
import com.velmetia.primitives.codecs.H263VideoDecoder;
import com.velmetia.primitives.codecs.H263VideoEncoder;
import com.velmetia.primitives.devices.AudioMediaFormat;
import com.velmetia.primitives.devices.AudioOutputDevice;
import com.velmetia.primitives.devices.Device;
import com.velmetia.primitives.devices.Device_Errors;
import com.velmetia.primitives.devices.VideoInputDevice;
import com.velmetia.primitives.devices.VideoMediaFormat;
import com.velmetia.primitives.devices.VideoOutputDevice;
import com.velmetia.primitives.devices.VideoPixelFormat;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

/**
 * The Robolectric runner supplies the android classes and the shadows used below.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimitivesTest {

    @Before
    public void load() {
        // Runs before every test, so every codec and device below is created after initialisation.
        Primitives.InitializePrimitives();
    }

    @Test
    public void g7231RoundTripKeepsLengthAndPitch() {
        G7231Description desc = new G7231Description("codec", SourceType.Stream, G7231Description.HIGH_BITRATE);
        G7231AudioEncoder encoder = new G7231AudioEncoder(desc);
        G7231AudioDecoder decoder = new G7231AudioDecoder(desc);
        assertTrue(encoder.Open());
        assertTrue(decoder.Open());
        ByteArrayOutputStream coded = new ByteArrayOutputStream();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Records each coded frame and passes it straight on to the decoder.
        encoder.AddEventListener((r, src) -> { coded.write(r.Sample, 0, r.Sample.length); decoder.Process(r, null); });
        decoder.AddEventListener((r, src) -> pcm.write(r.Sample, 0, r.Sample.length));

        // 4800 samples at 8 kHz: 9600 bytes, or 0.6 s of a 1 kHz tone.
        byte[] tone = Signals.tone(1000, 4800);
        // Fed in pieces that do not fill a frame: the encoder keeps the rest for the next call.
        for (int at = 0; at < tone.length; at += 600)
            encoder.Process(new Resultant(MediaType.AUDIO, null, desc, at, java.util.Arrays.copyOfRange(tone, at, at + 600)), null);

        // 20 coded frames of 24 bytes each, so the 4800 samples are split into frames of 240
        // samples, with nothing left over.
        assertEquals(20 * 24, coded.size());
        // Decoding gives back exactly as many PCM bytes as were fed in: 9600.
        assertEquals(tone.length, pcm.size());
        // The loudest frequency found in the decoded PCM must be within 50 Hz of 1000 Hz.
        assertEquals(1000, Signals.mainFrequency(pcm.toByteArray()), 50);
        // Because && short-circuits, decoder.Stop runs only if encoder.Stop returns true.
        assertTrue(encoder.Stop() && decoder.Stop());
    }

    @Test
    public void h263RoundTripKeepsSizeAndColours() {
        // Both descriptions are 320x240 with identical settings, except that the encoder takes
        // NV21 and the decoder emits RGB565.
        H263PDescription encDesc = new H263PDescription("codec", SourceType.Stream, 320, 240, VideoPixelFormat.NV21, 10, 256000, 160);
        H263PDescription decDesc = new H263PDescription("codec", SourceType.Stream, 320, 240, VideoPixelFormat.RGB565, 10, 256000, 160);
        H263PVideoEncoder encoder = new H263PVideoEncoder(encDesc);
        H263PVideoDecoder decoder = new H263PVideoDecoder(decDesc);
        assertTrue(encoder.Open());
        assertTrue(decoder.Open());
        AtomicReference<byte[]> packet = new AtomicReference<>();
        AtomicReference<byte[]> frame = new AtomicReference<>();
        encoder.AddEventListener((r, src) -> { packet.set(r.Sample); decoder.Process(r, null); });
        decoder.AddEventListener((r, src) -> frame.set(r.Sample));

        encoder.Process(new Resultant(MediaType.VIDEO, null, encDesc, 1, Signals.redBlueFrame(320, 240)), null);

        // The packet must be non-empty and smaller than 76800 bytes, one luma plane, while the
        // NV21 input is 115200 bytes.
        assertTrue(packet.get().length > 0 && packet.get().length < 320 * 240);
        // RGB565 uses two bytes a pixel: 320 * 240 * 2 = 153600 bytes.
        assertEquals(320 * 240 * 2, frame.get().length);
        // Samples the middle row at x = 80, inside the red half, and at x = 240, inside the blue
        // half.
        int[] left = Signals.rgb565(frame.get(), 320, 80, 120);
        int[] right = Signals.rgb565(frame.get(), 320, 240, 120);
        // Each channel is scaled to 0..255: the left pixel must be mostly red and the right mostly
        // blue.
        assertTrue(left[0] > 200 && left[2] < 60);
        assertTrue(right[2] > 200 && right[0] < 60);
        encoder.Stop();
        decoder.Stop();
    }

    @Test
    public void invalidCodecInputGivesFailureCodes() {
        CodecData data = new CodecData(256000, 60, true, 160, 75);
        H263VideoEncoder encoder = new H263VideoEncoder();
        H263VideoDecoder decoder = new H263VideoDecoder();
        CodecResult result = new CodecResult();
        // Encode before Open returns NOT_OPEN rather than failing on the input.
        assertEquals(Codec_Errors.CODEC_NOT_OPEN, encoder.Encode(new byte[10], result, 0));
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, encoder.Open(null, data));
        // The encoder rejects a null format and RGB565 input, and opens only with NV21.
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, encoder.Open(new VideoMediaFormat(10, 320, 240, VideoPixelFormat.RGB565), data));
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, encoder.Open(new VideoMediaFormat(10, 320, 240, VideoPixelFormat.NV21), data));
        // 100 bytes is not a whole 320x240 NV21 frame, which is 115200 bytes.
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, encoder.Encode(new byte[100], result, 0));
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, decoder.Open(new VideoMediaFormat(10, 320, 240, VideoPixelFormat.RGB565), data));
        // The decoder answers Encode with NOT_SUPPORTED even for a correctly sized NV21 frame.
        assertEquals(Codec_Errors.CODEC_NOT_SUPPORTED, decoder.Encode(new byte[320 * 240 * 3 / 2], result, 0));
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, decoder.Decode(new byte[0], result, 0));
        // Arbitrary bytes fail with some error code; which one is not fixed.
        assertTrue(decoder.Decode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, result, 0) != Codec_Errors.CODEC_SUCCEEDED);
        // Every call made so far has failed, so nothing has been written to result.Result.
        assertEquals(null, result.Result);

        com.velmetia.primitives.codecs.G7231AudioDecoder g7231 = new com.velmetia.primitives.codecs.G7231AudioDecoder();
        // The G.723.1 decoder rejects a 16000 Hz format and accepts 8000 Hz with the same codec
        // data.
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, g7231.Open(new AudioMediaFormat(16, 1, 16000), new CodecData(6300, 0, false, 0, 0)));
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, g7231.Open(new AudioMediaFormat(16, 1, 8000), new CodecData(6300, 0, false, 0, 0)));
        // A 23-byte packet is rejected as invalid input.
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, g7231.Decode(new byte[23], result, 0));
        com.velmetia.primitives.codecs.VC1VideoDecoder vc1 = new com.velmetia.primitives.codecs.VC1VideoDecoder();
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, vc1.Open(new VideoMediaFormat(10, 320, 240, VideoPixelFormat.RGB565), data));
        // The VC-1 decoder also answers Encode with NOT_SUPPORTED.
        assertEquals(Codec_Errors.CODEC_NOT_SUPPORTED, vc1.Encode(new byte[16], result, 0));
        assertEquals(Codec_Errors.CODEC_INVALID_INPUT, vc1.Decode(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, result, 0));
        // After that bad first packet, an advanced-profile sequence header (320x240) and entry point still open it:
        // junk is then concealed into a grey frame (out after one packet of delay).
        vc1.Decode(new byte[] {0, 0, 1, 0x0F, (byte) 0xC2, 0, 0x09, (byte) 0xF0, 0x77, 0x08, (byte) 0x80,
                0, 0, 1, 0x0E, 0x40, 0, (byte) 0x80}, result, 0);
        byte[] junk = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
        // The first junk packet yields no frame yet, and the second call returns SUCCEEDED with
        // one.
        vc1.Decode(junk, result, 0);
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, vc1.Decode(junk, result, 0));
        // Each of r, g and b at the frame's centre (160, 120) must be within 20 of 130.
        for (int c : Signals.rgb565(result.Result, 320, 160, 120)) assertEquals(130, c, 20);
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, vc1.Close());
        assertEquals(Codec_Errors.CODEC_SUCCEEDED, encoder.Close());
        // A second Close returns NOT_OPEN.
        assertEquals(Codec_Errors.CODEC_NOT_OPEN, encoder.Close());
        decoder.Close();
        g7231.Close();
    }

    @Test
    public void devicesCaptureShowAndPlay() throws Exception {
        // Registers two cameras with the shadow, so enumeration finds two.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ArrayList<Device> cameras = new ArrayList<>();
        // GetDevices fills the list from an instance that is used only for enumeration.
        assertEquals(Device_Errors.SUCCEEDED, new VideoInputDevice(0, "", null).GetDevices(cameras));
        assertEquals(2, cameras.size());
        VideoInputDevice camera = (VideoInputDevice) cameras.get(1);
        AtomicReference<byte[]> captured = new AtomicReference<>();
        camera.Listener = (dev, sample, ts) -> captured.set(sample);
        assertEquals(Device_Errors.SUCCEEDED, camera.Open(new VideoMediaFormat(10, 320, 240, VideoPixelFormat.NV21)));
        // Confirms that the second device in the list opened camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        byte[] frame = Signals.redBlueFrame(320, 240);
        // cameraOf reads the device's private camera field by reflection, and the shadow delivers
        // the frame as a preview; the listener must get exactly the same bytes.
        shadowOf(Signals.cameraOf(camera)).invokePreviewCallback(frame);
        assertArrayEquals(frame, captured.get());
        // The Camera is kept before Close so its release can be checked afterwards.
        Camera opened = Signals.cameraOf(camera);
        assertEquals(Device_Errors.SUCCEEDED, camera.Close());
        assertTrue(shadowOf(opened).isReleased());

        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        VideoOutputDevice display = new VideoOutputDevice(0, "", view);
        // Present before Open returns NOT_OPEN.
        assertEquals(Device_Errors.NOT_OPEN, display.Present(new byte[8], 0));
        display.Open(new VideoMediaFormat(10, 4, 2, VideoPixelFormat.RGB565));
        // A 4x2 RGB565 frame needs 4 * 2 * 2 = 16 bytes, so 8 bytes is INVALID_PARAM.
        assertEquals(Device_Errors.INVALID_PARAM, display.Present(new byte[8], 0));
        byte[] rgb = new byte[16];
        rgb[0] = 0x1f; // blue at (0, 0)
        assertEquals(Device_Errors.SUCCEEDED, display.Present(rgb, 0));
        // Runs the tasks queued on the main looper; the view's bitmap is checked only after this.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        // Pixel value 0x001F sets only the five blue bits, so the shown pixel is opaque pure blue,
        // 0xFF0000FF.
        assertEquals(0xFF0000FF, shown.getPixel(0, 0));

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack while the listener is registered.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            AudioOutputDevice speaker = new AudioOutputDevice(0, "");
            AtomicReference<byte[]> presented = new AtomicReference<>();
            speaker.Listener = (dev, sample, ts) -> presented.set(sample);
            assertEquals(Device_Errors.SUCCEEDED, speaker.Open(new AudioMediaFormat(16, 1, 8000)));
            byte[] pcm = Signals.tone(1000, 480);
            // 480 samples make 960 bytes, and the audio track must receive them unchanged.
            assertEquals(Device_Errors.SUCCEEDED, speaker.Present(pcm, 5));
            assertArrayEquals(pcm, played.toByteArray());
            assertNotNull(presented.get());
            speaker.Close();
        } finally {
            // Removed in finally so the listener cannot collect audio in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
