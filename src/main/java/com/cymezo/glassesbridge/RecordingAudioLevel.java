/*
 * Decodes AAC frames with a MediaCodec decoder only until some decoded sample reaches the signal
 * floor, tracking the running absolute peak. inspect() feeds one frame and collects whatever
 * output is ready, finish() keeps collecting for up to 100 ms, and diagnostics() reports the peak
 * in dBFS. A decoder error marks the instance failed and releases the codec, after which inspect()
 * does nothing. The codec is otherwise released only by close().
 */
package com.cymezo.glassesbridge;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.cymezo.ui.GlassesCapture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class RecordingAudioLevel implements AutoCloseable {
    // A peak of about -48 dBFS or more counts as audible.
    private static final float SIGNAL_FLOOR = 1f / 256f;

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private boolean failed, decoded;
    private float peak;

    void inspect(byte[] config, byte[] frame, long timeUs) {
        // Once a peak is audible, later frames are not decoded at all.
        if (failed || audible()) return;
        try {
            if (decoder == null) {
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                MediaFormat format = GlassesCapture.aacFormat(config);
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                decoder.configure(format, null, null, 0);
                decoder.start();
            }
            // Draining first frees output buffers so an input slot can open; the input wait is at
            // most 2 ms, and if none opens this frame is skipped.
            drain(0);
            int input = decoder.dequeueInputBuffer(2_000);
            if (input < 0) return;
            ByteBuffer buffer = decoder.getInputBuffer(input);
            buffer.clear();
            buffer.put(frame);
            decoder.queueInputBuffer(input, 0, frame.length, timeUs, 0);
            drain(0);
        } catch (IOException | RuntimeException error) {
            failed = true;
            close();
        }
    }

    void finish() {
        if (decoder == null || audible()) return;
        // Times are microseconds: a 100 ms budget, polled in slices of at most 15 ms.
        long deadline = SystemClock.elapsedRealtimeNanos() / 1_000 + 100_000;
        try {
            while (!audible()) {
                long remaining = deadline - SystemClock.elapsedRealtimeNanos() / 1_000;
                if (remaining <= 0) return;
                drain(Math.min(15_000, remaining));
            }
        } catch (RuntimeException ignored) {}
    }

    private void drain(long timeoutUs) {
        while (!audible()) {
            int output = decoder.dequeueOutputBuffer(info, timeoutUs);
            // Only the first dequeue may block; later passes only collect output that is already
            // finished.
            timeoutUs = 0;
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = decoder.getOutputFormat();
                if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
                }
                continue;
            }
            // Other negative codes, such as no output ready yet, end this drain.
            if (output < 0) return;
            try {
                ByteBuffer pcm = decoder.getOutputBuffer(output);
                if (pcm == null || info.size == 0) continue;
                pcm.position(info.offset);
                pcm.limit(info.offset + info.size);
                pcm.order(ByteOrder.nativeOrder());
                // Output in any other encoding is released unmeasured; 16-bit samples divided by
                // 32768 fall in [-1, 1), with -32768 giving exactly -1.
                if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    while (pcm.remaining() >= 4) measure(pcm.getFloat());
                } else if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
                    while (pcm.remaining() >= 2) measure(pcm.getShort() / 32768f);
                }
            } finally {
                decoder.releaseOutputBuffer(output, false);
            }
        }
    }

    private void measure(float value) {
        decoded = true;
        peak = Math.max(peak, Math.abs(value));
    }

    boolean audible() { return peak >= SIGNAL_FLOOR; }

    String diagnostics() {
        // decoded stays false when no non-empty output buffer was read.
        if (!decoded) return "音轨存在，未测到电平";
        if (peak == 0) return "音轨存在，采样全为零";
        // Example: a peak of 0.5 reports as 20·log10(0.5) ≈ -6 dBFS.
        return (audible() ? "有声音信号" : "声音信号极低") + " · 峰值 "
                + Math.round(20 * Math.log10(peak)) + " dBFS";
    }

    @Override public void close() {
        if (decoder == null) return;
        try { decoder.release(); } catch (RuntimeException ignored) {}
        decoder = null;
    }
}
