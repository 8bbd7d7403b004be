/*
 * Drives DiagnosticActivity under Robolectric with shadow cameras, a preset microphone signal and
 * a listener that collects every byte written to shadow audio tracks. The first test pushes one
 * preview frame through the opened camera and checks the bitmap shown, waits for looped-back audio
 * and checks its main frequency, uses the options menu, then presses back and checks that the
 * camera is released and playback stops. The second test checks which camera is opened when only
 * one exists.
 */
package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;
import com.velmetia.primitives.Signals;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticTest {

    /**
     * Collects every audio byte the shadow tracks write; all reads and writes lock on this stream
     * so the listener's writes and the test's reads never interleave.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) { played.write(data, 0, data.length); }
    };

    @After
    public void tearDown() {
        // Detaching the listener and clearing the source keeps this test's audio out of the next
        // test.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    int playedBytes() {
        synchronized (played) { return played.size(); }
    }

    @Test
    public void loopsCameraAndMicrophoneThroughTheCodecs() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        Signals.microphoneTone();
        ShadowAudioTrack.addAudioDataListener(speaker);

        DiagnosticActivity diagnostics = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        // With cameras 0 and 1 registered, id 1 must be the one opened; the single-camera test
        // below expects id 0 instead.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Field input = DiagnosticActivity.class.getDeclaredField("CurrentVideoInput");
        input.setAccessible(true);
        // The camera is held in a private field, so reflection reaches it to drive its preview
        // callback directly.
        Camera camera = Signals.cameraOf(input.get(diagnostics));
        shadowOf(camera).invokePreviewCallback(Signals.redBlueFrame(320, 240));
        Bitmap shown = ((BitmapDrawable) ((ImageView) diagnostics.findViewById(R.id.capture_view)).getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        assertEquals(Bitmap.Config.RGB_565, shown.getConfig());
        // getPixel returns ARGB, so (p >> 16) & 0xff is red and p & 0xff is blue: the left half
        // must read red above 200 with blue below 60, and the right half the reverse.
        int left = shown.getPixel(80, 120), right = shown.getPixel(240, 120);
        assertTrue(((left >> 16) & 0xff) > 200 && (left & 0xff) < 60);
        assertTrue((right & 0xff) > 200 && ((right >> 16) & 0xff) < 60);

        // Audio arrives asynchronously, so the test polls until at least 9600 bytes are collected;
        // the frequency check then allows 1000 plus or minus 50.
        Stand.waitFor("the loopback sound", () -> playedBytes() >= 9600);
        synchronized (played) { assertEquals(1000, Signals.mainFrequency(played.toByteArray()), 50); }

        Menu menu = new PopupMenu(diagnostics, diagnostics.findViewById(R.id.capture_view)).getMenu();
        assertTrue(diagnostics.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));
        assertTrue(diagnostics.onOptionsItemSelected(menu.findItem(R.id.action_settings)));

        // Back must finish the activity and release the camera; the byte count taken afterwards
        // must not grow over the next 300 ms, showing playback has stopped.
        assertTrue(diagnostics.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(diagnostics.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        int after = playedBytes();
        Thread.sleep(300);
        assertEquals(after, playedBytes());
    }

    @Test
    public void theOnlyCameraIsUsedWithoutASecond() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Signals.microphoneTone();
        Robolectric.buildActivity(DiagnosticActivity.class).setup().pause().stop().destroy();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }
}
