/*
 * The HLS side of the web cast: cuts the H.264 access units that WebCast feeds into MPEG-TS
 * segments of about a second, each starting on a key frame, and lists the newest ones in a live
 * playlist (live.m3u8) whose entries are fetched as <index>.ts.
 */
package com.cymezo.glassesbridge;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Every member that touches segment state is synchronized on this instance; formatChanged,
 * configure and add build segments while playlist and segment serve them.
 */
final class HlsVideo {
    /**
     * Six segments of about a second each make up the live window.
     */
    private static final int KEPT = 6, PMT_PID = 0x1000, VIDEO_PID = 0x100;
    private static final long TARGET_MICROS = 1_000_000;
    /**
     * An access unit delimiter (NAL type 9) with a four-byte start code, put in front of every
     * access unit.
     */
    private static final byte[] DELIMITER = {0, 0, 0, 1, 9, (byte) 0xf0};

    private static final class Segment {
        final long index;
        final double seconds;
        final boolean discontinuity;
        final byte[] data;

        Segment(long index, double seconds, boolean discontinuity, byte[] data) {
            this.index = index;
            this.seconds = seconds;
            this.discontinuity = discontinuity;
            this.data = data;
        }
    }

    private final ArrayDeque<Segment> segments = new ArrayDeque<>();
    private ByteArrayOutputStream current;
    private byte[] config;
    private long nextIndex, firstPts, lastPts;
    private boolean discontinuity;
    /**
     * One 4-bit continuity counter per 13-bit PID; they are never reset, so counts keep running
     * across segments.
     */
    private final int[] counters = new int[0x2000];

    /** New dimensions: the open segment is dropped and the next one is marked as a discontinuity. */
    synchronized void formatChanged() {
        // With config cleared, no new segment starts until configure has been called again.
        current = null;
        config = null;
        // A discontinuity is marked only when earlier segments are still listed.
        discontinuity = !segments.isEmpty();
    }

    /**
     * The copy keeps later changes to the caller's array out of the parameter sets in use.
     */
    synchronized void configure(byte[] config) { this.config = config.clone(); }

    synchronized void add(byte[] frame, long pts, boolean key) {
        // A segment ends only on a key frame at least a second after its first frame, so with key
        // frames every two seconds each segment lasts two seconds.
        if (current != null && key && pts - firstPts >= TARGET_MICROS) finish(pts);
        if (current == null) {
            // A segment can only open on a key frame once parameter sets are known.
            if (!key || config == null) return;
            current = new ByteArrayOutputStream();
            firstPts = pts;
            // Every segment starts with PAT and PMT, so it can be decoded on its own.
            writeTables();
        }
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        unit.write(DELIMITER, 0, DELIMITER.length);
        // The parameter sets go in-band before every key frame.
        if (key) unit.write(config, 0, config.length);
        unit.write(frame, 0, frame.length);
        // Microseconds become 90 kHz ticks: 1,000,000 × 9 / 100 = 90,000.
        writePes(unit.toByteArray(), pts * 9 / 100);
        lastPts = pts;
    }

    private void finish(long endPts) {
        // The length runs to the key frame that closes the segment, for example 0 to 1,200,000 µs
        // giving 1.2 s, and never shorter than to its own last frame.
        double seconds = Math.max(endPts - firstPts, lastPts - firstPts) / 1e6;
        // Segment indices increase by one and become both the .ts name and the media sequence.
        segments.add(new Segment(nextIndex++, seconds, discontinuity, current.toByteArray()));
        discontinuity = false;
        current = null;
        while (segments.size() > KEPT) segments.poll();
    }

    synchronized boolean ready() { return !segments.isEmpty(); }

    synchronized byte[] playlist() {
        if (segments.isEmpty()) return null;
        // The target duration is the ceiling of the longest segment, at least 1; a 1.2 s segment
        // gives 2.
        double longest = 1;
        for (Segment segment : segments) longest = Math.max(longest, segment.seconds);
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((int) Math.ceil(longest)).append("\n#EXT-X-MEDIA-SEQUENCE:")
                .append(segments.peek().index).append('\n');
        for (Segment segment : segments) {
            if (segment.discontinuity) text.append("#EXT-X-DISCONTINUITY\n");
            text.append(String.format(Locale.US, "#EXTINF:%.3f,\n%d.ts\n", segment.seconds, segment.index));
        }
        return text.toString().getBytes(StandardCharsets.US_ASCII);
    }

    synchronized byte[] segment(long index) {
        // Indices outside the current window give null.
        for (Segment segment : segments) if (segment.index == index) return segment.data;
        return null;
    }

    private void writeTables() {
        byte[] pat = {0, (byte) 0xb0, 13, 0, 1, (byte) 0xc1, 0, 0, 0, 1,
                (byte) (0xe0 | PMT_PID >> 8), (byte) PMT_PID};
        byte[] pmt = {2, (byte) 0xb0, 18, 0, 1, (byte) 0xc1, 0, 0, (byte) (0xe0 | VIDEO_PID >> 8), (byte) VIDEO_PID,
                (byte) 0xf0, 0, 0x1b, (byte) (0xe0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xf0, 0};
        // Each table goes out as one section in its own packet through writeSection.
        writeSection(0, pat);
        writeSection(PMT_PID, pmt);
    }

    /** A PSI section in one packet: pointer field, the section and its CRC. */
    private void writeSection(int pid, byte[] section) {
        // payload[0] stays zero as the pointer field; the CRC covers only the section and fills
        // the last four bytes, most significant byte first.
        byte[] payload = new byte[section.length + 5];
        System.arraycopy(section, 0, payload, 1, section.length);
        int crc = crc32(payload, 1, section.length);
        for (int i = 0; i < 4; i++) payload[payload.length - 4 + i] = (byte) (crc >>> (24 - 8 * i));
        writePackets(pid, payload, -1);
    }

    private void writePes(byte[] unit, long pts90k) {
        // The header is 9 fixed bytes plus 5 for the PTS; bytes 4 and 5, the PES length, stay
        // zero, which leaves the length unbounded.
        byte[] pes = new byte[14 + unit.length];
        pes[2] = 1;
        pes[3] = (byte) 0xe0;
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;
        pes[8] = 5;
        // The 33-bit PTS is split 3/15/15 bits, each piece followed by a marker bit of 1.
        pes[9] = (byte) (0x21 | (pts90k >> 29) & 0x0e);
        pes[10] = (byte) (pts90k >> 22);
        pes[11] = (byte) ((pts90k >> 14) & 0xfe | 1);
        pes[12] = (byte) (pts90k >> 7);
        pes[13] = (byte) ((pts90k << 1) | 1);
        System.arraycopy(unit, 0, pes, 14, unit.length);
        // The PTS also goes in as the PCR, so the first packet of every access unit carries a
        // clock equal to its PTS.
        writePackets(VIDEO_PID, pes, pts90k);
    }

    /** Splits a payload into 188-byte packets; the first carries the PCR when one is given. */
    private void writePackets(int pid, byte[] payload, long pcr) {
        // The first packet sets the payload-unit-start bit; the rest continue the same payload.
        int offset = 0;
        boolean first = true;
        while (offset < payload.length) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0) | pid >> 8);
            packet[2] = (byte) pid;
            // A PCR needs 8 adaptation bytes: the length byte, the flags byte and 6 PCR bytes.
            int header = 4, adaptation = first && pcr >= 0 ? 8 : 0;
            int room = 188 - header - adaptation, left = payload.length - offset;
            // A short last piece is padded with stuffing bytes in the adaptation field.
            if (left < room) adaptation += room - left;
            if (adaptation > 0) {
                packet[3] = 0x30;
                packet[4] = (byte) (adaptation - 1);
                // Stuffing starts at byte 6 because byte 5 is the flags byte; with a PCR, bytes 6
                // to 11 are then overwritten with it.
                for (int i = 6; i < 4 + adaptation; i++) packet[i] = (byte) 0xff;
                if (first && pcr >= 0) {
                    packet[5] = 0x10;
                    // The 33-bit PCR base is spread over five bytes, followed by six reserved bits
                    // and a zero extension.
                    packet[6] = (byte) (pcr >> 25);
                    packet[7] = (byte) (pcr >> 17);
                    packet[8] = (byte) (pcr >> 9);
                    packet[9] = (byte) (pcr >> 1);
                    packet[10] = (byte) ((pcr << 7) | 0x7e);
                    packet[11] = 0;
                }
            } else {
                packet[3] = 0x10;
            }
            // The continuity counter wraps at 16 and counts only this PID.
            packet[3] |= counters[pid]++ & 0x0f;
            int count = 188 - header - adaptation;
            System.arraycopy(payload, offset, packet, header + adaptation, count);
            offset += count;
            first = false;
            current.write(packet, 0, 188);
        }
    }

    private static int crc32(byte[] data, int offset, int length) {
        // An MSB-first CRC-32 with polynomial 0x04c11db7, starting from all ones and with no final
        // inversion.
        int crc = 0xffffffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
        }
        return crc;
    }
}
