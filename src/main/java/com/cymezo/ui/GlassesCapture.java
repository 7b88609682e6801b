/*
 * Writes H.264 video packets, optionally with AAC audio, into an MP4 in the device media store,
 * and also recolours frames to single green and saves PNG screenshots. A Recording buffers video
 * and audio until it may open a MediaMuxer, then flushes both queues and writes later packets
 * directly. Separate seed and live video streams are rebased onto one increasing timeline, and
 * audio is placed on it by its arrival time. Media store entries are inserted as pending and made
 * visible only by publish; close deletes an entry that was never published. All public Recording
 * methods are synchronized on the instance.
 */
package com.cymezo.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class GlassesCapture {
    /**
     * Encoded frame with its presentation time in microseconds and a key-frame flag; accept and
     * acceptAudio build a new Packet with the rebased time instead of changing the caller's.
     */
    public static final class Packet {
        final byte[] data;
        public final long pts;
        final boolean key;
        public Packet(byte[] data, long pts, boolean key) {
            this.data = data;
            this.pts = pts;
            this.key = key;
        }
    }

    public static final class Recording implements AutoCloseable {
        private static final int VIDEO_BUFFER_LIMIT = 8 * 1024 * 1024;
        private static final long AUDIO_START_WAIT_US = 3_000_000;
        private static final long REQUIRED_AUDIO_WAIT_US = 8_000_000;
        private static final int REQUIRED_AUDIO_VIDEO_BUFFER_LIMIT = 16 * 1024 * 1024;
        /**
         * One AAC frame of 1024 samples at 48000 Hz, which integer division makes 21333 µs.
         */
        private static final long AAC_FRAME_US = 1024L * 1_000_000L / AAC_SAMPLE_RATE;
        private final ContentResolver resolver;
        private final int angle;
        private final boolean includeAudio;
        private final boolean requireSound;
        /**
         * Wall-clock start in microseconds; elapsedUs measures from it, and audio that arrived
         * earlier is refused.
         */
        private final long startedUs = SystemClock.elapsedRealtimeNanos() / 1_000;
        private final ArrayDeque<Packet> pendingVideo = new ArrayDeque<>();
        private final ArrayDeque<Packet> pendingAudio = new ArrayDeque<>();
        private MediaMuxer muxer;
        private Uri uri;
        /**
         * Fixed by the first audio packet; later packets with different config bytes are refused.
         */
        private byte[] audioConfig;
        private int videoTrack = -1;
        private int audioTrack = -1;
        /**
         * Preroll position on the output timeline, read when the first live packet arrives, when
         * the muxer opens and at finish.
         */
        private long videoOffset;
        private long audioOffset;
        /**
         * First audio arrival relative to startedUs, moved back one AAC frame and clamped at zero.
         */
        private long audioArrivalUs;
        private long firstSeedPts = -1;
        private long firstLivePts = -1;
        /**
         * Added to live packet times so the live stream follows seed packets or the preroll.
         */
        private long liveOffset;
        private long lastVideoPts = -1;
        private long lastAudioPts = -1;
        private long audioSourceStart = -1;
        private int pendingVideoBytes;
        private byte[] videoConfig;
        private int videoWidth;
        private int videoHeight;
        private boolean closed;
        /**
         * Cached result that later finish calls return once the recording is closed.
         */
        private boolean savedWithAudio;
        /**
         * Failure message; once set, accept and acceptAudio return false and finish throws it as
         * an IOException.
         */
        private String error;

        public Recording(ContentResolver resolver, int angle, boolean includeAudio) {
            this(resolver, angle, includeAudio, false);
        }

        private Recording(ContentResolver resolver, int angle, boolean includeAudio, boolean requireSound) {
            this.resolver = resolver;
            this.angle = angle;
            this.includeAudio = includeAudio;
            this.requireSound = requireSound;
        }

        /**
         * Always includes audio, and the muxer can only open once audio is pending, so a file
         * without sound is never saved.
         */
        public static Recording requiringSound(ContentResolver resolver, int angle) {
            return new Recording(resolver, angle, true, true);
        }

        public synchronized void setPreroll(long positionUs) {
            videoOffset = Math.max(0, positionUs);
        }

        /**
         * True means keep sending, even when this packet was skipped; false means the recording is
         * closed, failed, or gave up waiting for sound. Packets without config are ignored,
         * nothing is kept until a key frame fixes config and size, and packets of another size are
         * dropped.
         */
        public synchronized boolean accept(Packet packet, byte[] config, int width, int height, boolean seed) {
            if (closed || error != null) return false;
            if (config == null) return true;
            if (videoConfig == null) {
                if (!packet.key) return true;
                videoConfig = config;
                videoWidth = width;
                videoHeight = height;
            }
            if (width != videoWidth || height != videoHeight) return true;
            try {
                long pts;
                if (seed) {
                    if (firstSeedPts < 0) firstSeedPts = packet.pts;
                    // Seed times start at zero from the first seed packet, e.g. first pts
                    // 5,000,000 maps to 0 and 5,033,333 to 33,333.
                    pts = Math.max(0, packet.pts - firstSeedPts);
                } else {
                    if (firstLivePts < 0) {
                        firstLivePts = packet.pts;
                        // With audio, live video starts at the later of just past the last written
                        // video and preroll plus elapsed time; e.g. preroll 2,000,000, elapsed
                        // 500,000 and last pts 1,000,000 give 2,500,000. Without audio it starts
                        // just past the last written video.
                        liveOffset = includeAudio ? Math.max(lastVideoPts + 1, videoOffset + elapsedUs()) : lastVideoPts + 1;
                    }
                    pts = liveOffset + Math.max(0, packet.pts - firstLivePts);
                }
                // Keeps video times strictly increasing; an equal or earlier time is dropped
                // without ending the recording.
                if (pts <= lastVideoPts) return true;
                lastVideoPts = pts;
                packet = new Packet(packet.data, pts, packet.key);
                if (muxer != null) {
                    writeVideo(packet);
                } else {
                    int bufferedBytes = pendingVideoBytes + packet.data.length;
                    // When sound is required and no audio has come after 8 s, or the buffer would
                    // pass 16 MiB, recording is abandoned and this packet is not stored.
                    if (requireSound && pendingAudio.isEmpty()
                            && (elapsedUs() >= REQUIRED_AUDIO_WAIT_US
                            || bufferedBytes > REQUIRED_AUDIO_VIDEO_BUFFER_LIMIT)) {
                        return false;
                    }
                    pendingVideo.add(packet);
                    pendingVideoBytes = bufferedBytes;
                    // Video-only opening needs sound not to be required, plus no audio, 3 s
                    // elapsed or at least 8 MiB buffered; pending audio opens the muxer either
                    // way.
                    startMuxer(!requireSound && (!includeAudio
                            || elapsedUs() >= AUDIO_START_WAIT_US || pendingVideoBytes >= VIDEO_BUFFER_LIMIT));
                }
                return true;
            } catch (IOException | RuntimeException e) {
                rememberError(e);
                return false;
            }
        }

        public synchronized boolean acceptAudio(byte[] config, byte[] data, long sourceUs, long arrivalRealtimeUs) {
            // Also refused once the muxer is running without an audio track, since MediaMuxer
            // tracks cannot be added after start.
            if (!includeAudio || closed || error != null || arrivalRealtimeUs < startedUs
                    || muxer != null && audioTrack < 0) {
                return false;
            }
            if (audioConfig == null) {
                audioConfig = config;
                audioSourceStart = sourceUs;
                // E.g. arrival 1,000,000 µs after start gives 1,000,000 − 21,333 = 978,667.
                audioArrivalUs = Math.max(0, arrivalRealtimeUs - startedUs - AAC_FRAME_US);
            } else if (!Arrays.equals(audioConfig, config) || sourceUs < audioSourceStart) {
                return false;
            }
            // Audio time is relative to the first audio source time.
            Packet packet = new Packet(data, sourceUs - audioSourceStart, false);
            try {
                if (muxer != null) return writeAudio(packet);
                // At most 128 frames, about 2.73 s at 21,333 µs each, are buffered; the oldest is
                // dropped first.
                if (pendingAudio.size() == 128) pendingAudio.removeFirst();
                pendingAudio.add(packet);
                startMuxer(false);
                return true;
            } catch (IOException | RuntimeException e) {
                rememberError(e);
                return false;
            }
        }

        private void rememberError(Exception e) {
            error = e.getMessage() == null ? "编码数据无法保存" : e.getMessage();
        }

        private long elapsedUs() {
            return SystemClock.elapsedRealtimeNanos() / 1_000 - startedUs;
        }

        /**
         * Opens only once and only with buffered video; it also needs pending audio unless
         * video-only output is allowed.
         */
        private void startMuxer(boolean videoOnlyAllowed) throws IOException {
            if (muxer != null || pendingVideo.isEmpty()) return;
            if (!videoOnlyAllowed && pendingAudio.isEmpty()) return;
            open(videoConfig, videoWidth, videoHeight);
            for (Packet packet : pendingVideo) writeVideo(packet);
            pendingVideo.clear();
            pendingVideoBytes = 0;
            if (audioTrack >= 0) {
                // First audio lands at preroll plus arrival delay, e.g. 2,000,000 + 978,667 =
                // 2,978,667 µs.
                audioOffset = videoOffset + audioArrivalUs;
                for (Packet packet : pendingAudio) writeAudio(packet);
            }
            pendingAudio.clear();
        }

        private void writeVideo(Packet packet) throws IOException {
            // Normalises start codes before the sample is written.
            byte[] data = muxerPacket(packet.data);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, data.length, packet.pts, packet.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(videoTrack, ByteBuffer.wrap(data), info);
        }

        private boolean writeAudio(Packet packet) {
            long pts = audioOffset + packet.pts;
            // Returns false for an equal or earlier audio time so the sample is skipped.
            if (pts <= lastAudioPts) return false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, packet.data.length, pts, 0);
            muxer.writeSampleData(audioTrack, ByteBuffer.wrap(packet.data), info);
            lastAudioPts = pts;
            return true;
        }

        /**
         * Scans the config for start codes, keeps NAL type 7 as csd-0 and type 8 as csd-1, then
         * creates a pending media store entry and starts the muxer; an incomplete config throws
         * before anything is inserted.
         */
        private void open(byte[] config, int width, int height) throws IOException {
            byte[] sps = null;
            byte[] pps = null;
            int start = startCode(config, 0);
            while (start >= 0) {
                // The start code is 3 bytes when its third byte is 1, otherwise 4.
                int nal = start + (config[start + 2] == 1 ? 3 : 4);
                // A start code at the very end has no payload and ends the scan.
                if (nal >= config.length) break;
                int next = startCode(config, nal + 1);
                int end = next < 0 ? config.length : next;
                // The low five bits of the NAL header are the unit type.
                int type = config[nal] & 0x1f;
                if (type == 7) sps = parameterSet(config, nal, end);
                if (type == 8) pps = parameterSet(config, nal, end);
                start = next;
            }
            if (sps == null || pps == null) throw new IOException("眼镜未提供完整的 H.264 参数");

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    media("Rokid", "mp4", "video/mp4", Environment.DIRECTORY_MOVIES));
            if (uri == null) throw new IOException("无法创建录制文件");
            try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "rw")) {
                if (descriptor == null) throw new IOException("无法打开录制文件");
                muxer = new MediaMuxer(descriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            videoWidth = width;
            videoHeight = height;
            muxer.setOrientationHint(angle);
            videoTrack = muxer.addTrack(format);
            // The audio track is added only when audio is already pending, because tracks are
            // fixed once the muxer starts.
            if (!pendingAudio.isEmpty()) audioTrack = muxer.addTrack(aacFormat(audioConfig));
            muxer.start();
        }

        /**
         * Rewrites every NAL unit behind a 4-byte 00 00 00 01 start code, dropping bytes before
         * the first start code; e.g. 00 00 01 65 … becomes 00 00 00 01 65 …. Data without any
         * start code throws.
         */
        private static byte[] muxerPacket(byte[] data) throws IOException {
            int start = startCode(data, 0);
            if (start < 0) throw new IOException("眼镜视频帧缺少 H.264 起始码");
            ByteArrayOutputStream output = new ByteArrayOutputStream(data.length + 16);
            byte[] prefix = new byte[] {0, 0, 0, 1};
            while (start >= 0) {
                int nal = start + (data[start + 2] == 1 ? 3 : 4);
                int next = startCode(data, nal + 1);
                int end = next < 0 ? data.length : next;
                // Skips a trailing start code that has no payload.
                if (end > nal) {
                    output.write(prefix, 0, 4);
                    output.write(data, nal, end - nal);
                }
                start = next;
            }
            return output.toByteArray();
        }

        private static byte[] parameterSet(byte[] data, int start, int end) {
            // The new array is zero-filled, so setting byte 3 yields a 00 00 00 01 prefix.
            byte[] result = new byte[end - start + 4];
            result[3] = 1;
            System.arraycopy(data, start, result, 4, end - start);
            return result;
        }

        /**
         * Index of the first 00 00 01 or 00 00 00 01 at or after offset, or -1 when none remains.
         */
        private static int startCode(byte[] data, int offset) {
            for (int index = offset; index + 2 < data.length; index++) {
                if (data[index] == 0 && data[index + 1] == 0) {
                    if (data[index + 2] == 1) return index;
                    if (index + 3 < data.length && data[index + 2] == 0 && data[index + 3] == 1) {
                        return index;
                    }
                }
            }
            return -1;
        }

        public synchronized boolean finish() throws IOException {
            return finishWithSound(false);
        }

        /**
         * Returns whether the saved file has audio. It returns false without saving when sound is
         * required but not preferred or none was written, and throws on an earlier failure or when
         * no video exists. The finally block always closes, so an unsaved entry is deleted and
         * later calls return the cached result.
         */
        public synchronized boolean finishWithSound(boolean preferSound) throws IOException {
            if (closed) return savedWithAudio;
            try {
                if (error != null) throw new IOException(error);
                if (requireSound && (!preferSound || audioConfig == null)) return false;
                startMuxer(!requireSound);
                if (muxer == null || lastVideoPts < 0) throw new IOException("还没有收到可保存的画面");
                if (requireSound && lastAudioPts < 0) return false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // End time is preroll plus elapsed time when audio is included, but at least one
                // 30 fps frame past the last video and one AAC frame past the last audio; e.g.
                // video-only with last pts 1,000,000 gives 1,033,333.
                long endPts = Math.max(includeAudio ? videoOffset + elapsedUs() : lastVideoPts, lastVideoPts + 33_333);
                endPts = Math.max(endPts, lastAudioPts + AAC_FRAME_US);
                info.set(0, 0, endPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                muxer.writeSampleData(videoTrack, ByteBuffer.allocate(0), info);
                muxer.stop();
                muxer.release();
                muxer = null;
                // Clearing uri only after publish succeeds lets close delete the entry if
                // publishing fails.
                publish(resolver, uri);
                savedWithAudio = lastAudioPts >= 0;
                uri = null;
                return savedWithAudio;
            } catch (RuntimeException e) {
                throw new IOException("无法完成录制", e);
            } finally {
                close();
            }
        }

        /**
         * Safe to call repeatedly; releases the muxer without stopping it, deletes any unpublished
         * entry and drops buffered packets.
         */
        @Override
        public synchronized void close() {
            if (closed) return;
            closed = true;
            if (muxer != null) {
                try { muxer.release(); } catch (RuntimeException ignored) {}
                muxer = null;
            }
            if (uri != null) {
                resolver.delete(uri, null, null);
                uri = null;
            }
            pendingVideo.clear();
            pendingAudio.clear();
        }
    }

    /**
     * Subfolder created under Movies or Pictures for saved files.
     */
    public static final String FOLDER = "乐奇眼镜";
    public static final int AAC_SAMPLE_RATE = 48000;
    public static final int AAC_CHANNELS = 2;

    /**
     * Stereo 48 kHz AAC whose csd-0 is the codec config bytes from the stream.
     */
    public static MediaFormat aacFormat(byte[] config) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                AAC_SAMPLE_RATE, AAC_CHANNELS);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        return format;
    }

    /**
     * Names files prefix-timestamp to the millisecond and marks them pending so the gallery hides
     * them until publish.
     */
    private static ContentValues media(String prefix, String extension, String mime, String root) {
        ContentValues values = new ContentValues();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, prefix + "-" + stamp + "." + extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, root + "/" + FOLDER);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        return values;
    }

    // 接近显示绿色的像素保持原样，其余像素按亮度换算成单色绿。
    public static Bitmap singleGreenCapture(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] buffer = new int[width * height];
        source.getPixels(buffer, 0, width, 0, 0, width, height);
        for (int i = 0; i < buffer.length; i++) {
            int color = buffer[i];
            float red = (color >>> 16) & 0xff;
            float green = (color >>> 8) & 0xff;
            float blue = color & 0xff;
            float redOffset = red - 0.25f * green;
            float blueOffset = blue - 0.369f * green;
            // Keeps pixels where green dominates and red and blue lie within distance 14 of 0.25
            // and 0.369 times green, e.g. (25, 100, 37) gives offsets 0 and 0.1 and stays
            // unchanged.
            if (green >= red && green >= blue
                    && redOffset * redOffset + blueOffset * blueOffset <= 196f) {
                continue;
            }
            // Standard luma weights for red, green and blue.
            float brightness = red * 0.299f + green * 0.587f + blue * 0.114f;
            // E.g. brightness 100 gives 92 / 0.67245 ≈ 136.8, so the pixel becomes red 34, green
            // 137, blue 50; alpha is kept.
            float intensity = Math.max(0f, Math.min(255f, (brightness - 8f) / 0.67245f));
            buffer[i] = (color & 0xff000000)
                    | (Math.round(intensity * 0.25f) << 16)
                    | (Math.round(intensity) << 8)
                    | Math.round(intensity * 0.369f);
        }
        // Returns a new bitmap and leaves the source untouched.
        return Bitmap.createBitmap(buffer, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Inserts a pending PNG entry, writes the bitmap and publishes it; any failure deletes the
     * entry and rethrows.
     */
    public static void saveImage(ContentResolver resolver, Bitmap bitmap) throws IOException {
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                media("Rokid", "png", "image/png", Environment.DIRECTORY_PICTURES));
        if (uri == null) throw new IOException("无法创建截图");
        try {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("无法写入截图");
                }
            }
            publish(resolver, uri);
        } catch (Throwable e) {
            resolver.delete(uri, null, null);
            throw e;
        }
    }

    /**
     * Clears the pending flag; anything other than exactly one updated row counts as failure.
     */
    private static void publish(ContentResolver resolver, Uri uri) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        if (resolver.update(uri, values, null, null) != 1) {
            throw new IOException("无法保存到图库");
        }
    }
}
