/*
 * Watches multiplexed channel traffic for channels opened to a scrcpy local abstract socket,
 * parses their video stream and passes encoded packets to PreviewFrames. possibleOpen is a cheap
 * static pre-check on a command and payload length, and open registers a channel from its
 * destination payload. observes tells the caller whether a write belongs to a tracked channel, and
 * data feeds it bytes. closed drops the channel. Only one stream at a time is active and may drive
 * the frames; losing the active stream resets them. firstFrame runs once, after the first packet
 * that frames.add accepts.
 */
package com.cymezo.glassesbridge;

import com.genymobile.scrcpy.model.HudDisplayMode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class NativeVideoTap {
    private static final long CONFIG = 1L << 62;
    private static final long KEY = 1L << 61;
    /**
     * Mask for the low 61 bits, the presentation timestamp, below the CONFIG and KEY flag bits.
     */
    private static final long PTS_MASK = KEY - 1;
    private static final int AVC = 0x68323634;
    private static final int AAC = 0x00616163;
    private static final int MAX_FRAME = 4 * 1024 * 1024;
    private static final int MAX_CHANNELS = 8;

    private static final int OPEN = 0x4e45504f;
    private static final int CLSE = 0x45534c43;
    private static final int WRTE = 0x45545257;

    private final PreviewFrames frames;
    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private Stream active;
    private Runnable firstFrame;

    NativeVideoTap(PreviewFrames frames, Runnable firstFrame) {
        this.frames = frames;
        this.firstFrame = firstFrame;
    }

    void open(int localId, byte[] payload) {
        // At most eight channels are tracked at once; further opens are ignored, not queued.
        if (streams.size() >= MAX_CHANNELS) return;

        String command = new String(payload, StandardCharsets.US_ASCII);
        // The payload must be exactly the socket name, optionally with an underscore and eight
        // lowercase hex digits, and it must end with a NUL; anything else is not tracked.
        if (command.matches("localabstract:scrcpy(?:_[0-9a-f]{8})?\\x00")) {
            streams.put(localId, new Stream());
        }
    }

    static boolean possibleOpen(int command, int payloadLength) {
        return command == OPEN && payloadLength >= 0x15 && payloadLength <= 0x20;
    }

    boolean observes(int command, int localId) {
        return command == WRTE && streams.containsKey(localId);
    }

    void closed(int command, int localId) {
        if (command != CLSE) return;
        release(streams.remove(localId));
    }

    private void release(Stream stream) {
        if (stream != null && stream == active) {
            active = null;
            frames.reset();
        }
    }

    /**
     * On a stream error, remove(localId, stream) drops the entry only if it still maps to this
     * stream, so a newer channel that reused the id is left alone.
     */
    void data(int localId, byte[] source, int offset, int length) {
        Stream stream = streams.get(localId);
        if (stream == null) return;
        if (!stream.feed(ByteBuffer.wrap(source, offset, length))) {
            streams.remove(localId, stream);
            release(stream);
        }
    }

    /**
     * Copies only what is still missing for target to reach position total, by narrowing the
     * source limit and then restoring it. Repeated calls therefore gather a fixed-size field
     * across split chunks; with total 4, target at 1 and 10 bytes available, it copies 3.
     */
    private static void transfer(ByteBuffer source, ByteBuffer target, int total) {
        int amount = Math.min(source.remaining(), total - target.position());
        if (amount <= 0) return;
        int limit = source.limit();
        ((Buffer) source).limit(source.position() + amount);
        target.put(source);
        ((Buffer) source).limit(limit);
    }

    private final class Stream {
        private final ByteBuffer prefix = ByteBuffer.allocate(69);
        private final ByteBuffer header = ByteBuffer.allocate(12);
        private ByteBuffer body;
        private boolean identified, greenDisplay;
        private int width, height;
        private long flags;

        /**
         * Returns false on any malformed or unexpected input, which makes data drop the channel.
         * Returns true when the chunk is used up, even if a field is only partly filled.
         */
        boolean feed(ByteBuffer source) {
            if (!identified) {
                transfer(source, prefix, 4);
                if (prefix.position() < 4) return true;
                // The first byte must be zero, and a stream whose first four bytes equal AAC is
                // rejected.
                if (prefix.get(0) != 0 || prefix.getInt(0) == AAC) {
                    return false;
                }

                transfer(source, prefix, 5);
                if (prefix.position() < 5) return true;
                // If the codec id is not at offset 1, a 69-byte prefix is expected instead: a
                // NUL-padded model name in bytes 1 to 64 and the codec id at 65. The model only
                // selects the single-green display mode.
                if (prefix.getInt(1) != AVC) {
                    transfer(source, prefix, 69);
                    if (prefix.position() < 69) return true;
                    if (prefix.getInt(65) != AVC) return false;

                    int end = 1;
                    while (end < 65 && prefix.get(end) != 0) end++;
                    String model = new String(prefix.array(), 1, end - 1,
                            StandardCharsets.UTF_8);
                    greenDisplay =
                            HudDisplayMode.fromModel(model) == HudDisplayMode.SINGLE_GREEN;
                }
                // A second stream that identifies itself while another is active is rejected
                // rather than taking over.
                if (active != null) return false;
                active = this;
                identified = true;
            }

            while (source.hasRemaining()) {
                if (body == null) {
                    transfer(source, header, header.capacity());
                    if (header.hasRemaining()) return true;
                    // Each packet starts with a 12-byte big-endian header holding an 8-byte
                    // flags/PTS word and a 4-byte size.
                    flags = header.getLong(0);
                    int size = header.getInt(8);
                    ((Buffer) header).clear();
                    // A negative word (top bit set) carries the video size instead of a packet.
                    // For example 0x8000000000000500 with size 720 gives width 1280 and height
                    // 720, and both must lie between 1 and 4096.
                    if (flags < 0) {
                        width = (int) flags;
                        height = size;
                        if (width < 1 || width > 4096 || height < 1 || height > 4096) {
                            return false;
                        }
                        frames.reset();
                    } else if (width == 0 || size < 1 || size > MAX_FRAME) {
                        return false;
                    } else {
                        body = ByteBuffer.allocate(size);
                    }
                } else {
                    transfer(source, body, body.capacity());
                    if (body.hasRemaining()) return true;
                    byte[] bytes = body.array();
                    body = null;
                    // Config packets go to configure with the current size and display mode. Other
                    // packets go to add with their timestamp and key flag.
                    if ((flags & CONFIG) != 0) {
                        frames.configure(width, height, bytes, greenDisplay);
                    } else {
                        boolean added = frames.add(
                                flags & PTS_MASK, (flags & KEY) != 0, bytes);
                        if (added && firstFrame != null) {
                            Runnable callback = firstFrame;
                            firstFrame = null;
                            callback.run();
                        }
                    }
                }
            }
            return true;
        }
    }
}
