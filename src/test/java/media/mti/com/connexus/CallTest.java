package media.mti.com.connexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import com.velmetia.connexus.services.CXService;
import com.velmetia.media.transcoders.NetMediaDescription;
import com.velmetia.primitives.Signals;
import connexus.stubs.ServiceStub;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    ServiceStub stub;
    Application app;
    ActivityController<StreamerActivity> streamer;
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Writes lock played because the test reads its size while audio tracks write to it; every
     * read of played locks it too.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) { played.write(data, 0, data.length); }
    };

    @Before
    public void setUp() throws Exception {
        stub = Stand.start();
        app = RuntimeEnvironment.getApplication();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Signals.microphoneTone();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        // streamer is null in tests that never open the streamer.
        if (streamer != null) streamer.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Removes the tone source that microphoneTone installed.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Binds port 0 to learn a free port and releases it at once for the call to use.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** A call from the booth at 127.0.0.1, placed at the stand-in and rung through Supervisor; returns the ringer. */
    ActivityController<RingerDialog> ring(String pass) throws Exception {
        Stand.register("5125550042", pass);
        new CXService(stub.Address() + "/connexus/service/cxservice.php")
                .MakeCall("5125550042", "A1001", "127.0.0.1", "Smith, John", freePort(), freePort(), 20, "CCJ");
        Supervisor.LastSupervise = 0;
        new Supervisor().onReceive(app, new Intent(app, Supervisor.class));
        // peek leaves the started intent in place, and getNextStartedActivity below takes it to
        // build the ringer.
        Stand.waitFor("the ringer", () -> shadowOf(app).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(RingerDialog.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    String callId() {
        // Read as a string to match the keys the stub's Call lookup takes.
        return "" + Supervisor.CurrentCall.getData("call_id").getData();
    }

    /** Accepts with enough minutes and opens the streamer as CXClient.StartStreamer asks. */
    StreamerActivity acceptAndStream() throws Exception {
        RingerDialog ringer = ring("1000200030004000").get();
        String call = callId();
        ringer.OnAcceptClick(null);
        ringer.OnAcceptClick(null); // a second tap before the first is through changes nothing
        Stand.waitFor("the streamer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(StreamerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Starting call, please wait...", ShadowToast.getTextOfLatestToast());
        assertEquals("2", stub.Call(call).get("status"));
        assertEquals("Doe, Jane", stub.Call(call).get("visitor_name"));
        // The pass balance the stub holds once the call has been accepted.
        assertEquals(80, stub.Minutes("1000200030004000"), 0);
        CXClient client = Stand.client();
        assertEquals("127.0.0.1", client.CurrentHost);
        assertEquals(stub.Call(call).get("video_port"), "" + client.CurrentVideoPort);
        // 1200 seconds is the 20-minute limit passed to MakeCall.
        assertEquals(1200, client.CurrentSessionLength);
        // Kept in the field so tearDown pauses, stops and destroys it.
        streamer = Robolectric.buildActivity(StreamerActivity.class, intent).setup();
        return streamer.get();
    }

    @Test
    public void ringerShowsTheCallAndDeclineOrRefusalEndsIt() throws Exception {
        ActivityController<RingerDialog> first = ring("1000200030004000");
        RingerDialog ringer = first.get();
        assertEquals("From Smith, John", ((TextView) ringer.findViewById(R.id.RingerInmateName)).getText().toString());
        assertEquals("Maximum Cost: 20 minutes", ((TextView) ringer.findViewById(R.id.RingerMaxCharge)).getText().toString());
        assertTrue(((TextView) ringer.findViewById(R.id.RingerWeakSignalWarning)).getText().toString().startsWith("We show that you currently have a signal weaker than 4G"));
        // A pause before the answer leaves the call ringing.
        first.pause();
        // The call must stay open through 2.5 s while paused.
        Thread.sleep(2500);
        assertFalse(ringer.isFinishing());
        first.resume();
        String declined = callId();
        ringer.OnDeclineClick(null);
        // A status of "-1" in the stub marks the call as ended.
        Stand.waitFor("the declined call to end", () -> "-1".equals(stub.Call(declined).get("status")) && ringer.isFinishing());
        first.pause().stop().destroy();

        RingerDialog refused = ring("1000200030004000").get();
        String call = callId();
        // The balance drops to zero after ringing but before accept, so accepting is refused.
        stub.SetMinutes("1000200030004000", 0);
        refused.OnAcceptClick(null);
        Stand.waitForToast("Could not accept call for the following reason: Failed: not enough minutes on the ConnexPass.\n");
        Stand.waitFor("the refused call to end", () -> "-1".equals(stub.Call(call).get("status")));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void acceptedCallStreamsBothWaysThroughTheBooth() throws Exception {
        StreamerActivity s = acceptAndStream();
        String call = callId();
        Thread.sleep(500); // the media sources connect to the booth
        ImageView surface = s.findViewById(R.id.StreamerSurface);
        // Feeds up to 100 frames, stopping once the surface shows a bitmap.
        feed(s, 100, () -> shown(surface) != null);
        assertRedBlue(shown(surface), 320);

        // 9600 bytes is 4800 16-bit samples, 0.6 s at 8 kHz, enough for mainFrequency after it
        // skips 480 samples.
        Stand.waitFor("the voice back from the booth", () -> { synchronized (played) { return played.size() >= 9600; } });
        synchronized (played) { assertEquals(1000, Signals.mainFrequency(played.toByteArray()), 50); }

        // The booth asks for 160x120 at 64 kbit/s: the video is reloaded at that size.
        ((NetMediaDescription) stub.Booth(call)[0].SourceDescription).SetCodecValues(NetMediaDescription.CODEC_H263P,
                NetMediaDescription.RESOLUTION_160x120, NetMediaDescription.BITRATE_64);
        feed(s, 100, () -> ShadowToast.showedToast("Poor Connection, downgrading to 64kbps"));
        assertTrue(ShadowToast.showedToast("Poor Connection, downgrading to 64kbps"));
        // The camera is reopened at that size too: once frames in flight are through, its frames come back in their colours.
        feed(s, 100, () -> shown(surface).getWidth() == 160);
        // The condition is never true, so exactly ten more frames are fed.
        feed(s, 10, () -> false);
        assertRedBlue(shown(surface), 160);

        // The timer counts down from the call's limit (20:00): a minute more gone shows a minute less.
        TextView timer = s.findViewById(R.id.StreamerTimer);
        // Waits for 19:ss, meaning at least a second of the 20:00 has passed.
        Stand.waitFor("the timer", () -> timer.getText().toString().matches("19:[0-5]\\d"));
        int shown1 = seconds(timer);
        // Moving the start 60 s earlier makes the streamer count a minute more as elapsed; the
        // 5-second window below allows for the clock still running.
        s.MyClient.CurrentSessionStart -= 60_000;
        Stand.waitFor("a minute less", () -> seconds(timer) <= shown1 - 60 && seconds(timer) > shown1 - 65);

        s.OnStreamerEndClicked(null);
        Stand.waitFor("the call to end", () -> "-1".equals(stub.Call(call).get("status")) && s.isFinishing());
    }

    /** Feeds red|blue frames at the camera's current preview size until done holds or the times run out. */
    static void feed(StreamerActivity s, int times, BooleanSupplier done) throws Exception {
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            // Looked up on each pass because the camera is reopened at a new size and may be null
            // while that happens.
            Camera camera = Signals.cameraOf(s.videoInput.Pins.get(0).Primitive);
            if (camera != null) {
                // Each frame is built at the camera's current preview size, so it matches whatever
                // size the camera was reopened at.
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(Signals.redBlueFrame(size.width, size.height));
            }
            // 80 ms between frames, then the main looper is idled so posted UI updates run before
            // done is checked.
            Thread.sleep(80);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Bitmap shown(ImageView surface) {
        // null until a BitmapDrawable has been set on the view.
        return surface.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) surface.getDrawable()).getBitmap() : null;
    }

    static void assertRedBlue(Bitmap shown, int width) {
        assertEquals(width, shown.getWidth());
        // Samples at a quarter and three quarters of the width, at mid-height; in an ARGB int, red
        // is bits 16 to 23 and blue bits 0 to 7.
        int left = shown.getPixel(width / 4, shown.getHeight() / 2), right = shown.getPixel(width * 3 / 4, shown.getHeight() / 2);
        assertTrue(((left >> 16) & 0xff) > 200 && (left & 0xff) < 60);
        assertTrue((right & 0xff) > 200 && ((right >> 16) & 0xff) < 60);
    }

    static int seconds(TextView timer) {
        String[] mmss = timer.getText().toString().split(":");
        // "19:45" gives 19 * 60 + 45 = 1185.
        return Integer.parseInt(mmss[0]) * 60 + Integer.parseInt(mmss[1]);
    }

    @Test
    public void callEndsWhenTheTimeRunsOut() throws Exception {
        StreamerActivity s = acceptAndStream();
        String call = callId();
        // Moving the start back 20 minutes uses up the whole 1200-second limit, so the streamer
        // ends the call.
        s.MyClient.CurrentSessionStart -= 20 * 60_000;
        Stand.waitFor("the call to end", () -> "-1".equals(stub.Call(call).get("status")) && s.isFinishing());
        // The timer must show zero or less once the call has ended.
        assertTrue(seconds(s.findViewById(R.id.StreamerTimer)) <= 0);
    }
}
