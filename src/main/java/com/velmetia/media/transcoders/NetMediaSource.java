/*
 * Carries media samples between two endpoints over a single TCP connection, dialling out or
 * listening depending on the description's stream type. Open starts a worker thread running
 * DoTranscode, and each pass of its loop does several things in turn: it makes or accepts the
 * connection, reads at most one length-prefixed packet, sends at most one packet queued by
 * Process, and sends periodic counter status. Received MEDIA packets are handed on through
 * OnDirectInputResult, while INFO packets carry tx/rx counters or a close notice that decide
 * whether the connection is dropped. CurrentClient and the outgoing queue are shared between the
 * caller's thread and the worker, and Stop ends the loop and waits for the worker to finish.
 */
package com.velmetia.media.transcoders;

import com.velmetia.media.Connector;
import com.velmetia.media.MediaType;
import com.velmetia.media.Resultant;
import com.velmetia.media.Source;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetMediaSource extends Source {

    public NetMediaSource(NetMediaDescription description) {
        super(description);
    }

    /**
     * Wraps one connected socket with packet counters that are mirrored into the shared
     * description. This lets the peer's status report be compared with what this side actually
     * sent and received.
     */
    private static class NetMediaSocket
    {
        public int RxPackets = 0;
        public int TxPackets = 0;
        /**
         * Set while a write is in progress; SendPacket and Close poll it for up to about a second
         * before going ahead.
         */
        private boolean Sending = false;
        /**
         * Once set, ReceiveNextPacket returns null and SendPacket skips writing.
         */
        public boolean Closed = false;
        // The length of a packet whose body had not all arrived when its prefix was read.
        private int Pending = 0;
        NetMediaDescription Description;
        Socket MySocket;

        public NetMediaSocket(NetMediaDescription description, Socket socket)
        {
            Description = description;
            MySocket = socket;
            try {
                Sending = false;
                MySocket.setTcpNoDelay(true);
                // With a 250 ms read timeout, a blocking readFully gives up instead of stalling
                // the worker loop.
                MySocket.setSoTimeout(250);
                MySocket.setSendBufferSize(460800);
                // The receive buffer size also caps packet length, since ReceiveNextPacket rejects
                // any length prefix at or above getReceiveBufferSize.
                MySocket.setReceiveBufferSize(460800);

            } catch (Exception e) {
                LogException(e);
            }

        }


        /**
         * Returns at most one packet per call, and null whenever a full packet is not yet there,
         * so the worker loop can keep sending and checking status between reads. Example: a prefix
         * of 1000 with 200 body bytes available polls available() once per millisecond until 1000
         * bytes have arrived.
         */
        public NetMediaPacket ReceiveNextPacket()
        {
            NetMediaPacket packet = null;
            int toget = 0;

            DataInputStream rawInputStream = null;
            try {
                if (MySocket == null || MySocket.isClosed() || Closed) {
                    return packet;
                }
                // DataInputStream keeps no buffer of its own, so wrapping the socket stream anew
                // on each call loses no bytes between calls.
                rawInputStream = new DataInputStream(MySocket.getInputStream());
                int available = rawInputStream.available();
                // A length read by an earlier call is used again. Otherwise this returns null
                // without blocking until at least the 4-byte length prefix has arrived.
                if (Pending > 0)
                    toget = Pending;
                else if (available < 4)
                    return packet;
                else {
                    toget = rawInputStream.readInt();
                    available -= 4;
                }
                // A length of zero, a negative length, or one too large for the receive buffer
                // yields null.
                if (toget <= 0 || toget >= MySocket.getReceiveBufferSize()) {
                    return packet;
                }
                // Wait up to roughly 500 ms for the rest of the packet to arrive; if it has not,
                // the next call waits again for the same packet.
                int waits = 0;
                boolean timedout = false;
                while (toget > available) {
                    available = rawInputStream.available();
                    Thread.sleep(1);
                    waits++;
                    if (waits > 500) {
                        timedout = true;
                        break;
                    }
                }
                if (timedout) {
                    Pending = toget;
                    return packet;
                }
            } catch (Exception e) {
                LogException(e);
                return packet;
            }
            try {

                // Pending is cleared before the read, so a failure here makes the next call start
                // on a fresh prefix. readFully can block up to the 250 ms socket timeout, and any
                // failure here yields null without logging.
                Pending = 0;
                byte[] packetbuffer = new byte[toget];
                rawInputStream.readFully(packetbuffer);
                // fromRaw returns null for an unknown type byte, and in that case the counters
                // stay unchanged.
                packet = NetMediaPacket.fromRaw(packetbuffer);
                if (packet != null) {
                    RxPackets++;
                    Description.RxPackets = RxPackets;
                    Description.LastRxTimestamp = packet.Timestamp;
                }
            }
            catch (Exception e)
            {

            }
            return packet;
        }

        /**
         * Returns true whenever a socket is still attached and no exception occurs, even when the
         * socket is already closed and nothing is written. It returns false with no socket or on a
         * failed write. The Sending wait lets a concurrent Close see an ongoing write finish,
         * giving up after about 1000 ms.
         */
        public boolean SendPacket(NetMediaPacket packet )
        {
            boolean result = false;
            int waits;
            OutputStream rawOutputStream;
            try {
                if (MySocket != null ) {
                    if(!MySocket.isClosed() && !Closed) {
                        waits = 0;
                        while (Sending && !Closed && waits < 1000) {
                            Thread.sleep(1);
                            waits++;
                        }
                        Sending = true;

                        byte[] rawdata = packet.getRawPacket();
                        if (rawdata != null) {
                            rawOutputStream = MySocket.getOutputStream();
                            rawOutputStream.write(rawdata);
                            rawOutputStream.flush();
                            TxPackets++;
                            Description.TxPackets = TxPackets;
                            Description.LastTxTimestamp = packet.Timestamp;
                        }
                        Sending = false;
                    }
                    result = true;
                }

            }
            catch (Exception e)
            {
                LogException(e);
                Sending = false;
            }
            return result;
        }

        /**
         * Decides from an INFO packet whether the connection stays up. It returns false for any
         * payload containing "close", for a parse failure, or when a STREAM_SERVER with a positive
         * threshold sees either counter drift past that threshold. Remote tx is compared with
         * local rx, and remote rx with local tx. Example: with threshold 50, a peer tx of 1000 and
         * RxPackets of 940 differ by 60, so this returns false.
         */
        public boolean CheckStatus(NetMediaPacket packet)
        {
            boolean result = false;
            try
            {
                String payload = new String(packet.Payload,"UTF-8");
                if (!payload.contains("close")) {
                    // Only STREAM_SERVER enforces the counter threshold. Other types accept any
                    // status payload that lacks "close".
                    if (Description.StreamType == NetMediaDescription.STREAM_SERVER
                            && Description.Threshold > 0) {
                        String[] parms = payload.split(",");
                        int remoteTx = 0, remoteRx = 0;
                        for (int p = 0; p < parms.length; p++) {
                            // A pair without '=' makes kv[1] throw, which is caught below and
                            // treated as a failed check. Unknown keys are ignored, and a missing
                            // key stays 0.
                            String[] kv = parms[p].split("=");
                            if (kv[0].compareTo("tx") == 0) {
                                remoteTx = Integer.parseInt(kv[1]);
                            } else if (kv[0].compareTo("rx") == 0) {
                                remoteRx = Integer.parseInt(kv[1]);
                            }
                        }

                        if ((Math.abs(remoteTx - RxPackets) > Description.Threshold) ||
                                (Math.abs(remoteRx - TxPackets) > Description.Threshold)) {

                            LogMessage("Threshold met with stats: RemoteTX=" + remoteTx +
                                    ",RxPackets=" + RxPackets +
                                    ",RemoteRX=" + remoteRx +
                                    ",TxPackets=" + TxPackets +
                                    ",Threshold=" + Description.Threshold);
                            return result;
                        }
                    }
                    result = true;
                }
            }catch (Exception e)
            {
                LogException(e);
            }
            return result;
        }

        /**
         * Sends the notice that makes the peer's CheckStatus fail on the "close" substring; errors
         * are ignored.
         */
        protected void SendCloseStatus()
        {
            try {
                SendPacket(NetMediaPacket.createInfoPacket("close"));
            }catch (Exception e)
            {

            }

        }

        /**
         * Sends this side's counters as "tx=N,rx=M", the format CheckStatus parses on the peer.
         * With no positive threshold nothing is sent and the result is true.
         */
        public boolean SendStatus()
        {
            boolean result = false;
            try {
                if(Description.Threshold > 0) {
                    NetMediaPacket packet = NetMediaPacket.createInfoPacket("tx=" + TxPackets + ",rx=" + RxPackets);
                    result = SendPacket(packet);
                } else {
                    result = true;
                }
            }catch (Exception e)
            {

            }
            return result;
        }

        /**
         * The order matters. The close notice goes out before Closed is set, because SendPacket
         * skips writing once Closed is true. The socket is then closed and released, so a second
         * call does nothing.
         */
        public void Close()
        {
            try {
                if (MySocket != null) {
                    SendCloseStatus();
                    int waits = 0;
                    while (Sending && waits < 1000) {
                        Thread.sleep(1);
                        waits++;
                    }
                    Closed = true;
                    InetAddress ia = MySocket.getInetAddress();
                    // The port is the one OnNewConnection was given: remote in client mode, local
                    // in server mode.
                    Description.OnConnectionLost(ia.getHostAddress(), Description.StreamType == NetMediaDescription.STREAM_CLIENT ? MySocket.getPort() : MySocket.getLocalPort());
                    MySocket.close();
                    MySocket = null;
                }
            }catch (Exception e)
            {
                LogException(e);
            }
        }

        @Override
        public String toString() {
            // Returns the remote host address while a socket is attached, and otherwise the
            // default Object text.
            String result = super.toString();
            try
            {
                if(MySocket != null)
                    result = MySocket.getInetAddress().getHostAddress();
            }catch (Exception e)
            {
                LogException(e);
            }
            return result;
        }
    }

    public static enum NetMediaPacketType {INFO,MEDIA}
    /**
     * Holds one packet, either decoded or about to be sent. PacketSize counts the 13 header bytes
     * after the length prefix (1 type, 8 timestamp, 4 user code) plus the payload.
     */
    public static class NetMediaPacket
    {
        public int PacketSize;
        public NetMediaPacketType PacketType;
        public long Timestamp;
        public int UserCode;
        public byte[] Payload;

        protected NetMediaPacket(NetMediaPacketType packettype, long timestamp, int usercode,byte[] payload)
        {
            PacketType = packettype;
            Timestamp = timestamp;
            UserCode = usercode;
            Payload = payload;
        }

        public static NetMediaPacket createInfoPacket(String payload)
        {
            // Status and close notices are INFO packets stamped with the current time and a zero
            // user code; this returns null if encoding fails.
            NetMediaPacket result = null;
            try {
                byte[] bpayload = payload.getBytes("UTF-8");
                result = new NetMediaPacket(NetMediaPacketType.INFO, System.currentTimeMillis(), 0,bpayload);
                result.PacketSize = bpayload.length + 5 + 4 + 4;
            }catch (Exception e)
            {
                LogException(e);
            }
            return result;
        }

        public static NetMediaPacket createMediaPacket(long timestamp,int usercode, byte[] payload )
        {
            // The size is the 13 header bytes plus the payload, matching what getRawPacket writes
            // as the length prefix.
            NetMediaPacket result = null;
            try
            {
                result = new NetMediaPacket(NetMediaPacketType.MEDIA,timestamp,usercode,payload);
                result.PacketSize = payload.length + 5 + 4 + 4;
            }catch (Exception e)
            {
                LogException(e);
            }
            return result;
        }

        public static NetMediaPacket fromRaw(byte[] data)
        {
            // Decodes a packet body whose length prefix ReceiveNextPacket has already consumed.
            // The first byte must be a valid NetMediaPacketType ordinal (0 for INFO, 1 for MEDIA),
            // or null is returned. An empty body, or one shorter than 13 bytes, throws before the
            // packet is built, which is logged and also yields null.
            NetMediaPacket result = null;
            try
            {
                if(data[0] >= NetMediaPacketType.values().length || data[0] < 0)
                    return null;
                ByteArrayInputStream bai = new ByteArrayInputStream(data);
                DataInputStream dii = new DataInputStream(bai);
                NetMediaPacketType nmt = NetMediaPacketType.values()[dii.readByte()];
                long timestamp = dii.readLong();
                int usercode = dii.readInt();

                byte[] payload = new byte[data.length - 13];
                dii.read(payload);
                result = new NetMediaPacket(nmt,timestamp,usercode,payload);
                result.PacketSize = payload.length +5+4+4;
            }catch (Exception e)
            {
                LogException(e);
            }
            return result;
        }

        // Layout: length prefix, type byte, timestamp, user code, payload
        public byte[] getRawPacket()
        {
            byte[] result = null;
            try {

                // Without a payload nothing is produced, and SendPacket then writes nothing.
                if (Payload != null) {
                    // PacketSize is recomputed here so the prefix always matches the current
                    // payload. For a 100-byte payload the prefix is 113 and the whole array is 117
                    // bytes.
                    PacketSize = 1 + 4 + 8 + Payload.length;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream(Payload.length + 5);
                    DataOutputStream dos = new DataOutputStream(bo);
                    dos.writeInt(PacketSize);
                    dos.writeByte(PacketType.ordinal());
                    dos.writeLong(Timestamp);
                    dos.writeInt(UserCode);
                    dos.write(Payload);
                    dos.flush();
                    result = bo.toByteArray();
                }
            }catch (Exception e)
            {
                LogException(e);
            }
            return result;
        }



    }

    /**
     * Volatile because Stop sets it on the caller's thread while the worker loop polls it.
     */
    private volatile boolean Stopped = false;
    /**
     * Time of the last status round, in milliseconds.
     */
    private long lastUpdate = 0;
    private Thread doThread = null;

    private NetMediaSocket CurrentClient = null;
    /**
     * Set by Reset from any thread and consumed by the worker, which closes the current connection
     * on its next pass.
     */
    private boolean doReset = false;
    /**
     * Media packets queued by Process and drained one per worker pass; the queue is concurrent
     * because the producer and the worker run on different threads.
     */
    private ConcurrentLinkedQueue<NetMediaPacket> outPackets = new ConcurrentLinkedQueue<NetMediaPacket>();

    /**
     * Runs at most once every 10 seconds, and only with a positive threshold; a failed status send
     * removes the client. lastUpdate advances even with no client attached, so a new connection
     * waits until 10 seconds after the last round.
     */
    private boolean HandleStatus()
    {
        boolean result = false;
        try
        {
            NetMediaDescription desc = (NetMediaDescription)SourceDescription;
            if(System.currentTimeMillis() - lastUpdate >= 10000 && desc.Threshold > 0)
            {
                if (CurrentClient != null)
                {
                    if(!CurrentClient.SendStatus())
                    {
                        RemoveClient();
                    }
                }

                lastUpdate = System.currentTimeMillis();
            }
            result = true;
        }catch (Exception e)
        {
            LogException(e);
        }
        return result;
    }

    private void DoTranscode(NetMediaDescription desc)
    {
        ServerSocket ss = null;

        while(!Stopped) {
            try {
                // STREAM_CLIENT dials out as a client and retries on every pass until a connection
                // succeeds. Every other type listens as a server.
                if(desc.StreamType == NetMediaDescription.STREAM_CLIENT && CurrentClient == null) {
                    try {
                        Source.LogMessage("NetMediaSource connecting as client to " + desc.Host + ":" + desc.Port);
                        // The connect call blocks until it succeeds or fails. On failure
                        // CurrentClient stays null and the next pass tries again after the 1 ms
                        // sleep.
                        Socket s = new Socket(desc.Host, desc.Port);
                        CurrentClient = new NetMediaSocket(desc, s);
                        InetAddress ia = s.getInetAddress();
                        desc.OnNewConnection(ia.getHostAddress(),s.getPort());
                    }catch (SocketException se)
                    {
                        LogException(se);
                    }
                    catch (Exception e)
                    {
                        LogException(e);
                    }
                }
                else if(desc.StreamType != NetMediaDescription.STREAM_CLIENT)
                {

                    if(ss == null ) {
                        // The server socket is created once, bound to desc.Host with a backlog of
                        // 10, and kept for the life of the loop.
                        ss = new ServerSocket(desc.Port, 10, InetAddress.getByName(desc.Host));
                        Source.LogMessage("NetMediaSource connecting as server to " + desc.Host + ":" + desc.Port);
                        // A 1 ms accept timeout keeps the loop from blocking. The resulting
                        // timeout exception is swallowed below; any other failure is logged.
                        ss.setSoTimeout(1);
                    }
                    try {
                        Socket s = ss.accept();
                        // Only one peer is served at a time. A newly accepted connection replaces
                        // the current one, which is first sent a close notice.
                        if (CurrentClient != null) {
                            CurrentClient.Close();
                            CurrentClient = null;
                        }
                        CurrentClient = new NetMediaSocket(desc, s);
                        InetAddress ia = s.getInetAddress();
                        desc.OnNewConnection(ia.getHostAddress(),s.getLocalPort());

                        Source.LogMessage("NetMediaSource server accepted socket " + ia.getHostAddress() + ":" + s.getLocalPort());
                    } catch (SocketTimeoutException e) {
                    } catch (Exception e) {
                        LogException(e);
                    }
                }

                if(CurrentClient != null)
                {
                    NetMediaPacket packet = CurrentClient.ReceiveNextPacket();
                    if(packet != null)
                    {
                        switch (packet.PacketType)
                        {
                            case INFO:
                                if(!CurrentClient.CheckStatus(packet))
                                {
                                    try
                                    {
                                        InetAddress ia = CurrentClient.MySocket.getInetAddress();
                                        Source.LogMessage("NetMediaSource socket failed status check: " + ia.getHostAddress() + ":" + CurrentClient.MySocket.getLocalPort());
                                        RemoveClient();
                                    }catch (Exception e)
                                    {
                                        LogException(e);
                                    }
                                }
                                break;
                            case MEDIA:
                                Resultant result = new Resultant(MediaType.UNDEFINED,null,desc,packet.Timestamp,packet.Payload);
                                // A positive user code carries codec, resolution and bit rate as
                                // packed by the peer's Process. Each field is taken out with its
                                // mask, and any difference from the description is reported. The
                                // sample is passed on whether or not the values changed.
                                if(packet.UserCode > 0)
                                {
                                    int bitrate = packet.UserCode & NetMediaDescription.BITRATE_MASK;
                                    int codec = packet.UserCode & NetMediaDescription.CODEC_MASK;
                                    int resolution = packet.UserCode & NetMediaDescription.RESOLUTION_MASK;
                                    if(bitrate != desc.BitRate || resolution != desc.Resolution || codec != desc.Codec)
                                    {
                                        desc.OnCodecValuesChanged(codec,resolution,bitrate);
                                    }
                                }
                                OnDirectInputResult(result,this);
                                break;
                        }
                    }
                }

                // At most one queued packet is sent per pass, and it is removed even when no
                // client is attached. A failed send drops the connection and, through
                // RemoveClient, the rest of the queue.
                if(!outPackets.isEmpty() && !Stopped) {
                    NetMediaPacket pPacket = outPackets.remove();
                    if(CurrentClient != null && !CurrentClient.SendPacket(pPacket))
                    {
                        try
                        {
                            Source.LogMessage("NetMediaSource socket failed to send");
                            RemoveClient();
                        }catch (Exception e)
                        {
                            LogException(e);
                        }
                    }
                }

                // Drop the backlog when the queue grows too large
                if(outPackets.size() >= 30) {
                    outPackets.clear();
                }

                HandleStatus();
                // After this close, client mode reconnects on the next pass, and server mode waits
                // for a new accept.
                if(doReset)
                {
                    try{
                        if(CurrentClient != null)
                        {
                            CurrentClient.Close();
                            CurrentClient = null;
                        }

                    }catch (Exception e)
                    {

                    }
                    doReset = false;
                }
                Thread.sleep(1);
            }catch (Exception e) {
                LogException(e);
            }
        }
        // Reached only once Stopped is set; the listening socket is released here on the worker
        // thread.
        if(ss != null)
        {
            try {
                ss.close();
            }catch(Exception e)
            {
                LogException(e);
            }
        }

    }

    /**
     * Logs the same port that Close reports, then closes the connection. It also clears the
     * outgoing queue so packets meant for the dropped peer never go to the next one. Returns at
     * once when no client is attached.
     */
    private void RemoveClient()
    {
        if(CurrentClient == null)
            return;
        try {
            InetAddress ia = CurrentClient.MySocket.getInetAddress();
            int port;
            if (CurrentClient.Description.StreamType == NetMediaDescription.STREAM_CLIENT)
                port = CurrentClient.MySocket.getPort();
            else
                port = CurrentClient.MySocket.getLocalPort();
            LogMessage("NetMediaSource removing socket for " + ia.getHostAddress() + ":" + port);
            CurrentClient.Close();
            CurrentClient = null;
            outPackets.clear();
        }catch (Exception e)
        {
            LogException(e);
        }
    }

    @Override
    public boolean Open() {
        // Returns false unless the description is a NetMediaDescription. Stop runs first, so any
        // earlier worker is joined before Stopped is cleared and a new worker starts. lastUpdate
        // is set now, so the first status round comes 10 seconds after opening.
        boolean result = false;
        try {
            if(SourceDescription == null || !(SourceDescription instanceof NetMediaDescription))
                return result;

            Stop();
            Stopped = false;
            final NetMediaDescription desc = (NetMediaDescription)SourceDescription;
            lastUpdate = System.currentTimeMillis();

            doThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DoTranscode(desc);
                }
            });
            LogMessage("NetMediaSource.Open for "+desc.Host+":"+desc.Port);

            doThread.start();


            result = true;
        }catch (Exception e) {
            LogException(e);

        }
        return result;
    }

    @Override
    public boolean Process(Resultant resultant, Connector caller) {
        // Only queues the packet; the worker thread does the sending. Samples that arrive while no
        // connection exists are dropped, yet the result is still true once Open has created a
        // worker. The user code ORs codec, resolution and bit rate, which the receiving side
        // splits again with the description's masks.
        boolean result = false;
        try {
            if(SourceDescription == null || doThread == null)
                return result;

            if(resultant != null && !Stopped && resultant.Sample != null && CurrentClient != null ) {
                NetMediaDescription desc = (NetMediaDescription)SourceDescription;
                int usercode = desc.Codec | desc.Resolution;
                usercode |= desc.BitRate;
                NetMediaPacket pPacket = NetMediaPacket.createMediaPacket(resultant.Timestamp,usercode,resultant.Sample);
                outPackets.add(pPacket);
            }
            result = true;
        }catch (Exception e) {
            LogException(e);

        }
        return result;
    }

    @Override
    public boolean Seek(double seconds) {
        // Reports success and has no effect.
        return true;
    }


    @Override
    public boolean SyncUpdate(long time) {
        return true;
    }

    /**
     * Only raises the flag; the worker thread does the close between its own reads and writes.
     */
    public void Reset()
    {
        doReset = true;
    }


    @Override
    public boolean Stop() {
        // Setting Stopped ends the worker loop, which closes the server socket on its way out, and
        // join then waits for that to happen. The queue is cleared first so nothing more is sent.
        // Returns false only if an exception is thrown, such as an interrupted join.
        boolean result = true;
        try {
            outPackets.clear();
            Stopped = true;
            RemoveClient();


            if(doThread != null) {
                doThread.join();
                doThread = null;
            }
        }catch (Exception e)
        {
            LogException(e);
            result = false;
        }
        return result;
    }

    @Override
    public ArrayList<Source> ListSources() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }
}
