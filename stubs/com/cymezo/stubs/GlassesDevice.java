/*
 * Stand-in, not app code: a pair of glasses on the USB cable. It is attached to Robolectric's
 * UsbManager as a device with an ADB interface and answers the ADB protocol on it: CNXN, AUTH (a new
 * key is accepted after a short prompt, as the user allowing debugging), OPEN/OKAY/WRTE/CLSE, the
 * sync push (files kept in memory), the shell commands the app sends, and a scrcpy-like server that
 * the app's server command starts: it listens on localabstract:scrcpy_<scid> (or leqi_camera_<id>
 * for the camera) and streams stubs/glasses-screen.h264 and stubs/glasses-sound.aac in the layout
 * the app reads, and records and prints the control messages it gets.
 */
package com.cymezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public final class GlassesDevice {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final int CHUNK = 4096;
    /** The model name; the RG- series has the single-colour green display. */
    static final String MODEL = "RG-glasses";
    static volatile GlassesDevice attached;

    public final UsbDevice device;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> shellCommands = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> controlMessages = Collections.synchronizedList(new ArrayList<>());
    public final List<String> refused = Collections.synchronizedList(new ArrayList<>());
    public volatile int menuIndex;
    public volatile long promptMillis = 300;
    private final List<BigInteger> allowedKeys = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, LinkedBlockingQueue<Stream>> listening = new ConcurrentHashMap<>();

    private GlassesDevice(UsbDevice device) { this.device = device; }

    /** Plugs the glasses in: a UsbDevice with one ADB interface, permission already granted. */
    public static GlassesDevice attach(Context context) {
        UsbInterface adb = new UsbInterface(0, 0, "ADB Interface", UsbConstants.USB_CLASS_VENDOR_SPEC, 0x42, 1);
        adb.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "adb", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{adb});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2bc5, 0x0001, 0, 0, 0, "Stand-in",
                "Glasses", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        GlassesDevice glasses = new GlassesDevice(device);
        attached = glasses;
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return glasses;
    }

    public void detach(Context context) {
        attached = null;
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
    }

    /** One USB connection: the device end of the ADB link. */
    final class Link {
        private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        private final AtomicInteger nextId = new AtomicInteger(1);
        private final byte[] token = new byte[20];
        private byte[] pending;
        private int pendingOffset;
        private volatile boolean closed;

        int toPhone(byte[] buffer, int offset, int length, int timeout) {
            try {
                if (pending == null || pendingOffset == pending.length) {
                    pending = outgoing.poll(timeout, TimeUnit.MILLISECONDS);
                    pendingOffset = 0;
                    if (pending == null) return closed ? -1 : 0;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
            int count = Math.min(length, pending.length - pendingOffset);
            System.arraycopy(pending, pendingOffset, buffer, offset, count);
            pendingOffset += count;
            return count;
        }

        synchronized int fromPhone(byte[] buffer, int offset, int length) {
            if (closed) return -1;
            incoming.write(buffer, offset, length);
            byte[] all = incoming.toByteArray();
            int used = 0;
            while (all.length - used >= 24) {
                ByteBuffer header = ByteBuffer.wrap(all, used, 24).order(ByteOrder.LITTLE_ENDIAN);
                // Only the command, the two arguments and the payload size are read. The checksum
                // and magic words are skipped, while adbd drops a packet whose magic is not the
                // inverted command.
                int command = header.getInt(), first = header.getInt(), second = header.getInt(), size = header.getInt();
                if (all.length - used < 24 + size) break;
                byte[] data = Arrays.copyOfRange(all, used + 24, used + 24 + size);
                used += 24 + size;
                handle(command, first, second, data);
            }
            incoming.reset();
            incoming.write(all, used, all.length - used);
            return length;
        }

        void send(int command, int first, int second, byte[] data) {
            ByteBuffer packet = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            int sum = 0;
            for (byte b : data) sum += b & 0xff;
            packet.putInt(command).putInt(first).putInt(second).putInt(data.length).putInt(sum).putInt(~command).put(data);
            outgoing.add(packet.array());
        }

        private void handle(int command, int first, int second, byte[] data) {
            if (command == CNXN) {
                new SecureRandom().nextBytes(token);
                send(AUTH, 1, 0, token);
            } else if (command == AUTH && first == 2) {
                if (signedByAllowedKey(data)) connected();
                else send(AUTH, 1, 0, token);
            } else if (command == AUTH && first == 3) {
                BigInteger modulus = modulus(data);
                Thread prompt = new Thread(() -> {
                    sleep(promptMillis);
                    allowedKeys.add(modulus);
                    connected();
                }, "glasses-debug-prompt");
                prompt.setDaemon(true);
                prompt.start();
            } else if (command == OPEN) {
                String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                open(first, service);
            } else if (command == WRTE) {
                Stream stream = streams.get(second);
                if (stream != null) {
                    send(OKAY, second, first, new byte[0]);
                    stream.input.add(data);
                }
            } else if (command == OKAY) {
                Stream stream = streams.get(second);
                if (stream != null) stream.okays.add(Boolean.TRUE);
            } else if (command == CLSE) {
                Stream stream = streams.remove(second);
                if (stream != null) stream.ended();
            }
        }

        private void connected() {
            send(CNXN, 0x01000000, CHUNK, ("device::ro.product.model=" + MODEL + ";").getBytes(StandardCharsets.US_ASCII));
        }

        private boolean signedByAllowedKey(byte[] signature) {
            synchronized (allowedKeys) {
                for (BigInteger modulus : allowedKeys) {
                    try {
                        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                                new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
                        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher.init(Cipher.DECRYPT_MODE, key);
                        byte[] digestInfo = cipher.doFinal(signature);
                        // Only the last 20 bytes of the decrypted block are compared with the
                        // token. adbd verifies the whole PKCS#1 SHA-1 DigestInfo.
                        if (Arrays.equals(Arrays.copyOfRange(digestInfo, digestInfo.length - 20, digestInfo.length), token))
                            return true;
                    } catch (Exception notThisKey) {
                        // Try the next key.
                    }
                }
            }
            return false;
        }

        private void open(int phoneId, String service) {
            Stream stream = new Stream(this, nextId.getAndIncrement(), phoneId);
            LinkedBlockingQueue<Stream> server = service.startsWith("localabstract:")
                    ? listening.get(service.substring(14)) : null;
            if (service.startsWith("localabstract:") && server == null) {
                refused.add(service);
                send(CLSE, 0, phoneId, new byte[0]);
                return;
            }
            streams.put(stream.id, stream);
            send(OKAY, stream.id, phoneId, new byte[0]);
            if (server != null) {
                server.add(stream);
                return;
            }
            Thread worker = new Thread(() -> {
                try {
                    serve(stream, service);
                } catch (IOException | RuntimeException ended) {
                    // The phone closed the stream or the link.
                } finally {
                    stream.close();
                }
            }, "glasses-" + service.split("[: ]")[0]);
            worker.setDaemon(true);
            worker.start();
        }

        void close() {
            closed = true;
            for (Stream stream : streams.values()) stream.ended();
        }
    }

    /** One ADB stream as the device sees it. */
    final class Stream {
        final Link link;
        final int id, phoneId;
        final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<Boolean> okays = new LinkedBlockingQueue<>();
        private volatile boolean ended;

        Stream(Link link, int id, int phoneId) {
            this.link = link;
            this.id = id;
            this.phoneId = phoneId;
        }

        final InputStream in = new InputStream() {
            private byte[] chunk = new byte[0];
            private int position;

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] target, int offset, int length) throws IOException {
                while (position == chunk.length) {
                    if (ended && input.isEmpty()) return -1;
                    try {
                        byte[] next = input.poll(100, TimeUnit.MILLISECONDS);
                        if (next != null) {
                            chunk = next;
                            position = 0;
                        }
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                int count = Math.min(length, chunk.length - position);
                System.arraycopy(chunk, position, target, offset, count);
                position += count;
                return count;
            }
        };

        void write(byte[] data) throws IOException {
            for (int offset = 0; offset < data.length; offset += CHUNK) {
                if (ended || link.closed) throw new IOException("stream closed");
                link.send(WRTE, id, phoneId, Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK)));
                try {
                    while (okays.poll(100, TimeUnit.MILLISECONDS) == null) {
                        if (ended || link.closed) throw new IOException("stream closed");
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }

        void ended() { ended = true; }

        void close() {
            if (link.streams.remove(id) != null) link.send(CLSE, id, phoneId, new byte[0]);
            ended = true;
        }
    }

    private void serve(Stream stream, String service) throws IOException {
        if (service.equals("sync:")) {
            sync(stream);
            return;
        }
        if (!service.startsWith("shell:")) {
            refused.add(service);
            return;
        }
        String command = service.substring(6);
        shellCommands.add(command);
        // Apart from the scrcpy server and the menu_index reply, the shell here differs from a
        // device shell. echo returns its text as is, without quoting or expansion. Commands naming
        // media.camera or thermalservice get fixed short texts. rm -f only drops the file from the
        // in-memory map. Any other command is recorded and closed with no output, where a device
        // shell would run it.
        if (command.startsWith("echo ")) stream.write((command.substring(5) + "\n").getBytes(StandardCharsets.UTF_8));
        else if (command.contains("com.genymobile.scrcpy.Server")) server(stream, command);
        else if (command.contains("menu_index")) stream.write((menuIndex + "\n").getBytes(StandardCharsets.US_ASCII));
        else if (command.startsWith("rm -f ")) files.remove(command.substring(6).trim());
        else if (command.contains("media.camera"))
            stream.write("Camera HAL device 0\n  Facing: BACK\n  Orientation: 90\n".getBytes(StandardCharsets.US_ASCII));
        else if (command.contains("thermalservice")) stream.write("Thermal Status: 0\n".getBytes(StandardCharsets.US_ASCII));
    }

    private void sync(Stream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream.in);
        String path = null;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        while (true) {
            byte[] header = new byte[8];
            in.readFully(header);
            String id = new String(header, 0, 4, StandardCharsets.US_ASCII);
            int value = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (id.equals("QUIT")) return;
            if (id.equals("DONE")) {
                files.put(path, file.toByteArray());
                file.reset();
                stream.write("OKAY\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
                continue;
            }
            // Ids other than SEND, DATA, DONE and QUIT have their body read and dropped with no
            // reply, where adbd's sync service would answer requests such as STAT or RECV. The
            // ",mode" suffix of SEND is discarded.
            byte[] body = new byte[value];
            in.readFully(body);
            if (id.equals("SEND")) path = new String(body, StandardCharsets.UTF_8).replaceFirst(",[0-9]+$", "");
            else if (id.equals("DATA")) file.write(body);
        }
    }

    /** The scrcpy-like server: the shell stays open while it listens; its sockets come in the order video, audio, control. */
    private void server(Stream shell, String command) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (String word : command.split(" ")) {
            int equals = word.indexOf('=');
            if (equals > 0) options.put(word.substring(0, equals), word.substring(equals + 1));
        }
        boolean camera = "camera".equals(options.get("video_source"));
        String name = (camera ? "leqi_camera_" : "scrcpy_") + options.get("scid");
        List<String> sockets = new ArrayList<>();
        if (!"false".equals(options.get("video"))) sockets.add("video");
        if ("true".equals(options.get("audio"))) sockets.add("audio");
        if ("true".equals(options.get("control"))) sockets.add("control");
        LinkedBlockingQueue<Stream> accepted = new LinkedBlockingQueue<>();
        listening.put(name, accepted);
        try {
            if (camera) shell.write("LEQI_CAMERA_FOCAL 1.2 1.2\n".getBytes(StandardCharsets.US_ASCII));
            for (String socket : sockets) {
                Stream stream = null;
                while (stream == null) {
                    if (shell.ended) return;
                    stream = accepted.poll(100, TimeUnit.MILLISECONDS);
                }
                Stream opened = stream;
                Thread worker = new Thread(() -> {
                    try {
                        if (socket.equals("video")) video(opened, options);
                        else if (socket.equals("audio")) audio(opened);
                        else control(opened);
                    } catch (IOException | RuntimeException ended) {
                        // The phone closed this socket.
                    } finally {
                        opened.close();
                    }
                }, "glasses-" + socket);
                worker.setDaemon(true);
                worker.start();
            }
            for (double t = 1; !shell.ended; t += 0.1) {
                if (camera) {
                    double half = Math.sin(t) * 0.2;
                    shell.write(String.format(java.util.Locale.US, "LEQI_POSE %.1f 0 %.4f 0 %.4f\n", t, Math.sin(half),
                            Math.cos(half)).getBytes(StandardCharsets.US_ASCII));
                }
                sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listening.remove(name);
        }
    }

    private void video(Stream stream, Map<String, String> options) throws IOException {
        boolean camera = "camera".equals(options.get("video_source"));
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        if (!"false".equals(options.get("send_dummy_byte"))) start.write(0);
        if (!camera && !"false".equals(options.get("send_device_meta"))) start.write(Arrays.copyOf(MODEL.getBytes(StandardCharsets.US_ASCII), 64), 0, 64);
        start.write(new byte[]{0x68, 0x32, 0x36, 0x34}, 0, 4);
        stream.write(start.toByteArray());
        byte[] sample = Files.readAllBytes(Paths.get("stubs/glasses-screen.h264"));
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        List<byte[]> frames = new ArrayList<>();
        List<Boolean> keys = new ArrayList<>();
        for (byte[] unit : units(sample)) {
            int type = unit[0] & 0x1f;
            ByteArrayOutputStream target = type == 7 || type == 8 ? config : new ByteArrayOutputStream();
            target.write(new byte[]{0, 0, 0, 1}, 0, 4);
            target.write(unit, 0, unit.length);
            if (type == 1 || type == 5) {
                frames.add(target.toByteArray());
                keys.add(type == 5);
            }
        }
        stream.write(packet(Long.MIN_VALUE | 160, 120, null));
        stream.write(packet(1L << 62, 0, config.toByteArray()));
        for (long pts = 0, i = 0; ; i++, pts += 100_000) {
            int index = (int) (i % frames.size());
            stream.write(packet((keys.get(index) ? 1L << 61 : 0) | pts, 0, frames.get(index)));
            sleep(100);
        }
    }

    private void audio(Stream stream) throws IOException {
        byte[] adts = Files.readAllBytes(Paths.get("stubs/glasses-sound.aac"));
        stream.write(new byte[]{0, 0x61, 0x61, 0x63});
        int profile = (adts[2] & 0xc0) >> 6, rate = (adts[2] & 0x3c) >> 2,
                channels = ((adts[2] & 1) << 2) | ((adts[3] & 0xc0) >> 6);
        stream.write(packet(1L << 62, 0, new byte[]{(byte) (((profile + 1) << 3) | (rate >> 1)),
                (byte) (((rate & 1) << 7) | (channels << 3))}));
        for (long pts = 0; ; ) {
            for (int offset = 0; offset + 7 < adts.length; pts += 1024L * 1_000_000 / 44_100) {
                int length = ((adts[offset + 3] & 3) << 11) | ((adts[offset + 4] & 0xff) << 3) | ((adts[offset + 5] & 0xe0) >> 5);
                int header = (adts[offset + 1] & 1) == 0 ? 9 : 7;
                stream.write(packet(pts, 0, Arrays.copyOfRange(adts, offset + header, offset + length)));
                offset += length;
                sleep(23);
            }
        }
    }

    private void control(Stream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream.in);
        while (true) {
            int type = in.readUnsignedByte();
            // Lengths are known only for key messages (type 0, 14 bytes) and touch messages (type
            // 2, 32 bytes). Any other type is read as its type byte alone, although scrcpy's other
            // control messages, such as text or scroll, carry further bytes.
            byte[] message = new byte[type == 0 ? 14 : type == 2 ? 32 : 1];
            message[0] = (byte) type;
            in.readFully(message, 1, message.length - 1);
            controlMessages.add(message);
            ByteBuffer fields = ByteBuffer.wrap(message);
            int keycode = fields.getInt(2);
            if (type == 0) System.out.println("glasses: key " + keycode + " action " + message[1]);
            if (type == 2) System.out.println("glasses: touch action " + message[1] + " at " + fields.getInt(10) + "," + fields.getInt(14)
                    + " of " + fields.getShort(18) + "x" + fields.getShort(20));
            int menu = menuIndex;
            if (type == 0 && message[1] == 0 && keycode == 22) menuIndex = Math.min(4, menuIndex + 1);
            if (type == 0 && message[1] == 0 && keycode == 21) menuIndex = Math.max(0, menuIndex - 1);
            if (menuIndex != menu) System.out.println("glasses: launcher menu at " + menuIndex);
        }
    }

    /** A media packet: header and size, then the payload (none for dimensions, where size is the height). */
    private static byte[] packet(long header, int size, byte[] payload) {
        int length = payload == null ? 0 : payload.length;
        ByteBuffer buffer = ByteBuffer.allocate(12 + length).putLong(header).putInt(payload == null ? size : length);
        if (payload != null) buffer.put(payload);
        return buffer.array();
    }

    static List<byte[]> units(byte[] stream) {
        List<byte[]> result = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                if (start >= 0) result.add(trimmed(stream, start, i));
                start = i + 3;
            }
        }
        if (start >= 0) result.add(trimmed(stream, start, stream.length));
        return result;
    }

    private static byte[] trimmed(byte[] stream, int start, int end) {
        while (end > start && stream[end - 1] == 0) end--;
        return Arrays.copyOfRange(stream, start, end);
    }

    /** The modulus of a key in ADB's form: base64 of word count, n0inv, modulus (little endian), ... */
    private static BigInteger modulus(byte[] data) {
        String text = new String(data, StandardCharsets.US_ASCII).trim().split("[ \0]")[0];
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt();
        byte[] modulus = new byte[words * 4];
        key.get(modulus);
        for (int i = 0; i < modulus.length / 2; i++) {
            byte swap = modulus[i];
            modulus[i] = modulus[modulus.length - 1 - i];
            modulus[modulus.length - 1 - i] = swap;
        }
        return new BigInteger(1, modulus);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
