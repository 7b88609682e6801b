/*
 * One ADB link to the glasses over USB host bulk transfers. connect claims the ADB interface,
 * sends CNXN and answers AUTH with an RSA key kept in the app's private files; the first time the
 * glasses ask the user to allow debugging, and connect waits for that, reporting it as status.
 * One reader thread demultiplexes OPEN/OKAY/WRTE/CLSE packets onto channels, so many channels
 * can run at once from several threads; writes go out under one lock.
 */
package com.cymezo.glassesprotocol;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * connect is the only way to build a session; Channels come from open, and push runs a sync
 * transfer over one channel. close ends every channel and the USB connection.
 */
public final class AdbSession implements AutoCloseable {
    /**
     * Command words as sent; each header also carries the bitwise complement of its command.
     */
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    /**
     * MAX_DATA is the payload size offered in CNXN, and it also bounds every packet read.
     */
    private static final int VERSION = 0x01000000, MAX_DATA = 256 * 1024;
    /**
     * The user has this long to allow debugging on the glasses before the handshake fails.
     */
    private static final long AUTHORIZE_NANOS = TimeUnit.SECONDS.toNanos(60);
    /** DER prefix of a SHA-1 DigestInfo; ADB signs the 20-byte token as if it were a SHA-1 hash. */
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** One attached glasses device: its USB device, its ADB interface and an optional tap on the traffic. */
    public static final class Pairing {
        final UsbDevice device;
        final UsbInterface adb;
        final Traffic traffic;

        public Pairing(UsbDevice device, UsbInterface adb, Traffic traffic) {
            this.device = device;
            this.adb = adb;
            this.traffic = traffic;
        }

        /** True only for a numeric IPv4 literal, so that resolving it never looks up DNS. */
        public static boolean validAddress(String host) {
            if (host == null || !host.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) return false;
            for (String octet : host.split("\\.")) if (Integer.parseInt(octet) > 255) return false;
            return true;
        }
    }

    /** Sees every packet of the link: sent ones with their payload, received ones with their data. */
    public interface Traffic {
        void sent(int command, int first, int second, byte[] payload);

        void received(int command, int first, int second, byte[] data);
    }

    private final UsbDeviceConnection connection;
    private final UsbEndpoint in, out;
    private final Traffic traffic;
    private final Object writeLock = new Object();
    /**
     * Open and opening channels keyed by local id; a channel removes itself once ended.
     */
    private final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Holds every packet read before the handshake completes.
     */
    private final LinkedBlockingQueue<Packet> handshake = new LinkedBlockingQueue<>();
    private volatile boolean closed, connected;
    /**
     * maxData is 4096 until the device's CNXN sets it; Channel.write cuts data into pieces of this
     * size.
     */
    private int maxData = 4096;

    private AdbSession(UsbDeviceConnection connection, UsbInterface adb, Traffic traffic) {
        this.connection = connection;
        this.traffic = traffic;
        // The last bulk IN and the last bulk OUT endpoint are kept; if either is missing,
        // handshake fails on the null.
        UsbEndpoint found = null, sink = null;
        for (int i = 0; i < adb.getEndpointCount(); i++) {
            UsbEndpoint endpoint = adb.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) found = endpoint;
            else sink = endpoint;
        }
        in = found;
        out = sink;
    }

    public static AdbSession connect(Context context, Pairing pairing, Consumer<String> status,
                                     BooleanSupplier cancelled) throws IOException, InterruptedException {
        UsbManager usb = context.getSystemService(UsbManager.class);
        // A missing UsbManager is treated like a refused open.
        UsbDeviceConnection connection = usb == null ? null : usb.openDevice(pairing.device);
        if (connection == null) throw new IOException("无法打开眼镜 USB 连接");
        // force=true lets Android detach any kernel driver from the interface.
        if (!connection.claimInterface(pairing.adb, true)) {
            connection.close();
            throw new IOException("无法占用眼镜 ADB 接口");
        }
        AdbSession session = new AdbSession(connection, pairing.adb, pairing.traffic);
        try {
            // Any failure closes the session, which also closes the connection that was opened
            // above.
            session.handshake(context, status, cancelled);
            return session;
        } catch (IOException | InterruptedException | RuntimeException e) {
            session.close();
            throw e;
        }
    }

    private void handshake(Context context, Consumer<String> status, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        if (in == null || out == null) throw new IOException("眼镜 ADB 接口缺少端点");
        // The reader starts before CNXN is sent so the reply isn't missed; until connected,
        // dispatch puts every packet into the handshake queue.
        Thread reader = new Thread(this::readLoop, "adb-usb-reader");
        reader.setDaemon(true);
        reader.start();
        send(CNXN, VERSION, MAX_DATA, "host::\0".getBytes(StandardCharsets.US_ASCII));
        // The key is loaded, or created the first time, only after CNXN has gone out.
        KeyPair key = key(context);
        boolean signed = false, offered = false;
        long deadline = System.nanoTime() + AUTHORIZE_NANOS;
        while (true) {
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("已取消连接眼镜");
            if (closed) throw new IOException("眼镜 USB 连接已断开");
            if (System.nanoTime() > deadline) throw new IOException("眼镜授权超时，请在眼镜上允许 USB 调试后重试");
            // A 100 ms poll means cancellation, disconnect and the deadline are each checked at
            // least that often.
            Packet packet = handshake.poll(100, TimeUnit.MILLISECONDS);
            if (packet == null) continue;
            if (packet.command == CNXN) {
                // The device's maximum is clamped to 1024..MAX_DATA: 4096 stays 4096, while
                // 1,048,576 becomes 262,144.
                maxData = Math.max(1024, Math.min(MAX_DATA, packet.second));
                // From here on dispatch sends packets to channels instead of the handshake queue.
                connected = true;
                return;
            }
            // Only AUTH packets of type 1 are handled, and each of them carries a token.
            if (packet.command != AUTH || packet.first != 1) continue;
            try {
                // The first token is signed with the stored key; a second one means that key is
                // unknown, so the public key is offered once and the user is prompted, and further
                // tokens are ignored until CNXN or the deadline.
                if (!signed) {
                    signed = true;
                    send(AUTH, 2, 0, sign(key.getPrivate(), packet.data));
                } else if (!offered) {
                    offered = true;
                    send(AUTH, 3, 0, publicKey((RSAPublicKey) key.getPublic()));
                    status.accept("请在眼镜上允许 USB 调试授权");
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("无法签名眼镜授权", e);
            }
        }
    }

    private static KeyPair key(Context context) throws IOException {
        // The key pair lives in app-private files, the private key as PKCS#8 DER and the public
        // key as X.509 DER.
        File privateFile = new File(context.getFilesDir(), "adbkey");
        File publicFile = new File(context.getFilesDir(), "adbkey.pub");
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (privateFile.isFile() && publicFile.isFile()) {
                return new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicFile.toPath()))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateFile.toPath()))));
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            Files.write(privateFile.toPath(), pair.getPrivate().getEncoded());
            Files.write(publicFile.toPath(), pair.getPublic().getEncoded());
            return pair;
        } catch (GeneralSecurityException e) {
            throw new IOException("无法创建 ADB 密钥", e);
        }
    }

    private static byte[] sign(PrivateKey key, byte[] token) throws GeneralSecurityException {
        // NONEwithRSA applies PKCS#1 v1.5 padding to exactly the bytes given, here SHA1_INFO
        // followed by the token.
        Signature signature = Signature.getInstance("NONEwithRSA");
        signature.initSign(key);
        signature.update(SHA1_INFO);
        signature.update(token);
        return signature.sign();
    }

    /** The public key in ADB's own form: modulus words, n0inv, modulus, R^2 mod n and exponent, in base64. */
    private static byte[] publicKey(RSAPublicKey key) {
        // 64 words of 32 bits fit the 2048-bit modulus generated in key; the buffer is 4 + 4 + 256
        // + 256 + 4 = 524 bytes.
        int words = 64;
        BigInteger n = key.getModulus(), r32 = BigInteger.ONE.shiftLeft(32);
        ByteBuffer buffer = ByteBuffer.allocate(12 + words * 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(words);
        // n0inv is −n⁻¹ mod 2³², computed from the modulus's lowest 32 bits.
        buffer.putInt(n.mod(r32).modInverse(r32).negate().mod(r32).intValue());
        putWords(buffer, n, words);
        // With R = 2^2048, R² is 2^4096, which is 1 shifted left by 64 × 64 bits.
        putWords(buffer, BigInteger.ONE.shiftLeft(words * 64).mod(n), words);
        buffer.putInt(key.getPublicExponent().intValue());
        String text = Base64.encodeToString(buffer.array(), Base64.NO_WRAP) + " glassesbridge@phone\0";
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void putWords(ByteBuffer buffer, BigInteger value, int words) {
        BigInteger mask = BigInteger.ONE.shiftLeft(32).subtract(BigInteger.ONE);
        // Words are written least significant first, each in little-endian order.
        for (int i = 0; i < words; i++) buffer.putInt(value.shiftRight(32 * i).and(mask).intValue());
    }

    void send(int command, int first, int second, byte[] payload) throws IOException {
        // The checksum is the unsigned sum of the payload bytes.
        int sum = 0;
        for (byte b : payload) sum += b & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(first).putInt(second).putInt(payload.length).putInt(sum).putInt(~command);
        // Under the lock the traffic tap sees packets in the order they are written, and the
        // header and payload of one packet are never interleaved with another's.
        synchronized (writeLock) {
            if (closed) throw new IOException("眼镜 USB 连接已断开");
            if (traffic != null) traffic.sent(command, first, second, payload);
            transfer(header.array(), 24);
            if (payload.length > 0) transfer(payload, payload.length);
        }
    }

    private void transfer(byte[] data, int length) throws IOException {
        for (int offset = 0; offset < length; ) {
            // Each bulk call may send part of the data and waits up to 2 s; a failed or empty
            // transfer closes the whole session.
            int sent = connection.bulkTransfer(out, data, offset, length - offset, 2000);
            if (sent <= 0) {
                close();
                throw new IOException("眼镜 USB 写入失败");
            }
            offset += sent;
        }
    }

    private void readFully(byte[] target, int length) throws IOException {
        for (int offset = 0; offset < length; ) {
            if (closed) throw new IOException("closed");
            // Short 500 ms waits let a closed session be noticed; an error while still open is
            // taken as a timeout and retried after a yield, and a zero count just loops.
            int count = connection.bulkTransfer(in, target, offset, length - offset, 500);
            if (count > 0) offset += count;
            else if (count < 0 && closed) throw new IOException("closed");
            else if (count < 0) Thread.yield();
        }
    }

    /**
     * The only reader of the IN endpoint; any error closes the session, which ends every channel.
     */
    private void readLoop() {
        byte[] header = new byte[24];
        try {
            while (!closed) {
                readFully(header, 24);
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = fields.getInt(), first = fields.getInt(), second = fields.getInt(),
                        length = fields.getInt();
                // A length outside 0..MAX_DATA is refused before any buffer is allocated for it.
                if (length < 0 || length > MAX_DATA) throw new IOException("bad ADB packet");
                byte[] data = new byte[length];
                readFully(data, length);
                // The tap sees each packet before it is dispatched.
                if (traffic != null) traffic.received(command, first, second, data);
                dispatch(new Packet(command, first, second, data));
            }
        } catch (IOException | RuntimeException e) {
            close();
        }
    }

    private void dispatch(Packet packet) throws IOException {
        if (!connected) {
            handshake.add(packet);
            return;
        }
        // Device packets name our local id in second and their own id in first.
        Channel channel = channels.get(packet.second);
        if (channel == null) {
            // Data or acknowledgements for an unknown local id are answered with a CLSE naming the
            // device's id.
            if (packet.command == WRTE || packet.command == OKAY) send(CLSE, 0, packet.first, new byte[0]);
            return;
        }
        if (packet.command == OKAY) channel.okay(packet.first);
        else if (packet.command == WRTE) {
            channel.arrived(packet.data);
            // Each WRTE is acknowledged as soon as it is queued, not when the reader consumes it.
            send(OKAY, channel.local, packet.first, new byte[0]);
        } else if (packet.command == CLSE) channel.ended();
    }

    public Channel open(String service) throws IOException {
        // Without a deadline, the open and every later read wait until an answer comes or the
        // session closes.
        return open(service, Long.MAX_VALUE);
    }

    /** The deadline is a System.nanoTime value that bounds the open and every later read. */
    public Channel open(String service, long deadlineNanos) throws IOException {
        // The channel is registered before OPEN is sent, so the device's answer finds it.
        Channel channel = new Channel(nextId.getAndIncrement(), deadlineNanos);
        channels.put(channel.local, channel);
        send(OPEN, channel.local, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
        try {
            channel.awaitOpen();
        } catch (IOException e) {
            channel.close();
            throw e;
        }
        return channel;
    }

    public void push(InputStream data, String remotePath) throws IOException {
        try (Channel sync = open("sync:")) {
            // The mode is written in decimal: 420 is octal 0644.
            byte[] path = (remotePath + ",420").getBytes(StandardCharsets.UTF_8);
            sync.write(syncRequest("SEND", path.length, path, path.length));
            // Each DATA request carries up to 64 KiB, and sync.write cuts it further into
            // maxData-sized WRTE packets.
            byte[] buffer = new byte[64 * 1024];
            for (int count; (count = data.read(buffer)) >= 0; ) {
                if (count > 0) sync.write(syncRequest("DATA", count, buffer, count));
            }
            // DONE carries the modification time in seconds.
            sync.write(syncRequest("DONE", (int) (System.currentTimeMillis() / 1000), new byte[0], 0));
            // The reply is a 4-byte id and a 4-byte little-endian length; a failure message is
            // read up to 4096 bytes.
            DataInputStream reply = new DataInputStream(sync.input());
            byte[] id = new byte[4];
            reply.readFully(id);
            byte[] size = new byte[4];
            reply.readFully(size);
            if (!"OKAY".equals(new String(id, StandardCharsets.US_ASCII))) {
                byte[] message = new byte[Math.min(4096, ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt())];
                reply.readFully(message);
                throw new IOException("推送失败: " + new String(message, StandardCharsets.UTF_8));
            }
            sync.write(syncRequest("QUIT", 0, new byte[0], 0));
        }
    }

    private static byte[] syncRequest(String id, int value, byte[] body, int length) {
        // A sync request is its 4-character id, a little-endian int and then length bytes of body.
        ByteBuffer buffer = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(value).put(body, 0, length);
        return buffer.array();
    }

    public boolean isClosed() { return closed; }

    @Override public void close() {
        // Checking and setting under the lock makes close run only once when several threads call
        // it.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        // Channels are ended before the connection closes, so blocked reads return end of stream
        // instead of waiting on it.
        for (Channel channel : channels.values()) channel.ended();
        connection.close();
    }

    private static final class Packet {
        final int command, first, second;
        final byte[] data;

        Packet(int command, int first, int second, byte[] data) {
            this.command = command;
            this.first = first;
            this.second = second;
            this.data = data;
        }
    }

    /** One ADB stream; reads wake on close from any thread, and writes wait for the device's OKAY. */
    public final class Channel implements AutoCloseable {
        /**
         * OPENING until the first OKAY, OPEN_STATE after it, and ENDED from CLSE, local close or
         * session close; ENDED is never left.
         */
        private static final int OPENING = 0, OPEN_STATE = 1, ENDED = 2;
        final int local;
        private final long deadline;
        /**
         * A zero-length array is the end-of-stream marker; arrived drops empty data, so only ended
         * can queue one.
         */
        private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
        /**
         * remote is the device's id, taken from the first OKAY.
         */
        private int state = OPENING, remote;
        /**
         * Set by each OKAY and cleared before each WRTE, so it shows the device has accepted the
         * last piece.
         */
        private boolean ready;
        private final InputStream input = new InputStream() {
            // current and position keep the unread rest of the last chunk between reads.
            private byte[] current = new byte[0];
            private int position;

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                // The byte is returned unsigned, so -1 only ever means end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] target, int offset, int length) throws IOException {
                if (length == 0) return 0;
                while (position >= current.length) {
                    byte[] next = take();
                    // The end marker gives -1, and so does every later read, because take then
                    // finds the channel ended with an empty queue.
                    if (next == null) return -1;
                    current = next;
                    position = 0;
                }
                int count = Math.min(length, current.length - position);
                System.arraycopy(current, position, target, offset, count);
                position += count;
                return count;
            }
        };

        Channel(int local, long deadline) {
            this.local = local;
            this.deadline = deadline;
        }

        private byte[] take() throws IOException {
            try {
                while (true) {
                    // A 50 ms poll lets the end state and the deadline be rechecked while no data
                    // is queued.
                    byte[] next = incoming.poll(50, TimeUnit.MILLISECONDS);
                    if (next != null) return next.length == 0 ? null : next;
                    synchronized (this) { if (state == ENDED && incoming.isEmpty()) return null; }
                    // The deadline bounds every read, not only the open, and comparing by
                    // difference keeps it correct when nanoTime wraps.
                    if (System.nanoTime() - deadline > 0) throw new IOException("读取眼镜数据超时");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        synchronized void okay(int remoteId) {
            // The first OKAY opens the channel; each later one only acknowledges a write.
            if (state == OPENING) {
                remote = remoteId;
                state = OPEN_STATE;
            }
            ready = true;
            notifyAll();
        }

        void arrived(byte[] data) { if (data.length > 0) incoming.add(data); }

        /**
         * Safe to call more than once: the end marker is queued only on the first call, and
         * removing the channel makes dispatch answer its later packets with CLSE.
         */
        synchronized void ended() {
            boolean wasOpen = state != ENDED;
            state = ENDED;
            channels.remove(local);
            if (wasOpen) incoming.add(new byte[0]);
            notifyAll();
        }

        synchronized void awaitOpen() throws IOException {
            while (state == OPENING) waitUntilDeadline();
            // A CLSE in place of OKAY means the device refused the service.
            if (state == ENDED) throw new IOException("眼镜拒绝了服务");
        }

        private void waitUntilDeadline() throws IOException {
            // Without a deadline the wait goes in 100 ms steps; with one, at most 100 ms at a time
            // until it passes, so 250 ms left gives waits of 100, 100 and 50.
            long left = deadline == Long.MAX_VALUE ? 100 : TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) throw new IOException("眼镜响应超时");
            try {
                wait(Math.min(100, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            // The session's close is noticed here, so waiters leave even if no packet ever wakes
            // them.
            if (closed && state != ENDED) ended();
        }

        public InputStream input() { return input; }

        public void write(byte[] data) throws IOException {
            for (int offset = 0; offset < data.length; ) {
                // Writes go one piece at a time: 10,000 bytes with maxData 4096 become 4096, 4096
                // and 1808, each waiting for its OKAY.
                int count = Math.min(maxData, data.length - offset);
                synchronized (this) {
                    if (state != OPEN_STATE) throw new IOException("眼镜通道已关闭");
                    // ready is cleared before sending, so an OKAY that arrives before the wait
                    // below starts is not missed.
                    ready = false;
                }
                // The send runs outside this channel's lock, so the reader thread can take the
                // lock to deliver the OKAY.
                send(WRTE, local, remote, Arrays.copyOfRange(data, offset, offset + count));
                synchronized (this) {
                    while (!ready && state == OPEN_STATE) waitUntilDeadline();
                    // Ending while waiting fails the write, because the device never acknowledged
                    // the piece.
                    if (!ready) throw new IOException("眼镜通道已关闭");
                }
                offset += count;
            }
        }

        @Override public void close() {
            int remoteId;
            synchronized (this) {
                // The remote id is read and the channel ended under the lock; the CLSE is sent
                // outside it, and not at all once the session is closed.
                if (state == ENDED) return;
                remoteId = remote;
                ended();
            }
            try { if (!closed) send(CLSE, local, remoteId, new byte[0]); } catch (IOException ignored) { }
        }
    }
}
