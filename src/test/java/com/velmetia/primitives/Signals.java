package com.velmetia.primitives;

import android.hardware.Camera;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowAudioRecord;

/** Test input and measurements: tones, NV21 frames, RGB565 pixels, and a device's camera. */
public final class Signals {

    private Signals() {}

    /** 16-bit little-endian mono PCM of a sine tone at 8 kHz. */
    public static byte[] tone(double hz, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Makes the microphone (Robolectric's AudioRecord) deliver a 1 kHz tone at its real pace. */
    public static void microphoneTone() {
        byte[] tone = tone(1000, 8000);
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at[0] = (at[0] + 1) % tone.length) data[offset + i] = tone[at[0]];
                try { Thread.sleep(size / 16); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    /** The frequency (10 Hz steps up to 4 kHz) with the most energy in the PCM, skipping its first 480 samples. */
    public static double mainFrequency(byte[] pcm) {
        int n = pcm.length / 2;
        double best = 0, bestHz = 0;
        for (int hz = 100; hz < 4000; hz += 10) {
            double re = 0, im = 0;
            for (int i = 480; i < n; i++) {
                double s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
                re += s * Math.cos(2 * Math.PI * hz * i / 8000);
                im += s * Math.sin(2 * Math.PI * hz * i / 8000);
            }
            double power = re * re + im * im;
            if (power > best) { best = power; bestHz = hz; }
        }
        return bestHz;
    }

    /** NV21 frame whose left half is red and right half blue. */
    public static byte[] redBlueFrame(int w, int h) {
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                f[y * w + x] = (byte) (x < w / 2 ? 81 : 41);
        for (int y = 0; y < h / 2; y++)
            for (int x = 0; x < w / 2; x++) {
                int at = w * h + y * w + 2 * x;
                boolean left = x < w / 4;
                f[at] = (byte) (left ? 240 : 110);      // V
                f[at + 1] = (byte) (left ? 90 : 240);   // U
            }
        return f;
    }

    /** {r, g, b} of an RGB565 little-endian frame pixel, each 0..255. */
    public static int[] rgb565(byte[] frame, int w, int x, int y) {
        int p = (frame[2 * (y * w + x)] & 0xff) | ((frame[2 * (y * w + x) + 1] & 0xff) << 8);
        return new int[] {((p >> 11) & 31) << 3, ((p >> 5) & 63) << 2, (p & 31) << 3};
    }

    /** The Camera that a VideoInputDevice opened. */
    public static Camera cameraOf(Object videoInputDevice) throws Exception {
        Field f = videoInputDevice.getClass().getDeclaredField("MyCamera");
        f.setAccessible(true);
        return (Camera) f.get(videoInputDevice);
    }
}
