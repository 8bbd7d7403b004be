/*
 * Runs an in-call screen that joins an audio pipeline and a video pipeline and shows a countdown.
 * On resume it loads the stored client and builds each chain: capture, encoder, network source,
 * decoder, playback, linked by Connector objects. It then publishes itself in ActiveStreamer and
 * starts a background thread that updates the timer label each second and ends the call when the
 * session time runs out. Pause and stop tear both chains down and join that thread. When the
 * network side reports new codec values, ReloadVideo stops the video stages, rewrites their
 * descriptions with the new size, frame rate and bit rate, and reopens them.
 */
package media.mti.com.connexus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velmetia.media.Connector;
import com.velmetia.media.Source;
import com.velmetia.media.SourceType;
import com.velmetia.media.input.AudioInputDescription;
import com.velmetia.media.input.AudioInputSource;
import com.velmetia.media.input.VideoInputDescription;
import com.velmetia.media.input.VideoInputSource;
import com.velmetia.media.output.AudioOutputDescription;
import com.velmetia.media.output.AudioOutputSource;
import com.velmetia.media.output.VideoOutputDescription;
import com.velmetia.media.output.VideoOutputSource;
import com.velmetia.media.transcoders.G7231AudioDecoder;
import com.velmetia.media.transcoders.G7231AudioEncoder;
import com.velmetia.media.transcoders.G7231Description;
import com.velmetia.media.transcoders.H263PDescription;
import com.velmetia.media.transcoders.H263PVideoDecoder;
import com.velmetia.media.transcoders.H263PVideoEncoder;
import com.velmetia.media.transcoders.NetMediaDescription;
import com.velmetia.media.transcoders.NetMediaSource;
import com.velmetia.primitives.Primitives;
import com.velmetia.primitives.devices.VideoPixelFormat;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class StreamerActivity extends AppCompatActivity {

    /**
     * Static, so it is shared across the process; set in onPostResume after the media chains are
     * loaded and cleared again in both onPause and onStop.
     */
    public static StreamerActivity ActiveStreamer;

    /**
     * Each stage is kept together with its description so that ReloadVideo can change the
     * description fields in place before reopening the stage.
     */
    public VideoInputSource videoInput = null;
    public VideoInputDescription videoInputDesc = null;

    public VideoOutputDescription videoOutputDesc = null;
    public VideoOutputSource videoOutput = null;

    /**
     * Encoder and decoder need separate descriptions because their pixel formats differ: NV21 goes
     * from the camera into the encoder, and RGB565 comes out of the decoder for the ImageView.
     */
    public H263PDescription videoEncoderDesc = null;
    public H263PDescription videoDecoderDesc = null;

    public H263PVideoDecoder videoDecoder = null;
    public H263PVideoEncoder videoEncoder = null;

    public NetMediaDescription netMediaVideoDesc = null;
    public NetMediaSource netMediaVideo  = null;

    public NetMediaDescription netMediaAudioDesc = null;
    public NetMediaSource netMediaAudio = null;

    public G7231AudioDecoder audioDecoder = null;
    public G7231AudioEncoder audioEncoder = null;

    /**
     * A single description is passed to both the audio encoder and the audio decoder.
     */
    public G7231Description audioCodecDesc = null;

    public AudioInputSource audioInput = null;
    public AudioInputDescription audioInputDesc = null;

    public AudioOutputDescription audioOutputDesc = null;
    public AudioOutputSource audioOutput = null;

    /**
     * Reloaded on every onPostResume; its session start, length, stage, host and ports drive the
     * timer and both network sources.
     */
    protected CXClient MyClient = null;

    protected Thread SessionThread = null;
    /**
     * Set by destroySession, or by the timer's main-thread runnable when time runs out; the timer
     * thread checks it at the top of each pass.
     */
    protected boolean Stopped = false;

    /**
     * Filled in data order by LoadVideo and LoadAudio; ReloadVideo finds video links by their
     * input name to detach and reattach them.
     */
    public ArrayList<Connector> VideoConnectors = new ArrayList<Connector>();
    public ArrayList<Connector> AudioConnectors = new ArrayList<Connector>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before any media source is created in onPostResume.
        Primitives.InitializePrimitives();

        setContentView(R.layout.activity_streamer);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Needs MyClient, so it runs after LoadClientFromContext in onPostResume. The start time is
     * stamped only while it is still 0, so returning to this screen keeps counting from the first
     * start. Any exception while starting the thread is swallowed.
     */
    private final void initSession()
    {
        try
        {
            Stopped = false;

            if (MyClient.CurrentSessionStart == 0)
            {
                MyClient.CurrentSessionStart = GregorianCalendar.getInstance().getTime().getTime();
            }

            SessionThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The first update comes five seconds after start; an interrupt during
                        // this wait is reported and the thread exits without touching the label.
                        Thread.sleep(5000);
                    }
                    catch (Exception e)
                    {
                        CXClient.ReportException(e, Supervisor.CurrentContext);
                        return;
                    }

                    while (true)
                    {
                        try
                        {
                            // The loop ends when Stopped is set or once the client is neither
                            // Connected nor Connecting.
                            if (Stopped ||
                                    (MyClient.CurrentStage != CXAppStage.Connected &&
                                    MyClient.CurrentStage != CXAppStage.Connecting))
                                break;

                            // Both times are cut to whole seconds before subtracting.
                            long callstart = MyClient.CurrentSessionStart / 1000;
                            long callnow = GregorianCalendar.getInstance().getTime().getTime() / 1000;

                            // Remaining seconds. For example, start 1000 s, length 600 and now
                            // 1450 give 150. CurrentSessionLength is therefore taken as
                            // seconds.
                            final long remaining = (callstart + MyClient.CurrentSessionLength) - callnow;

                            final double mins = remaining / (double)60;

                            // Flooring keeps seconds within 0..59. Remaining 150 gives 2 and 30, shown
                            // as "02:30". Remaining -5 gives minutes -1 and seconds 55.
                            final int minutes = (int) (Math.floor(mins));

                            final int seconds = (int) remaining - (minutes * 60);

                            // The label update and the call termination must happen on the main
                            // thread, so they are posted there with the values captured as finals.
                            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    TextView lbl = ((TextView) StreamerActivity.this.findViewById(R.id.StreamerTimer));

                                    lbl.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

                                    // The label has already been set, so it shows 00:00 or a
                                    // negative time at the moment the call is terminated; Stopped
                                    // then ends the loop on its next pass.
                                    if (remaining <= 0)
                                    {
                                        MyClient.TerminateCall();
                                        Stopped = true;
                                    }
                                }
                            });

                            // One second between updates; any exception here, including an
                            // interrupt, is reported and ends the loop.
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {
                            CXClient.ReportException(e, Supervisor.CurrentContext);
                            break;
                        }
                    }
                }
            });

            SessionThread.start();
        }
        catch (Exception err)
        {
        }
    }

    /**
     * Sets the flag, then blocks the calling thread until the timer thread exits. That can take up
     * to about one second, or about five if the thread is still in its first wait, because neither
     * sleep is interrupted.
     */
    private final void destroySession()
    {
        Stopped = true;

        try
        {
            if (SessionThread != null)
            {
                SessionThread.join();
                SessionThread = null;
            }
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    @Override
    public final void onPostResume()
    {
        super.onPostResume();

        try
        {
            // Audio is loaded before video because LoadVideo tags the audio network description
            // that LoadAudio creates.
            MyClient = CXClient.LoadClientFromContext(this);

            LoadAudio();
            LoadVideo();

            ActiveStreamer = this;

            initSession();
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        try
        {
            // Media is torn down before the timer thread is joined. Both onPause and onStop run
            // this sequence, so the second run finds null fields and only waits out the fixed
            // sleeps.
            UnloadAudio();
            UnloadVideo();

            destroySession();
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }

        ActiveStreamer = null;
    }

    @Override
    public final void onStart()
    {
        super.onStart();
    }

    @Override
    public final void onStop()
    {
        super.onStop();

        try
        {
            UnloadAudio();
            UnloadVideo();

            destroySession();
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }

        ActiveStreamer = null;
    }

    /**
     * Called from the network listener with bit flags. The first matching resolution flag picks
     * the frame size, and the first matching bit-rate flag picks the frame rate and bit rate; the
     * defaults are 320x240, 15 fps and 256000. For example, RESOLUTION_640x480 with BITRATE_128
     * gives 640x480 at 10 fps and 128000.
     */
    private void ReloadVideo(int codec, int res, int brate)
    {
        try
        {
            int width = 320;
            int height = 240;

            // Flags are tested from the smallest size up, so when several bits are set the
            // smallest size wins; the bit-rate tests below follow the same lowest-first order.
            if ((res & NetMediaDescription.RESOLUTION_160x120) > 0)
            {
                width = 160;
                height = 120;
            }
            else if ((res & NetMediaDescription.RESOLUTION_320x240) > 0)
            {
                width = 320;
                height = 240;
            }
            else if ((res & NetMediaDescription.RESOLUTION_640x480) > 0)
            {
                width = 640;
                height = 480;
            }
            else if ((res & NetMediaDescription.RESOLUTION_800x600) > 0)
            {
                width = 800;
                height = 600;
            }

            int rate = 15;

            int bits = 256000;

            if ((brate & NetMediaDescription.BITRATE_64) > 0)
            {
                rate = 5;
                bits = 64000;
            }
            else if ((brate & NetMediaDescription.BITRATE_128) > 0)
            {
                rate = 10;
                bits = 128000;
            }
            else if ((brate & NetMediaDescription.BITRATE_256) > 0)
            {
                rate = 15;
                bits = 256000;
            }
            else if ((brate & NetMediaDescription.BITRATE_512) > 0)
            {
                rate = 20;
                bits = 512000;
            }

            // Returns early when nothing changed; height is not compared because each width here
            // is paired with a single height.
            if (width == videoInputDesc.Width &&
                    rate == videoInputDesc.FrameRate &&
                    bits == videoEncoderDesc.BitRate)
                return;

            Connector netvideoOutput = null;
            Connector masterOutput = null;

            // Links whose input is the network source ("netvideo") or the camera ("master") get a
            // null output, so nothing reaches the codecs while they restart; they are kept so they
            // can be reattached at the end.
            for (Connector cn : VideoConnectors)
            {
                if (cn.GetInputName().equalsIgnoreCase("netvideo"))
                {
                    cn.ChangeOutput(null);
                    netvideoOutput = cn;
                }

                if (cn.GetInputName().equalsIgnoreCase("master"))
                {
                    cn.ChangeOutput(null);
                    masterOutput = cn;
                }
            }

            // Waits 250 ms after detaching before the stages are stopped.
            Thread.sleep(250);

            videoOutput.Stop();
            videoEncoder.Stop();
            videoDecoder.Stop();
            // The camera is stopped with the codecs and reopened after them, so it captures at the
            // new size and rate. Audio capture is restarted along with the video codecs.
            videoInput.Stop();
            audioInput.Stop();

            // videoInputDesc and videoOutputDesc are the listed sources' own SourceDescription
            // objects, and the codec descriptions are the ones passed to the codec constructors;
            // the new values are written into them before Open is called again.
            videoInputDesc.FrameRate = rate;
            videoInputDesc.Width = width;
            videoInputDesc.Height = height;

            videoOutputDesc.FrameRate = rate;
            videoOutputDesc.Width = width;
            videoOutputDesc.Height = height;

            videoEncoderDesc.Width = width;
            videoEncoderDesc.Height = height;
            videoEncoderDesc.FrameRate = rate;
            videoEncoderDesc.BitRate = bits;

            videoDecoderDesc.Width = width;
            videoDecoderDesc.Height = height;
            videoDecoderDesc.FrameRate = rate;
            videoDecoderDesc.BitRate = bits;

            final int bitRate = bits;

            // The toast must be shown on the main thread. Any bit rate other than 128000 or 64000,
            // including 512000, is reported as 256kbps.
            MainActivity.RunOnMain(Supervisor.CurrentContext, new Runnable()
            {
                @Override
                public void run()
                {
                    String msg = "256kbps";

                    if (bitRate == 128000)
                        msg = "128kbps";
                    else if (bitRate == 64000)
                        msg = "64kbps";

                    Toast.makeText(Supervisor.CurrentContext, "Poor Connection, downgrading to " + msg, Toast.LENGTH_LONG).show();
                }
            });

            // Codecs and display are reopened first and capture last; then the camera link is
            // pointed back at the encoder and the network link at the decoder.
            videoEncoder.Open();
            videoDecoder.Open();
            videoOutput.Open();
            videoInput.Open();
            audioInput.Open();

            if (masterOutput != null)
                masterOutput.ChangeOutput(videoEncoder);

            if (netvideoOutput != null)
                netvideoOutput.ChangeOutput(videoDecoder);
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    /**
     * Builds the video chain camera, encoder, network, decoder, ImageView. Each existing stage is
     * stopped and dropped before its replacement is made, so a repeat call rebuilds everything. If
     * no capture source is listed, it returns with videoInput null and leaves the other video
     * fields as they were.
     */
    private void LoadVideo()
    {
        try
        {
            if (videoInput != null)
            {
                videoInput.Stop();
                videoInput = null;
            }

            SurfaceView preview = (SurfaceView)findViewById(R.id.StreamerPreview);

            videoInputDesc = new VideoInputDescription("master", SourceType.Stream, 320, 240 , VideoPixelFormat.NV21, 15, preview);

            ArrayList<Source> lst = new VideoInputSource(videoInputDesc).ListSources();

            // With more than one capture source the second is used; with exactly one, that one.
            if (lst.size() > 1)
                videoInput = (VideoInputSource) lst.get(1);
            else if (lst.size() > 0)
                videoInput = (VideoInputSource) lst.get(0);
            else
                return;
            // From here on the chosen source's own description is the one that ReloadVideo edits.
            videoInputDesc = (VideoInputDescription) videoInput.SourceDescription;

            if (videoOutput != null)
            {
                videoOutput.Stop();
                videoOutput = null;
            }

            videoOutputDesc = new VideoOutputDescription("vout", SourceType.Stream, 320, 240 , VideoPixelFormat.RGB565, 15, (ImageView)findViewById(R.id.StreamerSurface));

            // Takes the first listed output; an empty list throws, and the catch below reports it.
            videoOutput = (VideoOutputSource) new VideoOutputSource(videoOutputDesc).ListSources().get(0);
            videoOutputDesc = (VideoOutputDescription) videoOutput.SourceDescription;

            // The codec descriptions start at 10 fps while capture and output start at 15;
            // ReloadVideo compares frame rate against the capture description and bit rate against
            // the encoder's.
            videoEncoderDesc = new H263PDescription("codec", SourceType.Stream, 320, 240, VideoPixelFormat.NV21, 10, 256000, 160);

            videoDecoderDesc = new H263PDescription("codec", SourceType.Stream, 320, 240, VideoPixelFormat.RGB565, 10, 256000, 160);

            if (videoEncoder != null)
            {
                videoEncoder.Stop();
                videoEncoder = null;
            }

            if (videoDecoder != null)
            {
                videoDecoder.Stop();
                videoDecoder = null;
            }

            videoEncoder = new H263PVideoEncoder(videoEncoderDesc);

            videoDecoder = new H263PVideoDecoder(videoDecoderDesc);

            if (netMediaVideo != null)
            {
                netMediaVideo.Stop();
                netMediaVideo = null;
            }

            netMediaVideoDesc = new NetMediaDescription("netvideo", SourceType.Stream, 0, MyClient.CurrentHost,  MyClient.CurrentVideoPort, 0);

            // Advertises H.263+ at 320x240 and 256 kbps, matching the initial encoder setup.
            netMediaVideoDesc.SetCodecValues(NetMediaDescription.CODEC_H263P,
                    NetMediaDescription.RESOLUTION_320x240,
                    NetMediaDescription.BITRATE_256);

            // The audio network description exists here only if LoadAudio built it, which
            // onPostResume ensures by loading audio first.
            if (netMediaAudioDesc != null)
                netMediaAudioDesc.SetCodecValues(NetMediaDescription.CODEC_G7231, 0, 0);

            netMediaVideoDesc.AddNetMediaListener(new NetMediaDescription.NetMediaListener()
            {
                @Override
                public void NewConnection(String remoteHost, int remotePort)
                {

                }

                @Override
                public void ConnectionLost(String remoteHost, int remotePort)
                {

                }

                // The pipeline is rebuilt first, and only then are the new values stored on the
                // description.
                @Override
                public void CodecValuesChanged(int vcodec, int res, int brate)
                {
                    ReloadVideo(vcodec, res, brate);

                    System.out.println("Reloading video with codec " + vcodec + " and res " + res + " and bitrate " + brate);

                    netMediaVideoDesc.SetCodecValues(vcodec, res, brate);
                }
            });

            netMediaVideo = new NetMediaSource(netMediaVideoDesc);

            // Links are rebuilt in data order; ReloadVideo finds the first link (input "master")
            // and the third (input "netvideo") by name.
            VideoConnectors.clear();
            VideoConnectors.add(new Connector(videoInput, videoEncoder));
            VideoConnectors.add(new Connector(videoEncoder, netMediaVideo));
            VideoConnectors.add(new Connector(netMediaVideo, videoDecoder));
            VideoConnectors.add(new Connector(videoDecoder, videoOutput));

            videoDecoder.Open();
            videoEncoder.Open();
            videoOutput.Open();
            netMediaVideo.Open();
            // Capture opens last, after every stage it feeds.
            videoInput.Open();
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    /**
     * Capture stops first, the network source half a second later, then after another half second
     * the codecs and display. Each field is nulled, so a repeat call only sleeps.
     */
    private void UnloadVideo()
    {
        try
        {
            if (videoInput != null)
            {
                videoInput.Stop();
                videoInput = null;
            }

            Thread.sleep(500);

            if (netMediaVideo != null)
            {
                netMediaVideo.Stop();
                netMediaVideo = null;
            }

            Thread.sleep(500);

            if (videoEncoder != null)
            {
                videoEncoder.Stop();
                videoEncoder = null;
            }

            if (videoDecoder != null)
            {
                videoDecoder.Stop();
                videoDecoder = null;
            }

            if (videoOutput != null)
            {
                videoOutput.Stop();
                videoOutput = null;
            }
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    /**
     * Builds the audio chain microphone, encoder, network, decoder, speaker, with the description
     * values 8000, 16 and 1. With no capture source it returns before building anything else.
     * Stages open from the speaker end back to the microphone, so capture starts last.
     */
    private void LoadAudio()
    {
        try
        {
            if (audioInput != null)
            {
                audioInput.Stop();
                audioInput = null;
            }

            audioInputDesc = new AudioInputDescription("master", SourceType.Stream, (short)8000, (short)16, (short)1);

            ArrayList<Source> lst = new AudioInputSource(audioInputDesc).ListSources();

            if (lst.size() > 0)
            {
                audioInput = (AudioInputSource) lst.get(0);
            }
            else
            {
                return;
            }

            if (audioOutput != null)
            {
                audioOutput.Stop();
                audioOutput = null;
            }

            audioOutputDesc = new AudioOutputDescription("vout", SourceType.Stream, (short)8000, (short)16, (short)1);

            // Takes the first listed output; an empty list throws and is reported below.
            audioOutput = (AudioOutputSource) new AudioOutputSource(audioOutputDesc).ListSources().get(0);

            audioCodecDesc = new G7231Description("codec", SourceType.Stream, 6300);

            if (audioEncoder != null)
            {
                audioEncoder.Stop();
                audioEncoder = null;
            }

            if (audioDecoder != null)
            {
                audioDecoder.Stop();
                audioDecoder = null;
            }

            audioEncoder = new G7231AudioEncoder(audioCodecDesc);

            audioDecoder = new G7231AudioDecoder(audioCodecDesc);

            if (netMediaAudio != null)
            {
                netMediaAudio.Stop();
                netMediaAudio = null;
            }

            // Uses the client's audio port; its codec tag is set later by LoadVideo.
            netMediaAudioDesc = new NetMediaDescription("netaudio", SourceType.Stream, 0, MyClient.CurrentHost,  MyClient.CurrentAudioPort, 0);

            netMediaAudio = new NetMediaSource(netMediaAudioDesc);

            AudioConnectors.clear();

            AudioConnectors.add(new Connector(audioInput, audioEncoder));
            AudioConnectors.add(new Connector(audioEncoder, netMediaAudio));
            AudioConnectors.add(new Connector(netMediaAudio, audioDecoder));
            AudioConnectors.add(new Connector(audioDecoder, audioOutput));

            audioOutput.Open();
            audioDecoder.Open();
            netMediaAudio.Open();
            audioEncoder.Open();
            audioInput.Open();
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    /**
     * Capture stops first and the network source half a second later, then the codecs and speaker;
     * nulled fields make a repeat call harmless.
     */
    private void UnloadAudio()
    {
        try
        {
            if (audioInput != null)
            {
                audioInput.Stop();
                audioInput = null;
            }

            Thread.sleep(500);

            if (netMediaAudio != null)
            {
                netMediaAudio.Stop();
                netMediaAudio = null;
            }

            if (audioEncoder != null)
            {
                audioEncoder.Stop();
                audioEncoder = null;
            }

            if (audioDecoder != null)
            {
                audioDecoder.Stop();
                audioDecoder = null;
            }

            if (audioOutput != null)
            {
                audioOutput.Stop();
                audioOutput = null;
            }
        }
        catch (Exception err)
        {
            CXClient.ReportException(err, Supervisor.CurrentContext);
        }
    }

    /**
     * Takes the clicked View in the click-handler form; ends the call through the client and
     * ignores any exception.
     */
    public void OnStreamerEndClicked(View view)
    {
        try
        {
            MyClient.TerminateCall();
        }
        catch (Exception err)
        {

        }
    }
}
