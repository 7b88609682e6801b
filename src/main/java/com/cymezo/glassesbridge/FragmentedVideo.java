/*
 * The low-latency side of the web cast: keeps an fMP4 init segment (avc1 with avcC) for the current
 * dimensions and SPS/PPS, and one numbered moof/mdat fragment per frame. A generation counts format
 * changes; readers ask for fragments from an index and get every newer fragment in one batch.
 */
package com.cymezo.glassesbridge;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every member that touches the buffers is synchronized on this instance: the encoder side calls
 * dimensions, configure and add, and viewers block in read, woken with notifyAll.
 */
final class FragmentedVideo {
    /**
     * The track timescale is 1,000,000, so microsecond pts values go into tfdt unchanged; at 30
     * fps the 90 kept fragments cover about three seconds.
     */
    private static final int KEPT = 90, TIMESCALE = 1_000_000;
    /**
     * A read past the newest fragment waits at most this long for a new one.
     */
    private static final long WAIT_MILLIS = 2000;

    /**
     * Pairs an init segment with the generation it belongs to, so a reader can tell when its init
     * is stale; codec is the avc1 string built from the SPS.
     */
    static final class Format {
        final int generation;
        final String codec;
        final byte[] init;

        Format(int generation, String codec, byte[] init) {
            this.generation = generation;
            this.codec = codec;
            this.init = init;
        }
    }

    /**
     * One reply to read: fragments concatenated in index order, plus the index to ask for next.
     */
    static final class Batch {
        final byte[] data;
        final long next;

        Batch(byte[] data, long next) {
            this.data = data;
            this.next = next;
        }
    }

    private final ArrayDeque<byte[]> fragments = new ArrayDeque<>();
    /**
     * Indices of key-frame fragments, oldest first, used to start a new reader on a key frame.
     */
    private final ArrayDeque<Long> keys = new ArrayDeque<>();
    private int width, height, generation;
    private byte[] sps, pps;
    private Format format;
    /**
     * firstIndex is the index of the oldest kept fragment and nextIndex the index the next add
     * gets; lastDuration starts at 1,000,000 / 30 = 33,333 µs until two timestamps give a real
     * gap.
     */
    private long firstIndex, nextIndex, lastPts = -1, lastDuration = TIMESCALE / 30;
    private boolean closed;

    synchronized void dimensions(int width, int height) {
        // Forgetting SPS and PPS means no format exists until configure supplies a new pair for
        // these dimensions.
        this.width = width;
        this.height = height;
        sps = null;
        pps = null;
        reset();
    }

    synchronized void configure(byte[] config) {
        // The NAL type is the low five bits of the first byte: 7 is an SPS and 8 a PPS; a config
        // holding only one of them keeps the other from before.
        for (byte[] unit : units(config)) {
            if ((unit[0] & 0x1f) == 7) sps = unit;
            else if ((unit[0] & 0x1f) == 8) pps = unit;
        }
        reset();
        // Both parameter sets and known dimensions are needed, and the SPS needs at least four
        // bytes because bytes 1 to 3 go into the codec string and avcC.
        if (sps == null || pps == null || sps.length < 4 || width == 0) return;
        // %02x formats a byte as two unsigned hex digits, so SPS bytes 0x67 0x42 0xc0 0x1f give
        // "avc1.42c01f".
        format = new Format(generation, String.format(Locale.US, "avc1.%02x%02x%02x", sps[1], sps[2], sps[3]), init());
    }

    private void reset() {
        // Each format change bumps the generation and wakes readers, whose read then returns null
        // because their generation no longer matches; lastDuration is kept.
        generation++;
        format = null;
        fragments.clear();
        keys.clear();
        firstIndex = nextIndex = 0;
        lastPts = -1;
        notifyAll();
    }

    synchronized void add(byte[] frame, long pts, boolean key) {
        // Frames are dropped until a format exists, and after a reset until the first key frame,
        // so the first fragment of each generation is a key frame.
        if (format == null || (fragments.isEmpty() && !key)) return;
        // The duration is the gap to the previous pts, for example 1,033,333 − 1,000,000 = 33,333;
        // a pts that doesn't increase keeps the old duration.
        if (lastPts >= 0 && pts > lastPts) lastDuration = pts - lastPts;
        lastPts = pts;
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (byte[] unit : units(frame)) {
            int type = unit[0] & 0x1f;
            // Types 7 and 8 already live in avcC, and type 9 units are skipped as well.
            if (type == 7 || type == 8 || type == 9) continue;
            // Each unit is written with a 4-byte big-endian length instead of a start code,
            // matching the 4-byte length size that 0xff sets in avcC.
            samples.write(unit.length >>> 24);
            samples.write(unit.length >>> 16);
            samples.write(unit.length >>> 8);
            samples.write(unit.length);
            samples.write(unit, 0, unit.length);
        }
        // The key index is recorded before nextIndex is advanced, so it names this fragment.
        if (key) keys.add(nextIndex);
        fragments.add(fragment(nextIndex++, pts, samples.toByteArray(), key));
        // Dropping the oldest fragment advances firstIndex, and key indices older than it are
        // dropped too, but the newest key index is always kept, so read must check that it is
        // still at or after firstIndex.
        while (fragments.size() > KEPT) {
            fragments.poll();
            firstIndex++;
        }
        while (keys.size() > 1 && keys.peek() < firstIndex) keys.poll();
        notifyAll();
    }

    synchronized Format currentFormat() { return format; }

    /**
     * Index 0 starts at the newest key frame. An index past the newest fragment waits up to two
     * seconds and may give an empty batch; an index no longer kept, or another generation, gives null.
     */
    synchronized Batch read(int generation, long index) {
        // The deadline covers the whole wait, so repeated wakeups never extend it past two
        // seconds.
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        try {
            // The wait ends at once on close or a generation change, or as soon as a fragment at
            // or after index exists.
            while (!closed && generation == this.generation && (fragments.isEmpty() || index >= nextIndex)) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) break;
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // Null tells the reader to fetch currentFormat again: the buffer is closed, has no format,
        // or belongs to another generation.
        if (closed || format == null || generation != this.generation) return null;
        // Worked case: firstIndex 10 and keys [30, 60] turn index 0 into 60; with no kept key, 0
        // stays 0 and gives null below once firstIndex has passed 0.
        if (index == 0 && !keys.isEmpty() && keys.peekLast() >= firstIndex) index = keys.peekLast();
        if (index < firstIndex) return null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // position runs in step with the deque, so the fragment at position p has index p and only
        // those from index on are copied.
        long position = firstIndex;
        for (byte[] fragment : fragments) {
            if (position++ >= index) data.write(fragment, 0, fragment.length);
        }
        // After a timeout the batch is empty and next stays index, for example index 95 with
        // nextIndex 95 gives an empty batch and 95.
        return new Batch(data.toByteArray(), Math.max(index, nextIndex));
    }

    /** How far the viewer's playback time (milliseconds on the stream's timeline) is behind the newest frame. */
    synchronized long playbackLagMillis(long time) {
        // lastPts is in microseconds, so 5,250,000 with time 5000 gives 250; before any frame, or
        // when the viewer is ahead, it is 0.
        return lastPts < 0 ? 0 : Math.max(0, lastPts / 1000 - time);
    }

    synchronized void close() {
        // closed is never cleared, so every later read returns null.
        closed = true;
        fragments.clear();
        notifyAll();
    }

    /** The NAL units of an Annex-B stream, without their start codes. */
    static List<byte[]> units(byte[] stream) {
        // Bytes before the first 00 00 01 are ignored, and a four-byte start code 00 00 00 01
        // leaves its leading zero at the end of the previous unit, where trim strips it.
        List<byte[]> result = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                if (start >= 0) result.add(trim(stream, start, i));
                start = i + 3;
                // Together with the loop's i++ this skips all three start-code bytes.
                i += 2;
            }
        }
        // A start code at the very end gives no empty unit.
        if (start >= 0 && start < stream.length) result.add(trim(stream, start, stream.length));
        return result;
    }

    private static byte[] trim(byte[] stream, int start, int end) {
        while (end > start && stream[end - 1] == 0) end--;
        // Trailing zero bytes are removed from every unit, so a unit made only of zeros comes back
        // empty.
        return Arrays.copyOfRange(stream, start, end);
    }

    /**
     * Builds ftyp plus a moov for one video track with empty sample tables, because all samples
     * arrive later in moof/mdat fragments.
     */
    private byte[] init() {
        ByteArrayOutputStream avcC = new ByteArrayOutputStream();
        // avcC: version 1, then SPS bytes 1 to 3, then 0xff for 4-byte NAL lengths and 0xe1 for
        // one SPS, then the SPS and one PPS, each after a 16-bit length.
        avcC.write(1);
        avcC.write(sps, 1, 3);
        avcC.write(0xff);
        avcC.write(0xe1);
        avcC.write(sps.length >> 8);
        avcC.write(sps.length);
        avcC.write(sps, 0, sps.length);
        avcC.write(1);
        avcC.write(pps.length >> 8);
        avcC.write(pps.length);
        avcC.write(pps, 0, pps.length);
        // The 78-byte visual sample entry: data reference index 1, the width and height, 72 dpi in
        // 16.16 form, one frame per sample, a blank 32-byte name, depth 0x18 and the final -1.
        byte[] visual = ByteBuffer.allocate(78).putInt(0).putShort((short) 0).putShort((short) 1)
                .putLong(0).putLong(0).putShort((short) width).putShort((short) height)
                .putInt(0x00480000).putInt(0x00480000).putInt(0).putShort((short) 1)
                .put(new byte[32]).putShort((short) 0x18).putShort((short) -1).array();
        byte[] stsd = box("stsd", full(0), ByteBuffer.allocate(4).putInt(1).array(),
                box("avc1", visual, box("avcC", avcC.toByteArray())));
        byte[] empty = ByteBuffer.allocate(4).array();
        // Every table inside stbl is empty, with zero entries.
        byte[] stbl = box("stbl", stsd, box("stts", full(0), empty), box("stsc", full(0), empty),
                box("stsz", full(0), new byte[8]), box("stco", full(0), empty));
        // dref holds one url entry with flag 1, meaning its data is in this same file.
        byte[] minf = box("minf", box("vmhd", full(1), new byte[8]),
                box("dinf", box("dref", full(0), ByteBuffer.allocate(4).putInt(1).array(), box("url ", full(1)))), stbl);
        byte[] mdia = box("mdia",
                box("mdhd", full(0), ByteBuffer.allocate(20).putInt(0).putInt(0).putInt(TIMESCALE).putInt(0)
                        .putShort((short) 0x55c4).putShort((short) 0).array()),
                box("hdlr", full(0), ByteBuffer.allocate(20).putInt(0).put("vide".getBytes(StandardCharsets.US_ASCII))
                        .array(), "video\0".getBytes(StandardCharsets.US_ASCII)), minf);
        // tkhd flags 3 mark the track enabled and in the movie; track id 1 matches tfhd and trex,
        // and the width and height are in 16.16 form.
        byte[] tkhd = box("tkhd", full(3), ByteBuffer.allocate(80).putInt(0).putInt(0).putInt(1).putInt(0).putInt(0)
                .putLong(0).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .put(matrix()).putInt(width << 16).putInt(height << 16).array());
        // mvhd uses the same timescale, rate 1.0 and volume 1.0, and sets the next track id to 2.
        byte[] mvhd = box("mvhd", full(0), ByteBuffer.allocate(96).putInt(0).putInt(0).putInt(TIMESCALE).putInt(0)
                .putInt(0x00010000).putShort((short) 0x0100).put(new byte[10]).put(matrix()).put(new byte[24])
                .putInt(2).array());
        // trex sets track 1's defaults, with sample description index 1 pointing at the only stsd
        // entry.
        byte[] trex = box("trex", full(0), ByteBuffer.allocate(20).putInt(1).putInt(1).putInt(0).putInt(0).putInt(0).array());
        return concat(box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0},
                "isomiso5avc1".getBytes(StandardCharsets.US_ASCII)),
                box("moov", mvhd, box("trak", tkhd, mdia), box("mvex", trex)));
    }

    /**
     * Each fragment holds a single sample, one access unit, with its own decode time.
     */
    private byte[] fragment(long sequence, long pts, byte[] samples, boolean key) {
        // Key frames are flagged as depending on no other sample; other frames as depending on
        // others and not a sync sample.
        int flags = key ? 0x02000000 : 0x01010000;
        // Flag 0x020000 makes data offsets count from the start of this moof.
        byte[] tfhd = box("tfhd", full(0x020000), ByteBuffer.allocate(4).putInt(1).array());
        // Version 1 gives a 64-bit base decode time, which is the pts in microseconds.
        byte[] tfdt = box("tfdt", full(0x01000000), ByteBuffer.allocate(8).putLong(pts).array());
        // trun flags 0x000701 mark a data offset and a per-sample duration, size and flags; the
        // offset is written as 0 here and patched once the moof size is known.
        ByteBuffer run = ByteBuffer.allocate(20).putInt(1).putInt(0).putInt((int) lastDuration)
                .putInt(samples.length).putInt(flags);
        byte[] trun = box("trun", full(0x000701), run.array());
        // The mfhd sequence is index + 1, so numbering starts at 1.
        byte[] moof = box("moof", box("mfhd", full(0), ByteBuffer.allocate(4).putInt((int) sequence + 1).array()),
                box("traf", tfhd, tfdt, trun));
        // The data offset counts from the start of moof to the first sample byte after mdat's header.
        int offset = moof.length + 8, position = moof.length - trun.length + 16;
        // trun is the last box in moof, and its offset field sits 16 bytes in (8-byte header,
        // version/flags, sample count); with a 120-byte moof the value written is 128.
        ByteBuffer.wrap(moof).putInt(position, offset);
        return concat(moof, box("mdat", samples));
    }

    private static byte[] matrix() {
        // The identity matrix: 1.0 in 16.16 form on the diagonal and 1.0 in 2.30 form in the last
        // cell.
        return ByteBuffer.allocate(36).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000)
                .putInt(0).putInt(0).putInt(0).putInt(0x40000000).array();
    }

    /**
     * Version in the top byte, flags in the low 24 bits.
     */
    private static byte[] full(int versionAndFlags) { return ByteBuffer.allocate(4).putInt(versionAndFlags).array(); }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        // The 32-bit size counts the 8-byte header as well as the body.
        return concat(ByteBuffer.allocate(8).putInt(body.length + 8).put(type.getBytes(StandardCharsets.US_ASCII)).array(), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] part : parts) output.write(part, 0, part.length);
        return output.toByteArray();
    }
}
