/*
 * Holds a networked media source's connection settings and codec choice, and passes connection and
 * codec events on to registered listeners. Codec, resolution and bit rate are bit flags in
 * disjoint ranges, each picked out by its own mask. Connection events start one new thread per
 * listener. Codec-change events run on the caller's thread.
 */
package com.velmetia.media.transcoders;

import com.velmetia.media.Description;
import com.velmetia.media.Source;
import com.velmetia.media.SourceType;

import java.util.ArrayList;

public class NetMediaDescription extends Description {
	public int TxPackets = 0;
	public int RxPackets = 0;
	public long LastRxTimestamp = 0;
	public long LastTxTimestamp = 0;
	
	public static final int STREAM_CLIENT = 0; /* The source is using a remote server to transmit data */
	public static final int STREAM_SERVER = 1; /* The source is using a remote client to transmit data */

	/**
	 * The six codec flags fill bits 8 to 13, the bits of CODEC_MASK, above the resolution and
	 * bit-rate nibbles, so one int can hold all three. For example, CODEC_H263P |
	 * RESOLUTION_320x240 | BITRATE_256 is 256 + 32 + 4 = 292, and 292 & RESOLUTION_MASK gives back
	 * 32.
	 */
	public static final int CODEC_MJPEG = 1024;
	public static final int CODEC_H264 = 512;
	public static final int CODEC_H263P= 256;
	public static final int CODEC_G711 = 4096;
	public static final int CODEC_G729 = 8192;
	public static final int CODEC_G7231 = 2048;
	public static final int CODEC_MASK = 0x3F00;
	
	public static final int RESOLUTION_640x480 = 64;
	public static final int RESOLUTION_320x240 = 32;
	public static final int RESOLUTION_160x120 = 16;
	public static final int RESOLUTION_800x600 = 128;
	public static final int RESOLUTION_MASK = 0xF0;
	
	public static final int BITRATE_64 = 1;
	public static final int BITRATE_128 = 2;
	public static final int BITRATE_256 = 4;
	public static final int BITRATE_512 = 8;
	public static final int BITRATE_MASK = 0x0F;
	
	public interface NetMediaListener {
		void NewConnection(String host, int port);
		void ConnectionLost(String host, int port);
		void CodecValuesChanged(int codec, int resolution, int bitRate);
	}
	
	/**
	 * The defaults are H263P at 320x240 with the 256 bit-rate flag; SetCodecValues replaces all
	 * three together.
	 */
	protected int BitRate = BITRATE_256;
	protected int Resolution = RESOLUTION_320x240;
	protected int Codec = CODEC_H263P;
	protected ArrayList<NetMediaListener> Listeners = new ArrayList<NetMediaListener>();
	
	public int StreamType;
	public String Host;
	public int Port;
	public int Threshold;

	/**
	 * Creates a new networkable object.
	 * @param sourceName : Display name of the source
	 * @param type : Type of the source
	 * @param streamType : STREAM_CLIENT or STREAM_SERVER
	 * @param host : IP address to use
	 * @param port : Port to use
	 * @param threshold : Threshold value of the stream
	 */
	public NetMediaDescription(String sourceName,SourceType type,int streamType,String host,int port, int threshold) {
		super(sourceName, type);
		StreamType = streamType;
		Host = host;
		Port = port;
		Threshold = threshold;
	}
	
	public void AddNetMediaListener(NetMediaListener listener) {
		try {
			// A listener already present, by equals, is not added again, so registering it twice
			// still gives one notification per event.
			if(!Listeners.contains(listener))
				Listeners.add(listener);
		} catch(Exception e) {
			Source.LogException(e);
		}
	}
	
	public void RemoveNetMediaListener(NetMediaListener listener) {
		try {
			// Removing a listener that was never added does nothing.
			if(Listeners.contains(listener))
				Listeners.remove(listener);
		} catch(Exception e) {
			Source.LogException(e);
		}
	}
	
	protected void OnNewConnection(final String host,final int port) {
		try {
			// Each listener gets its own thread, so the caller does not wait for the callbacks,
			// which may run concurrently and in any order.
			for(final NetMediaListener listener : Listeners) {
				new Thread(new Runnable() {
					public void run() {
						listener.NewConnection(host, port);
					}
				}).start();
			}
		} catch(Exception e) {
			Source.LogException(e);
		}
	}
	
	protected void OnConnectionLost(final String host,final int port) {
		try {
			for(final NetMediaListener listener : Listeners) {
				new Thread(new Runnable() {
					public void run() {
						listener.ConnectionLost(host, port);
					}
				}).start();
			}
		} catch(Exception e) {
			Source.LogException(e);
		}
	}
	
	protected void OnCodecValuesChanged(int codec, int resolution, int bitrate) {
		try {
			// These callbacks run on the caller's thread, one after another. An exception from one
			// listener ends the loop, so the listeners after it are not called.
			for(NetMediaListener listener : Listeners) {
				listener.CodecValuesChanged(codec, resolution, bitrate);
			}
		} catch(Exception e) {}
	}
	
	public void SetCodecValues(int codec, int resolution, int bitrate) {
		try {
			// The values are stored exactly as given, without masking, and OnCodecValuesChanged is
			// not called here.
			BitRate = bitrate;
			Codec = codec;
			Resolution = resolution;
		} catch(Exception e) {}
	}
}
