/*
 * Runs a camera server on the glasses over an ADB session and decodes its H.264 video onto a
 * Surface with MediaCodec, all on a background worker thread. The worker optionally pushes the
 * server jar and reads the camera mounting rotation. It then launches the server through the shell
 * and retries until the video socket accepts. The shell's text output is passed line by line to
 * HeadPose on a daemon thread, and a thermal thread polls the device during decoding. close() sets
 * the volatile flag all threads check, closes both channels and interrupts threads to unblock
 * them.
 */
package com.cymezo.vision;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.cymezo.glassesprotocol.AdbSession;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Streams the glasses camera over ADB and decodes the H.264 video onto a surface in the background. */
public final class GlassesCamera implements Closeable {
    /**
     * Flag bits in each packet's 64-bit header: bit 61 marks a key frame, bit 62 codec config, bit
     * 60 an exposure prefix. The sign bit marks a dimensions packet, and bits 0-59 carry the
     * timestamp.
     */
    private static final long KEY = 1L << 61, CONFIG = 1L << 62, EXPOSURE = 1L << 60;

    /**
     * format is called from the worker on every dimensions packet; failed may come from the worker
     * or the thermal thread.
     */
    interface Listener {
        void format(int width, int height, int rotation);
        void failed(String message);
    }

    /**
     * The first constructor runs a jar already on the device, leaving asset null so nothing is
     * pushed or deleted. The second pushes the asset to a per-run temporary path and removes it
     * afterwards.
     */
    public static final class Source {
        final AdbSession adb;
        final String remote, asset;
        final Context context;

        public Source(AdbSession adb, String remote) {
            this.adb = adb;
            this.remote = remote;
            this.asset = null;
            this.context = null;
        }

        public Source(AdbSession adb, Context context, String asset) {
            this.adb = adb;
            this.context = context.getApplicationContext();
            this.asset = asset;
            this.remote = null;
        }
    }

    private final Source source;
    private final Surface surface;
    private final HeadPose pose;
    private final Listener listener;
    private final Thread worker;

    /**
     * Written by close() and read by every thread; channel and shell are published so close() can
     * close whatever the worker has opened.
     */
    private volatile boolean closed;
    private volatile AdbSession.Channel channel, shell;
    private volatile Thread thermal;

    GlassesCamera(Source source, Surface surface, HeadPose pose, Listener listener) {
        this.source = source;
        this.surface = surface;
        this.pose = pose;
        this.listener = listener;
        (worker = new Thread(this::run, "glasses-camera-background")).start();
    }

    private void run() {
        // The mask keeps the id non-negative, e.g. 0x1a2b3c formats as "001a2b3c". The same id
        // names the socket, the temporary jar and the server's scid, so the server listens where
        // the worker connects.
        String id = String.format(Locale.ROOT, "%08x", new SecureRandom().nextInt() & Integer.MAX_VALUE);
        String socket = "localabstract:leqi_camera_" + id;
        String jar = source.remote == null ? "/data/local/tmp/leqi-camera-" + id + ".jar" : source.remote;
        try {
            if (source.asset != null) try (InputStream in = source.context.getAssets().open(source.asset)) {
                source.adb.push(in, jar);
            }
            // closed is rechecked after each blocking step so a close() during the push stops
            // before the server is launched.
            if (closed) return;
            int rotation = mounting();
            // tunnel_forward makes the device side listen so the app connects. The i-frame
            // interval of 1 bounds how long the decoder waits for a key frame after a dropped
            // frame.
            String command = "shell:LEQI_HEAD_TRACKING=1 LEQI_CAMERA_CHANNEL=1 CLASSPATH=" + jar
                    + " app_process / com.genymobile.scrcpy.Server 5.0.1 scid=" + id
                    + " log_level=warn send_device_meta=false cleanup=false audio=false control=false"
                    + " tunnel_forward=true video_source=camera video_codec=h264 max_size=960"
                    + " max_fps=24 video_bit_rate=3000000 video_codec_options=i-frame-interval:int=1";
            try (AdbSession.Channel server = source.adb.open(command)) {
                // shell is published before the closed check, so close() either closes it or the
                // worker sees the flag and returns.
                shell = server;
                if (closed) return;
                Thread poseThread = new Thread(() -> readPose(server), "glasses-pose");
                poseThread.setDaemon(true);
                poseThread.start();
                AdbSession.Channel video = null;
                // The server needs time before its socket exists, so opening is retried every 100
                // ms for up to 6 seconds.
                for (long deadline = deadline(6); !closed && System.nanoTime() < deadline; ) {
                    try { video = source.adb.open(socket); break; }
                    catch (IOException retry) { Thread.sleep(100); }
                }
                // A close during the retry loop also lands here, but the catch below stays silent
                // once closed is set.
                if (video == null) throw new IOException("No camera socket");
                try (AdbSession.Channel opened = video) {
                    channel = opened;
                    if (closed) return;
                    startThermalCheck();
                    try { decode(opened, rotation); }
                    finally {
                        // Stops thermal polling whenever decoding ends, normally or by exception.
                        Thread check = thermal;
                        if (check != null) check.interrupt();
                    }
                }
            }
        } catch (Exception e) {
            // After close(), failures from closed channels are expected and not reported.
            if (!closed) {
                Log.w("LeqiVision", "Glasses camera ended", e);
                listener.failed("眼镜相机暂不可用，已回到普通预览");
            }
        } finally {
            if (source.asset != null && !source.adb.isClosed()) {
                // Clears the interrupt left by close() so the cleanup command is not aborted; its
                // output is drained so rm finishes before the channel closes.
                Thread.interrupted();
                try (AdbSession.Channel cleanup = source.adb.open("shell:rm -f " + jar, deadline(2))) {
                    while (cleanup.input().read() != -1);
                } catch (IOException ignored) {}
            }
        }
    }

    private void startThermalCheck() {
        Thread check = new Thread(() -> {
            while (!closed) {
                try {
                    Thread.sleep(10_000);
                    try (AdbSession.Channel thermalChannel = source.adb.open(
                            "shell:dumpsys -t 1 thermalservice | grep 'Thermal Status:'", deadline(2));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(thermalChannel.input()))) {
                        String line = reader.readLine();
                        // Takes the integer after the colon, e.g. "Thermal Status: 3" gives 3,
                        // which reports failure and ends polling. Unparsable output is ignored
                        // until the next 10-second cycle.
                        if (line != null && Integer.parseInt(line.substring(line.indexOf(':') + 1).trim()) >= 3) {
                            if (!closed) listener.failed("眼镜温度较高，已关闭相机");
                            return;
                        }
                    }
                } catch (IOException | NumberFormatException ignored) {}
                catch (InterruptedException ignored) { return; }
            }
        }, "glasses-camera-thermal");
        check.setDaemon(true);
        thermal = check;
        check.start();
    }

    /**
     * Returns the first orientation in the filtered camera dump, or 0 when none matches, the read
     * fails or the camera is closed.
     */
    private int mounting() {
        try (AdbSession.Channel info = source.adb.open(
                "shell:dumpsys -t 1 media.camera | grep -E 'Camera HAL device|Facing:|Orientation:'", deadline(2));
            BufferedReader reader = new BufferedReader(new InputStreamReader(info.input()))) {
            Pattern pattern = Pattern.compile("Orientation:\\s*(0|90|180|270)\\s*$");
            String line;
            while (!closed && (line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) return Integer.parseInt(matcher.group(1));
            }
        } catch (IOException ignored) {}
        return 0;
    }

    /**
     * Lines end at EOF, on close or on a read error; any of these ends the daemon thread quietly.
     */
    private void readPose(AdbSession.Channel server) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.input()))) {
            for (String line; !closed && (line = reader.readLine()) != null; ) pose.line(line);
        } catch (IOException ignored) {}
    }

    /**
     * Expects a zero byte and a fixed codec id, then packets of an 8-byte header plus a 4-byte
     * size. A negative header is a dimensions packet whose low 32 bits are the width and whose
     * size field is the height, e.g. 960 by 720.
     */
    private void decode(AdbSession.Channel video, int rotation) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(video.input()));
        if (in.readUnsignedByte() != 0 || in.readInt() != 0x68323634) throw new IOException("Invalid camera stream");
        MediaCodec decoder = null;
        MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
        byte[] config = null; boolean needKey = true;
        try {
            while (!closed) {
                long ptsFlags = in.readLong();
                int size = in.readInt();
                if (ptsFlags < 0) {
                    int width = (int) ptsFlags;
                    if (width < 1 || width > 4096 || size < 1 || size > 4096) throw new IOException("Invalid camera dimensions");
                    // Each dimensions packet replaces the decoder, so config and a key frame are
                    // required again.
                    if (decoder != null) { decoder.release(); decoder = null; }
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, size);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    decoder.configure(format, surface, null, 0); decoder.start();
                    needKey = true; config = null;
                    listener.format(width, size, rotation); continue;
                }
                // Frame data before any dimensions packet is rejected, as are payloads over 4 MiB.
                if (decoder == null || size < 1 || size > 4 * 1024 * 1024) throw new IOException("Invalid frame");
                long pts = ptsFlags & 0x0FFF_FFFF_FFFF_FFFFL;
                // The first 8 payload bytes are an exposure value tagged with this timestamp; at
                // least one byte of frame data must follow.
                if ((ptsFlags & EXPOSURE) != 0) { if (size <= 8) throw new IOException("Invalid exposure"); pose.tag(pts, in.readLong()); size -= 8; }
                byte[] data = new byte[size];
                in.readFully(data);
                // Config is only stored here and is queued ahead of the next key frame whenever
                // one is awaited.
                if ((ptsFlags & CONFIG) != 0) { config = data; continue; }
                // Until a key frame arrives, delta frames are dropped because they have no
                // reference frame.
                if (needKey && (ptsFlags & KEY) == 0) continue;
                if (needKey && config != null && !send(decoder, config, pts, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) continue;
                // A frame that could not be queued leaves later deltas without a reference, so
                // decoding waits for the next key frame.
                if (!send(decoder, data, pts, 0)) { needKey = true; continue; }
                // Render only the newest decoded frame, dropping older ones.
                long time = 0L;
                // Drains every ready output without blocking, releasing older ones unrendered. The
                // newest is rendered at its time converted from microseconds to nanoseconds, e.g.
                // 40,000 µs becomes 40,000,000 ns.
                for (int output = -1; ; ) {
                    int index = decoder.dequeueOutputBuffer(decoded, 0);
                    if (index >= 0) {
                        if (output >= 0) decoder.releaseOutputBuffer(output, false);
                        time = decoded.presentationTimeUs;
                        output = index;
                        continue;
                    }
                    if (output >= 0) decoder.releaseOutputBuffer(output, time * 1000L);
                    break;
                }
                needKey = false;
            }
        } finally {
            if (decoder != null) decoder.release();
        }
    }

    /**
     * Waits up to 12 ms for an input buffer. If none is free, it discards pending outputs
     * unrendered to free the decoder and tries once more, returning false if that also fails.
     */
    private static boolean send(MediaCodec decoder, byte[] data, long pts, int flags) throws IOException {
        int input = decoder.dequeueInputBuffer(12_000);
        if (input < 0) {
            MediaCodec.BufferInfo discarded = new MediaCodec.BufferInfo();
            for (int output; (output = decoder.dequeueOutputBuffer(discarded, 0)) >= 0; )
                decoder.releaseOutputBuffer(output, false);
            input = decoder.dequeueInputBuffer(12_000);
        }
        if (input < 0) return false;
        ByteBuffer buffer = decoder.getInputBuffer(input);
        if (buffer == null || buffer.remaining() < data.length) throw new IOException("Camera sample too large");
        buffer.put(data);
        decoder.queueInputBuffer(input, 0, data.length, pts, flags);
        return true;
    }

    /**
     * nanoTime is monotonic, so deadlines are unaffected by wall-clock changes.
     */
    private static long deadline(int seconds) { return System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds); }

    @Override public void close() {
        // The flag is set before channels close, so threads woken by the closed channels see it
        // and skip failure reports.
        closed = true;
        if (channel != null) channel.close();
        if (shell != null) shell.close();
        worker.interrupt();
        Thread check = thermal;
        if (check != null) check.interrupt();
    }
}
