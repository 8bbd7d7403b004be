/*
 * Runs NetMediaSource as server and client over loopback: each test starts with a server opened on
 * a freshly found port, and connectClient adds a client when a test needs one. The samples each
 * side's event listener receives go onto blocking queues, so tests wait with timeouts, and the
 * client's connection and codec events are recorded as strings. The second test plays the peer by
 * hand over a raw Socket. It writes packets built by NetMediaPacket to check how packets split
 * across writes are put back together and how the server answers status reports.
 */
package com.velmetia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmetia.media.transcoders.NetMediaDescription;
import com.velmetia.media.transcoders.NetMediaSource;
import com.velmetia.media.transcoders.NetMediaSource.NetMediaPacket;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NetMediaSource as client and server on loopback. */
public class NetMediaSourceTest {

    int port;
    NetMediaSource server, client;
    NetMediaDescription serverDesc, clientDesc;
    /**
     * Blocking queues let the sources' listeners add samples while the test thread polls with a
     * timeout.
     */
    final BlockingQueue<byte[]> atServer = new LinkedBlockingQueue<>(), atClient = new LinkedBlockingQueue<>();
    /**
     * A copy-on-write list, so listener callbacks can add events while the test searches the list.
     */
    final List<String> clientEvents = new CopyOnWriteArrayList<>();

    @Before
    public void open() throws Exception {
        // Binds port 0 to learn a free port, then closes that socket at once so the server can
        // bind the port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        serverDesc = new NetMediaDescription("server", SourceType.Stream, NetMediaDescription.STREAM_SERVER, "127.0.0.1", port, 5);
        server = new NetMediaSource(serverDesc);
        server.AddEventListener((r, src) -> atServer.add(r.Sample));
        assertTrue(server.Open());
    }

    @After
    public void close() {
        // client stays null in tests that never call connectClient.
        if (client != null) client.Stop();
        server.Stop();
    }

    void connectClient() throws Exception {
        clientDesc = new NetMediaDescription("client", SourceType.Stream, NetMediaDescription.STREAM_CLIENT, "127.0.0.1", port, 0);
        clientDesc.AddNetMediaListener(new NetMediaDescription.NetMediaListener() {
            public void NewConnection(String host, int p) { clientEvents.add("new " + host); }
            public void ConnectionLost(String host, int p) { clientEvents.add("lost " + host); }
            public void CodecValuesChanged(int codec, int res, int rate) { clientEvents.add("codec " + codec + "," + res + "," + rate); }
        });
        client = new NetMediaSource(clientDesc);
        client.AddEventListener((r, src) -> atClient.add(r.Sample));
        assertTrue(client.Open());
        // Polls every 10 ms, for up to about 5 s, until the connection event arrives, then waits
        // another 100 ms before returning.
        for (int i = 0; i < 500 && !clientEvents.contains("new 127.0.0.1"); i++) Thread.sleep(10);
        Thread.sleep(100);
    }

    static Resultant media(byte[] sample) {
        return new Resultant(MediaType.ENCODED_VIDEO, null, null, 1, sample);
    }

    @Test
    public void mediaBothWaysAndCodecChanges() throws Exception {
        connectClient();
        // 40000 bytes filled with i * 7 (truncated to a byte), so any chunk that is lost or
        // reordered changes the array.
        byte[] big = new byte[40000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        assertTrue(client.Process(media(big), null));
        assertArrayEquals(big, atServer.poll(5, TimeUnit.SECONDS));
        assertTrue(server.Process(media(new byte[] {1, 2, 3}), null));
        assertArrayEquals(new byte[] {1, 2, 3}, atClient.poll(5, TimeUnit.SECONDS));
        // The client's description counts one packet sent and one received, matching one sample
        // each way.
        assertEquals(1, clientDesc.TxPackets);
        assertEquals(1, clientDesc.RxPackets);
        // No codec event is expected while the server's codec values are unchanged.
        assertTrue(clientEvents.stream().noneMatch(e -> e.startsWith("codec")));

        // The server's next media packet delivers these values, and the client listener reports
        // them as the numbers 256, 16 and 1.
        serverDesc.SetCodecValues(NetMediaDescription.CODEC_H263P, NetMediaDescription.RESOLUTION_160x120, NetMediaDescription.BITRATE_64);
        server.Process(media(new byte[] {4}), null);
        assertArrayEquals(new byte[] {4}, atClient.poll(5, TimeUnit.SECONDS));
        assertTrue(clientEvents.contains("codec 256,16,1"));

        // Stopping the server sends the close notice: the client drops the connection.
        server.Stop();
        // Waits up to about 5 s for the client's listener to report the lost connection.
        for (int i = 0; i < 500 && !clientEvents.contains("lost 127.0.0.1"); i++) Thread.sleep(10);
        assertTrue(clientEvents.contains("lost 127.0.0.1"));
    }

    @Test
    public void statusOverTheThresholdDropsThePeer() throws Exception {
        Socket connected = null;
        // Retries the connection up to 100 times, 20 ms apart, treating an IOException as "not
        // listening yet".
        for (int i = 0; i < 100 && connected == null; i++) {
            try { connected = new Socket("127.0.0.1", port); } catch (java.io.IOException notYet) { Thread.sleep(20); }
        }
        try (Socket peer = connected) {
            Thread.sleep(200);
            // A status report under the threshold keeps the peer connected, which the media packet
            // arriving next confirms.
            peer.getOutputStream().write(NetMediaPacket.createInfoPacket("tx=3,rx=0").getRawPacket());
            peer.getOutputStream().write(NetMediaPacket.createMediaPacket(1, 0, new byte[] {9}).getRawPacket());
            assertArrayEquals(new byte[] {9}, atServer.poll(5, TimeUnit.SECONDS));

            // A packet whose last two bytes come 700 ms later arrives whole, and the next after it.
            byte[] slow = new byte[100];
            for (int i = 0; i < slow.length; i++) slow[i] = (byte) (i + 1);
            byte[] raw = NetMediaPacket.createMediaPacket(2, 0, slow).getRawPacket();
            // Holding back the last two bytes leaves the server with a partial packet for 700 ms.
            peer.getOutputStream().write(raw, 0, raw.length - 2);
            Thread.sleep(700);
            peer.getOutputStream().write(raw, raw.length - 2, 2);
            peer.getOutputStream().write(NetMediaPacket.createMediaPacket(3, 0, new byte[] {7}).getRawPacket());
            // The delayed packet and the one written right after it both arrive whole and in
            // order.
            assertArrayEquals(slow, atServer.poll(5, TimeUnit.SECONDS));
            assertArrayEquals(new byte[] {7}, atServer.poll(5, TimeUnit.SECONDS));

            // A status report over the threshold makes the server send a close notice and drop the
            // peer.
            peer.getOutputStream().write(NetMediaPacket.createInfoPacket("tx=100,rx=0").getRawPacket());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            peer.setSoTimeout(5000);
            // The notice is framed as a 4-byte big-endian length read by readInt, followed by that
            // many bytes that fromRaw parses.
            byte[] notice = new byte[in.readInt()];
            in.readFully(notice);
            assertEquals("close", new String(NetMediaPacket.fromRaw(notice).Payload, "UTF-8"));
            // -1 shows the server closed the socket after the notice.
            assertEquals(-1, in.read());
        }
    }
}
