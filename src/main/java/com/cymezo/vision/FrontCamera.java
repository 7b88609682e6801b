/*
 * Opens the first front-facing camera that offers usable sizes and sends its preview to the given
 * surface plus a small YUV reader for analysis. All camera callbacks, frame analysis and close
 * cleanup run on one handler thread, so the camera fields are used by that thread alone. Each
 * analysis frame is throttled, sampled from its luma plane into a display-oriented grey bitmap,
 * and searched with android.media.FaceDetector. One face is picked and smoothed against the last
 * box, then passed to listener.face as normalized 0–1 coordinates with y measured from the bottom.
 * Failures reach listener.failed unless close has already run.
 */
package com.cymezo.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.FaceDetector;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Publishes one face box from a low-resolution front-camera analysis stream. */
final class FrontCamera implements AutoCloseable {
    interface Listener extends GlassesCamera.Listener {
        void face(RectF sensorBox, long timeNs);
    }

    /**
     * Every camera call and frame analysis runs on this thread's looper.
     */
    private final HandlerThread thread = new HandlerThread("preview-front-camera");
    private final Handler handler;
    private final Listener listener;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader analysis;
    private Bitmap faceImage;
    private FaceDetector detector;
    private int[] luminance;
    /**
     * The previously published box and its nanoTime; together they drive tracking and smoothing.
     */
    private RectF last;
    private long lastAnalysis;
    private long seen;
    /**
     * Degrees from sensor to display orientation: 0, 90, 180 or 270.
     */
    private int rotation;
    /**
     * Volatile because close sets it from the caller's thread while the handler thread reads it.
     */
    private volatile boolean closed;
    /**
     * Set while an open request is in flight; close then leaves the thread running for its
     * callback.
     */
    private boolean opening;

    FrontCamera(Context context, SurfaceTexture output, Surface surface,
                int displayRotation, Listener callback) {
        listener = callback;
        thread.start();
        handler = new Handler(thread.getLooper());
        // Opening is deferred to the handler thread, so the constructor returns at once.
        handler.post(() -> open(context, output, surface, displayRotation));
    }

    private void open(Context context, SurfaceTexture output, Surface surface,
                      int displayRotation) {
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics info = manager.getCameraCharacteristics(id);
                // Comparing through Integer.valueOf(...).equals also skips cameras that report no
                // facing.
                if (!Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
                        .equals(info.get(CameraCharacteristics.LENS_FACING))) continue;
                Integer sensor = info.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // displayRotation counts quarter turns; a sensor at 270 with displayRotation 1
                // gives (270 + 90) % 360 = 0.
                rotation = ((sensor == null ? 0 : sensor) + displayRotation * 90) % 360;
                StreamConfigurationMap map = info.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) continue;
                Size preview = closest(map.getOutputSizes(SurfaceTexture.class), 960,
                        16d / 9d);
                if (preview == null) continue;
                // Analysis size aims near 320 wide with the chosen preview's aspect ratio.
                Size analysisSize = closest(map.getOutputSizes(ImageFormat.YUV_420_888), 320,
                        (double) preview.getWidth() / preview.getHeight());
                if (analysisSize == null) continue;
                output.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
                analysis = ImageReader.newInstance(analysisSize.getWidth(), analysisSize.getHeight(),
                        ImageFormat.YUV_420_888, 2);
                analysis.setOnImageAvailableListener(this::analyze, handler);
                // The preview format is reported before the device is even opened.
                listener.format(preview.getWidth(), preview.getHeight(), rotation);
                manager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice opened) {
                        opening = false;
                        // close may run while opening is in flight; a device that arrives late is
                        // closed and discarded, and the thread close left running quits.
                        if (closed) { opened.close(); thread.quitSafely(); return; }
                        camera = opened;
                        configure(opened, surface);
                    }
                    @Override public void onDisconnected(CameraDevice opened) {
                        opening = false;
                        opened.close(); fail();
                        if (closed) thread.quitSafely();
                    }
                    @Override public void onError(CameraDevice opened, int error) {
                        opening = false;
                        opened.close(); fail();
                        if (closed) thread.quitSafely();
                    }
                }, handler);
                // Its callback runs on this thread, so after this method returns.
                opening = true;
                // Only the first front camera with usable sizes is tried; returning here skips the
                // fail call below.
                return;
            }
        } catch (Exception failure) {
            Log.w("LeqiVision", "Front camera configuration failed", failure);
        }
        fail();
    }

    private void configure(CameraDevice opened, Surface preview) {
        try {
            Surface analysisSurface = analysis.getSurface();
            CaptureRequest.Builder request = opened.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview);
            request.addTarget(analysisSurface);
            // One session holds both surfaces, and the repeating request fills both from each
            // frame.
            opened.createCaptureSession(Arrays.asList(preview, analysisSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession configured) {
                            if (closed) { configured.close(); return; }
                            try {
                                session = configured;
                                configured.setRepeatingRequest(request.build(), null, handler);
                            } catch (Exception failure) { fail(); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession failed) {
                            failed.close(); fail();
                        }
                    }, handler);
        } catch (Exception failure) { fail(); }
    }

    private static Size closest(Size[] sizes, int targetWidth, double aspect) {
        if (sizes == null) return null;
        Size best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Size size : sizes) {
            // Sizes whose long side exceeds max(1280, 2× target) are skipped: 1280 for the 320
            // target, 1920 for 960.
            if (Math.max(size.getWidth(), size.getHeight()) > Math.max(1280, targetWidth * 2))
                continue;
            // Aspect error counts twice as much as width error, both as log ratios: for 960 at
            // 16:9, 1280×720 scores about 0.29 and 960×720 about 0.58, so 1280×720 wins.
            double score = Math.abs(Math.log((double) size.getWidth() / size.getHeight()
                    / aspect)) * 2.0 + Math.abs(Math.log((double) size.getWidth() / targetWidth));
            if (score < bestScore) { best = size; bestScore = score; }
        }
        return best;
    }

    private void analyze(ImageReader reader) {
        try {
            try (Image image = reader.acquireLatestImage()) {
                long now = System.nanoTime();
                // At most one analysis per 66 ms, about 15 per second; skipped images are still
                // closed by the try-with-resources.
                if (image == null || closed || now - lastAnalysis < 66_000_000L) return;
                lastAnalysis = now;
                boolean turned = rotation % 180 != 0;
                int sensorWidth = image.getWidth();
                int sensorHeight = image.getHeight();
                // Width is capped at 320 and rounded down to even, since FaceDetector needs an
                // even bitmap width.
                int width = Math.min(320, turned ? sensorHeight : sensorWidth) & ~1;
                int turnedHeight = turned ? sensorWidth : sensorHeight;
                // Height keeps the rotated aspect ratio and is never below 2.
                int height = Math.max(2, turnedHeight * width
                        / (turned ? sensorHeight : sensorWidth));
                // The bitmap, detector and pixel array are sized from the first frame and reused
                // for every later frame.
                if (faceImage == null) {
                    faceImage = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    detector = new FaceDetector(width, height, 4);
                    luminance = new int[width * height];
                }
                // Plane 0 of YUV_420_888 holds luma, which is all the detector needs.
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                for (int y = 0; y < height; y++) {
                    float displayY = (y + .5f) / height;
                    for (int x = 0; x < width; x++) {
                        float displayX = (x + .5f) / width;
                        float sensorX; float sensorY;
                        // Maps each output pixel centre back to sensor coordinates; at rotation
                        // 90, output x near 0 reads sensor y near 1.
                        switch (rotation) {
                            case 90: sensorX = displayY; sensorY = 1f - displayX; break;
                            case 180: sensorX = 1f - displayX; sensorY = 1f - displayY; break;
                            case 270: sensorX = 1f - displayY; sensorY = displayX; break;
                            default: sensorX = displayX; sensorY = displayY;
                        }
                        // Nearest-sample read using the plane's row and pixel strides, so row
                        // padding is skipped.
                        int source = (int) (sensorY * sensorHeight) * plane.getRowStride()
                                + (int) (sensorX * sensorWidth) * plane.getPixelStride();
                        int value = buffer.get(source) & 0xff;
                        // Copies the luma byte into R, G and B: 0x80 becomes 0xff808080.
                        luminance[y * width + x] = 0xff000000 | value * 0x010101;
                    }
                }
                faceImage.setPixels(luminance, 0, width, 0, 0, width, height);
                FaceDetector.Face[] faces = new FaceDetector.Face[4];
                int count = detector.findFaces(faceImage, faces);
                // A face seen within the last 650 ms switches selection from largest to nearest.
                boolean hadRecentFace = last != null && now - seen < 650_000_000L;
                RectF best = null;
                float bestScore = Float.NEGATIVE_INFINITY;
                for (int i = 0; i < count; i++) {
                    FaceDetector.Face face = faces[i];
                    // Detections with confidence below 0.35 are dropped.
                    if (face.confidence() < .35f) continue;
                    PointF mid = new PointF();
                    face.getMidPoint(mid);
                    float cx = mid.x / width;
                    // y is flipped, so the box's y grows upward.
                    float cy = 1f - mid.y / height;
                    // Box size comes from eye distance, 2.3× wide and 3× tall, normalized; faces
                    // under 4.5% of the frame width are dropped.
                    float faceWidth = face.eyesDistance() * 2.3f / width;
                    float faceHeight = face.eyesDistance() * 3f / height;
                    if (faceWidth < .045f) continue;
                    float distance = hadRecentFace
                            ? (float) Math.hypot(last.centerX() - cx, last.centerY() - cy) : 0;
                    // While tracking, a candidate farther than max(0.14, 0.85 × last width) is
                    // rejected and the nearest remaining one wins.
                    if (hadRecentFace && distance > Math.max(.14f, last.width() * .85f)) continue;
                    float score = hadRecentFace ? -distance : faceWidth * faceHeight;
                    if (score > bestScore) {
                        best = new RectF(cx - faceWidth / 2f, cy - faceHeight / 2f,
                                cx + faceWidth / 2f, cy + faceHeight / 2f);
                        bestScore = score;
                    }
                }
                if (best != null) {
                    if (!hadRecentFace) Log.i("LeqiVision", "Acquired face anchor");
                    // Smoothing applies only within 400 ms: alpha = 1 − exp(−dt/tau), dt capped at
                    // 0.15 s; dt 0.066 with no motion gives tau 0.105 and alpha ≈ 0.47, while
                    // larger motion shortens tau so the box follows faster.
                    if (hadRecentFace && now - seen < 400_000_000L) {
                        double delta = Math.hypot(best.centerX() - last.centerX(),
                                best.centerY() - last.centerY());
                        double seconds = Math.min(.15, (now - seen) / 1e9);
                        float alpha = (float) (1.0 - Math.exp(-seconds /
                                Math.max(.035, .105 - delta * .9)));
                        best.set(last.left + (best.left - last.left) * alpha,
                                last.top + (best.top - last.top) * alpha,
                                last.right + (best.right - last.right) * alpha,
                                last.bottom + (best.bottom - last.bottom) * alpha);
                    }
                    // The smoothed box becomes the next reference.
                    last = best;
                    seen = now;
                    listener.face(best, now);
                }
            }
        } catch (RuntimeException failure) {
            Log.w("LeqiVision", "Face processing failed", failure);
        }
    }

    private void fail() {
        // Nothing is reported after close, but repeated failures before it can each report.
        if (!closed) listener.failed("前置摄像头暂不可用，已回到普通预览");
    }

    @Override public void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        // Posted so release happens on the handler thread after its queued callbacks; quitSafely
        // then lets already-queued messages finish. While an open is in flight, its callback
        // quits instead, so the device that arrives is still closed.
        handler.post(() -> {
            if (session != null) session.close();
            if (camera != null) camera.close();
            if (analysis != null) analysis.close();
            if (faceImage != null) faceImage.recycle();
            if (!opening) thread.quitSafely();
        });
    }
}
