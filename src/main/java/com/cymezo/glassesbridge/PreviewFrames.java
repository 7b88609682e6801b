/*
 * Buffers video frames from the latest keyframe onward for one stream format, so readers can walk
 * forward by frame index and a recording can open with a short preroll. add refuses frames that
 * cannot be decoded, trims the oldest frames beyond 330 frames or 20 MiB, and forwards each
 * accepted frame to the active recording. A format change or reset discards the buffer and closes
 * the recording. RecordingInput is a separate bounded queue of video frames and audio packets that
 * a consumer drains with take.
 */
package com.cymezo.glassesbridge;

import java.util.ArrayDeque;
import java.util.Arrays;

final class PreviewFrames {
    private static final int MAX_FRAMES = 330;
    private static final int MAX_BUFFER = 20 * 1024 * 1024;
    private final ArrayDeque<Frame> group = new ArrayDeque<>();
    private Format format;
    /**
     * Frame index counter; it is never reset, so indexes keep increasing across format changes and
     * readers can compare them.
     */
    private long next;
    private int bytes;
    private RecordingInput recording;

    synchronized void reset() {
        closeRecording();
        format = null;
        clearGroup();
        notifyAll();
    }

    synchronized void configure(int width, int height, byte[] config, boolean greenDisplay) {
        if (format != null && format.width == width && format.height == height
                && format.greenDisplay == greenDisplay && Arrays.equals(format.config, config)) return;
        closeRecording();
        format = new Format(width, height, config, greenDisplay);
        clearGroup();
    }

    synchronized boolean add(long timestamp, boolean key, byte[] data) {
        if (format == null) return false;
        // The index is used up even when the frame is then rejected.
        long index = next++;
        if (key) clearGroup();
        else if (group.isEmpty()) return false;
        // A single frame larger than the whole budget cannot be kept, so the buffer and the
        // recording are both dropped.
        if (data.length > MAX_BUFFER) { clearGroup(); closeRecording(); return false; }
        // Trimming can remove the keyframe at the head, so the buffer does not always start on
        // one; with 330 frames held, adding one evicts the oldest first.
        while (!group.isEmpty() && (group.size() >= MAX_FRAMES || bytes + data.length > MAX_BUFFER))
            bytes -= group.removeFirst().data.length;
        Frame frame = new Frame(format, index, timestamp, key, data);
        group.add(frame);
        if (recording != null) recording.offer(frame);
        bytes += data.length;
        notifyAll();
        return true;
    }

    synchronized boolean isCurrentFormat(Format candidate) { return format == candidate; }

    synchronized RecordingInput startRecording() {
        if (format == null || recording != null) return null;
        Frame head = group.peekFirst(), tail = group.peekLast();
        long gap = head == null ? 0 : tail.timestamp - head.timestamp;
        // The buffer serves as preroll only if it starts on a keyframe, spans at most two seconds,
        // and holds at most 60 frames and 8 MiB. A head at 1_000_000 and a tail at 2_500_000 µs
        // give a 1.5 s preroll. Otherwise preroll is 0 and the recording starts at the next
        // keyframe.
        boolean useGroup = head != null && head.key && gap >= 0
                && gap <= RecordingInput.PREROLL_US && group.size() <= 60
                && bytes <= 8 * 1024 * 1024;
        recording = new RecordingInput(useGroup ? gap : 0);
        // Seed frames are marked so a consumer can tell preroll from live frames.
        if (useGroup) for (Frame frame : group) recording.offer(frame, true);
        return recording;
    }

    synchronized void stopRecording(RecordingInput expected) {
        if (recording == expected) closeRecording();
    }

    private void closeRecording() { if (recording != null) { recording.close(); recording = null; } }
    private void clearGroup() { group.clear(); bytes = 0; }

    synchronized Frame after(Frame previous, int timeoutMs)
            throws InterruptedException {
        // Waits only once, for up to timeoutMs, and returns null if nothing newer has arrived; a
        // timeout of 0 returns at once instead of calling wait(0), which would wait without limit.
        if (group.isEmpty() || (previous != null && group.peekLast().index <= previous.index)) {
            if (timeoutMs == 0) return null;
            wait(timeoutMs);
        }
        // Returns the oldest buffered frame newer than previous, so if previous was already
        // trimmed away the reader skips ahead to what remains.
        for (Frame frame : group) {
            if (previous == null || frame.index > previous.index) return frame;
        }
        return null;
    }

    static final class Format {
        final int width, height;
        final byte[] config;
        final boolean greenDisplay;
        Format(int width, int height, byte[] config, boolean greenDisplay) {
            this.width = width;
            this.height = height;
            this.config = config;
            this.greenDisplay = greenDisplay;
        }
    }

    static final class Frame {
        final Format format;
        final long index, timestamp;
        final boolean key;
        final byte[] data;
        Frame(Format format, long index, long timestamp, boolean key, byte[] data) {
            this.format = format;
            this.index = index;
            this.timestamp = timestamp;
            this.key = key;
            this.data = data;
        }
    }

    static final class RecordingSample {
        final Frame frame;
        final byte[] audioConfig;
        final byte[] data;
        final long timestamp;
        final long arrivedUs;
        final boolean seed;

        RecordingSample(Frame frame, byte[] audioConfig, byte[] data, long timestamp, long arrivedUs, boolean seed) {
            this.frame = frame;
            this.audioConfig = audioConfig;
            this.data = data;
            this.timestamp = timestamp;
            this.arrivedUs = arrivedUs;
            this.seed = seed;
        }
    }

    static final class RecordingInput {
        static final long PREROLL_US = 2_000_000L;
        private static final int MAX_PACKETS = 660;
        private static final int MAX_BYTES = 20 * 1024 * 1024;
        final long prerollUs;
        private final ArrayDeque<RecordingSample> pending = new ArrayDeque<>();
        private int bytes;
        private boolean started, closed;
        RecordingInput(long prerollUs) { this.prerollUs = prerollUs; }

        void offer(Frame frame) { offer(frame, false); }
        synchronized void offer(Frame frame, boolean seed) {
            // Video before the first keyframe is ignored, and offerAudio also waits for started,
            // so a recording always begins on a keyframe.
            if (closed || (!started && !frame.key)) return;
            started = true;
            enqueue(new RecordingSample(frame, null, frame.data, frame.timestamp, 0, seed));
        }

        synchronized void offerAudio(byte[] config, byte[] data, long timestamp, long arrivedUs) {
            if (closed || !started) return;
            enqueue(new RecordingSample(null, config, data, timestamp, arrivedUs, false));
        }

        private void enqueue(RecordingSample sample) {
            // Passing 660 packets or 20 MiB closes the input instead of dropping samples; take
            // still returns what was already queued.
            if (pending.size() >= MAX_PACKETS || bytes + sample.data.length > MAX_BYTES) { close(); return; }
            pending.addLast(sample);
            bytes += sample.data.length;
            notifyAll();
        }
        synchronized RecordingSample take(long timeoutMs) throws InterruptedException {
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            while (!closed && pending.isEmpty()) {
                long remaining = deadline - System.nanoTime();
                // Returns null on timeout, and after close once the queue is drained.
                if (remaining <= 0) return null;
                // Sub-millisecond waits are rounded up to 1 ms, since wait(0) would block without
                // limit; 400_000 ns left gives wait(1).
                wait(Math.max(1, remaining / 1_000_000L));
            }
            RecordingSample sample = pending.pollFirst();
            if (sample != null) {
                bytes -= sample.data.length;
            }
            return sample;
        }
        /**
         * Queued samples are kept so the consumer can finish draining them.
         */
        synchronized void close() { closed = true; notifyAll(); }
    }
}
