/*
 * Shows the glasses screen on the phone by decoding a stream of AVC frames from PreviewFrames onto
 * this view's surface with MediaCodec, and sends touches on that picture back through a
 * PreviewInput.Queue as picture-pixel pointer events. Once show has set a frame source and the
 * surface texture exists, start builds a PreviewScene and a decoder thread. That thread waits for
 * the scene's screen surface, loops over frames, and posts the displayed format back to the UI
 * thread after the first output renders. Touches go to either TempleGestureInput or PreviewTap,
 * and a first touch may be held back until the menu context is fresh. cancelGesture runs before
 * controls, mode, displayed format or parent change, so a pressed finger gets its UP before the
 * state shifts.
 */
package com.cymezo.glassesbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cymezo.ui.PreviewTap;
import com.cymezo.vision.GlassesCamera;
import com.cymezo.vision.PreviewScene;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.function.Consumer;

final class PhonePreview extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Starts as SCREEN and is set back to SCREEN by stop and by a scene failure.
     */
    private PreviewScene.Mode mode = PreviewScene.Mode.SCREEN;

    private final TempleGestureInput temple;
    private final PreviewTap appTouch;
    /**
     * Scratch output for scene.toHud, reused for every pointer event.
     */
    private final float[] hudPoint = new float[2];
    private PreviewInput.Queue input;
    private PreviewFrames frames;
    /**
     * Set on the UI thread only after the decoder has rendered output in this format; null makes
     * isFrameReady false, so touches are dropped.
     */
    private PreviewFrames.Format displayedFormat;
    private PreviewScene scene;
    /**
     * Also serves as a token: posted work from a decoder thread checks that it is still this
     * thread before touching view state.
     */
    private Thread decoder;
    /**
     * True only inside moveTo, so onSurfaceTextureDestroyed keeps the texture while the view is
     * reparented.
     */
    private boolean movingSurface;
    private Consumer<String> visualFailure;
    private Runnable onFrameStateChanged;
    /**
     * Defaults until a format arrives; these set the aspect ratio in onMeasure and the coordinate
     * range for touches.
     */
    private int pictureWidth = 480;
    private int pictureHeight = 380;
    /**
     * True only after the queue accepted a DOWN, which is what makes a matching UP owed.
     */
    private boolean fingerDown;
    /**
     * Which engine owns the current gesture: temple gestures when true, PreviewTap otherwise.
     */
    private boolean templeTouch;
    private boolean greenDisplay;
    private int touchX;
    private int touchY;
    private long lastUp;
    /**
     * The contextReadAt value when a touch was deferred; resolveContext waits for it to change.
     */
    private long contextBeforeTouch;
    private long routeDeadline;
    /**
     * Copies made with MotionEvent.obtain; each is recycled by drainTouches or cancelGesture.
     */
    private final ArrayDeque<MotionEvent> deferredTouches = new ArrayDeque<>();
    /**
     * Kept as fields so the same instances can be passed to removeCallbacks.
     */
    private final Runnable resolveContext = this::resolveContext;
    private final Runnable refreshMenu = () -> { if (input != null) input.refreshMenu(); };

    PhonePreview(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        temple = new TempleGestureInput(this);
        appTouch = new PreviewTap(this, this::sendPointer, temple::back);
    }

    void setControls(PreviewInput.Queue input) {
        // Ending the gesture before the swap sends any owed UP to the old queue, not the new one.
        if (this.input == input) return;
        cancelGesture();
        this.input = input;
        temple.setInput(input);
        if (this.input != null) this.input.refreshMenu();
    }

    boolean isFrameReady() {
        return displayedFormat != null && frames != null && frames.isCurrentFormat(displayedFormat);
    }

    boolean isGreenDisplay() {
        return mode == PreviewScene.Mode.SCREEN && greenDisplay;
    }

    PreviewScene.Mode mode() { return mode; }

    boolean supportsViews() { return scene != null && scene.supportsViews(); }

    void visualFailure(Consumer<String> listener) { visualFailure = listener; }

    void setMode(PreviewScene.Mode mode, GlassesCamera.Source source) {
        // With no display attached, rotation 0 is passed to the scene.
        if (this.mode == mode || !supportsViews()) return;
        cancelGesture();
        this.mode = mode;
        scene.mode(
                mode, source, getDisplay() == null ? 0 : getDisplay().getRotation());
        requestLayout();
    }

    void onFrameStateChanged(Runnable listener) { onFrameStateChanged = listener; }

    Bitmap captureBitmap() {
        if (!isFrameReady() || !isAvailable()) return null;
        // SCREEN captures at the glasses picture size; other modes capture the view with its
        // longer side capped at 1280, so 1920x1080 gives ratio 0.667 and 1280x720, while smaller
        // views keep their size.
        if (mode == PreviewScene.Mode.SCREEN) return getBitmap(pictureWidth, pictureHeight);
        int width = getWidth();
        int height = getHeight();
        float ratio = Math.min(1f, 1280f / Math.max(width, height));
        return getBitmap(Math.max(1, (int) (width * ratio)),
                Math.max(1, (int) (height * ratio)));
    }

    private void setDisplayedFormat(PreviewFrames.Format format) {
        // Compares by identity, so handing in the same format object neither cancels the gesture
        // nor runs the listener.
        if (displayedFormat == format) return;
        cancelGesture();
        displayedFormat = format;
        if (format != null) {
            greenDisplay = format.greenDisplay;
            if (scene != null) scene.screen(format.width, format.height, format.greenDisplay);
            Paint paint = null;
            // The middle row holds the luma weights 0.299, 0.587 and 0.114; red gets a quarter of
            // them and blue about 0.37, so each pixel becomes a green-leaning grey with alpha
            // unchanged.
            if (!supportsViews() && greenDisplay) {
                // Tints the picture green when the scene cannot do it itself.
                paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(new float[]{
                        0.07475f, 0.14675f, 0.0285f, 0f, 0f,
                        0.299f, 0.587f, 0.114f, 0f, 0f,
                        0.110331f, 0.216603f, 0.042066f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f}));
            }
            // A null paint clears any tint set for an earlier format.
            setLayerPaint(paint);
            // Layout is redone only when the size changes, since onMeasure derives the aspect
            // ratio from these fields.
            if (pictureWidth != format.width || pictureHeight != format.height) {
                pictureWidth = format.width;
                pictureHeight = format.height;
                requestLayout();
            }
        }
        if (onFrameStateChanged != null) onFrameStateChanged.run();
    }

    void wakeOutput() {
        if (input != null) input.wake();
    }

    void moveTo(FrameLayout next) {
        if (getParent() == next) return;
        cancelGesture();
        // Removing the view would normally release its texture; movingSurface makes the destroyed
        // callback return false so the same texture can be reattached.
        SurfaceTexture texture = getSurfaceTexture();
        movingSurface = texture != null;
        try {
            ((ViewGroup) getParent()).removeView(this);
            // If the texture cannot be reattached, decoding stops and the texture is released; a
            // fresh texture later reaches onSurfaceTextureAvailable, which starts again because
            // frames is still set.
            if (texture != null && getSurfaceTexture() != texture) {
                try { setSurfaceTexture(texture); }
                catch (IllegalArgumentException | IllegalStateException failure) {
                    stop();
                    texture.release();
                    Log.w("LeqiPhonePreview", "Restarting preview after surface move",
                            failure);
                }
            }
            next.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } finally { movingSurface = false; }
    }

    void cancelGesture() {
        // Pending callbacks and deferred copies are cleared first so none replays after the
        // cancel, then both engines reset, then an UP goes out only if a DOWN was accepted.
        removeCallbacks(resolveContext);
        removeCallbacks(refreshMenu);
        while (!deferredTouches.isEmpty()) deferredTouches.removeFirst().recycle();
        temple.cancel();
        appTouch.cancel();
        templeTouch = false;
        if (fingerDown) emitTouch(MotionEvent.ACTION_UP);
        fingerDown = false;
    }

    private boolean emitTouch(int action) {
        // Coordinates are picture pixels sent together with the picture size.
        return input != null && input.offer(PreviewInput.touch(
                action, touchX, touchY, pictureWidth, pictureHeight));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false with no open queue leaves the touch to other views.
        if (input == null || !input.isOpen()) return false;
        int action = event.getActionMasked();
        // A second pointer or a cancel ends the whole gesture but still consumes the event.
        if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) {
            cancelGesture();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
            long time = SystemClock.uptimeMillis();
            boolean continuation = continuesTap(event);
            // Deferral needs a shown picture, nothing already deferred, no second tap and a
            // context older than 850 ms; with contextReadAt 1000 and a DOWN at 2000, the gap of
            // 1000 defers touches until the context changes or time 2210.
            if (isFrameReady() && deferredTouches.isEmpty() && !continuation &&
                    time - input.contextReadAt() > 850L) {
                // Hold touches back until the menu context is fresh or the deadline passes.
                contextBeforeTouch = input.contextReadAt();
                routeDeadline = time + 210L;
                input.refreshMenu();
                // A copy is kept because the system recycles the original event after dispatch.
                deferredTouches.addLast(MotionEvent.obtain(event));
                postDelayed(resolveContext, 20L);
                wakeOutput();
                return true;
            }
            wakeOutput();
        }
        if (!isFrameReady() || getWidth() == 0 || getHeight() == 0) {
            cancelGesture();
            return true;
        }
        // Later events queue behind the deferred DOWN to keep their order; at 48 they are flushed
        // early so the queue stays bounded.
        if (!deferredTouches.isEmpty()) {
            deferredTouches.addLast(MotionEvent.obtain(event));
            if (deferredTouches.size() >= 48) drainTouches();
            return true;
        }
        dispatchTouch(event);
        return true;
    }

    private void resolveContext() {
        if (input == null || !isFrameReady()) cancelGesture();
        else if (input.contextReadAt() == contextBeforeTouch &&
                SystemClock.uptimeMillis() < routeDeadline) postDelayed(resolveContext, 20L);
        else drainTouches();
    }

    private void drainTouches() {
        removeCallbacks(resolveContext);
        while (!deferredTouches.isEmpty()) {
            MotionEvent event = deferredTouches.removeFirst();
            dispatchTouch(event);
            event.recycle();
        }
    }

    private void dispatchTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new DOWN first closes any finger still marked down.
            if (fingerDown) {
                emitTouch(MotionEvent.ACTION_UP);
                fingerDown = false;
            }
            // A second tap stays with the current engine so a double tap is not split between
            // engines; otherwise the queue chooses.
            boolean correctEngine = continuesTap(event)
                    ? templeTouch : input.usesTempleGestures();
            // On an engine switch the temple engine resets and a pending app tap is committed
            // before being cleared.
            if (templeTouch != correctEngine) {
                temple.cancel();
                appTouch.commitTap();
                appTouch.cancel();
            }
            templeTouch = correctEngine;
        }
        if (action == MotionEvent.ACTION_UP) lastUp = event.getEventTime();
        if (templeTouch) temple.touch(event);
        else appTouch.touch(event);
    }

    private boolean continuesTap(MotionEvent event) {
        // Temple gestures count a DOWN within the double-tap timeout of the last UP; the app
        // engine lets PreviewTap decide.
        return templeTouch
                ? event.getEventTime() - lastUp <= ViewConfiguration.getDoubleTapTimeout()
                : appTouch.isSecondTap(event);
    }

    private void sendPointer(int action, float x, float y) {
        // MOVE or UP without an accepted DOWN is dropped.
        if (action != MotionEvent.ACTION_DOWN && !fingerDown) return;
        // Normalised to 0..1 of the view size before any HUD mapping.
        float normalizedX = x / getWidth();
        float normalizedY = y / getHeight();
        // Outside SCREEN, positions map into the HUD: a DOWN outside it is ignored, and an UP
        // outside it releases at the last reported position.
        if (mode != PreviewScene.Mode.SCREEN && scene != null) {
            boolean insideHud = scene.toHud(normalizedX, normalizedY, hudPoint);
            if (action == MotionEvent.ACTION_DOWN && !insideHud) return;
            if (action == MotionEvent.ACTION_UP && !insideHud) {
                emitTouch(action);
                fingerDown = false;
                return;
            }
            normalizedX = hudPoint[0];
            normalizedY = hudPoint[1];
        }
        // With dimension 1 this is value times size, clamped: 0.5 on 480 gives 240, 1.0 gives 480
        // clamped to 479, and negatives give 0.
        int nextX = toPicture(normalizedX, 1, pictureWidth);
        int nextY = toPicture(normalizedY, 1, pictureHeight);
        // A MOVE that lands on the same picture pixel sends nothing.
        if (action == MotionEvent.ACTION_MOVE && nextX == touchX && nextY == touchY) return;
        touchX = nextX;
        touchY = nextY;
        // fingerDown follows whether the queue accepted the DOWN.
        if (action == MotionEvent.ACTION_DOWN) fingerDown = emitTouch(action);
        else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            emitTouch(action);
            if (action == MotionEvent.ACTION_UP) {
                fingerDown = false;
                // Each UP pushes the menu refresh back to 210 ms after the latest lift.
                scheduleMenuRefresh();
            }
        }
    }

    private static int toPicture(float value, int dimension, int pictureSize) {
        return Math.max(0, Math.min(pictureSize - 1, (int) (value * pictureSize / dimension)));
    }

    private void scheduleMenuRefresh() {
        removeCallbacks(refreshMenu);
        postDelayed(refreshMenu, 210L);
    }

    void show(PreviewFrames next) {
        // A different source stops the running decoder; the same source keeps it running.
        if (frames != next) stop();
        frames = next;
        setVisibility(VISIBLE);
        // If the texture is not ready yet, onSurfaceTextureAvailable starts decoding later.
        if (isAvailable()) start(getSurfaceTexture());
    }

    void hide() {
        frames = null;
        stop();
        setVisibility(GONE);
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        start(texture);
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (scene != null) {
            scene.size(width, height);
            if (getDisplay() != null) scene.displayRotation(getDisplay().getRotation());
        }
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // False keeps the texture alive during a move; true lets the view release it after
        // decoding stops.
        if (movingSurface) return false;
        stop();
        return true;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == PreviewScene.Mode.SCREEN) {
            // Fits the picture's aspect ratio inside the request: 1000x600 with 480x380 gives
            // width min(1000, 757) = 757 and height 599, using integer division.
            requestedWidth =
                    Math.min(requestedWidth, requestedHeight * pictureWidth / pictureHeight);
            requestedHeight = requestedWidth * pictureHeight / pictureWidth;
        }
        setMeasuredDimension(requestedWidth, requestedHeight);
    }

    private void start(SurfaceTexture texture) {
        // At most one decoder runs; nothing starts without a frame source and a texture.
        if (decoder != null || frames == null || texture == null) return;
        PreviewFrames active = frames;
        PreviewScene created = new PreviewScene(
                getContext(), texture, message -> post(() -> {
                    if (frames != active || getSurfaceTexture() != texture) return;
                    mode = PreviewScene.Mode.SCREEN;
                    cancelGesture();
                    requestLayout();
                    if (visualFailure != null) visualFailure.accept(message);
                }));
        scene = created;
        created.size(getWidth(), getHeight());
        decoder = new Thread(() -> {
            try {
                // Blocks until the scene provides its screen surface; null leaves nothing to
                // decode.
                Surface surface = created.awaitScreenSurface();
                if (surface != null) decode(surface, active);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "glasses-phone-preview");
        decoder.start();
    }

    private void stop() {
        // Clears the displayed format first so the listener sees no frame, then interrupts the
        // thread without waiting for it.
        setDisplayedFormat(null);
        if (decoder != null) decoder.interrupt();
        decoder = null;
        if (scene != null) scene.close();
        scene = null;
        mode = PreviewScene.Mode.SCREEN;
    }

    private void decode(Surface surface, PreviewFrames active) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        Thread thread = Thread.currentThread();
        MediaCodec codec = null;
        PreviewFrames.Format codecFormat = null;
        PreviewFrames.Format displayed = null;
        PreviewFrames.Frame previous = null;
        boolean keyRequired = true;
        try {
            while (!thread.isInterrupted()) {
                // A null frame still lets the loop drain decoder output below.
                PreviewFrames.Frame frame = active.after(previous, 15);
                boolean rendered = false;
                if (frame != null) {
                    // After a gap or a format change, skip frames until the next key frame.
                    if (previous == null || frame.index != previous.index + 1 ||
                            frame.format != codecFormat) keyRequired = true;
                    if (!keyRequired || frame.key) {
                        // A new codec is opened per format, and its config bytes are queued with
                        // the CODEC_CONFIG flag before the first frame.
                        if (frame.format != codecFormat) {
                            if (codec != null) {
                                codec.release();
                                codec = null;
                            }
                            codec = open(surface, frame.format);
                            codecFormat = frame.format;
                            send(codec, info, frame.format.config, frame.timestamp,
                                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                        }
                        rendered = send(codec, info, frame.data, frame.timestamp,
                                frame.key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        keyRequired = false;
                    }
                    // previous advances even over skipped frames, so the index check works from
                    // the last frame seen.
                    previous = frame;
                }
                if (codec != null) {
                    // Output is drained first so it runs even when send already rendered.
                    boolean hadOutput = renderNewestOutput(codec, info) || rendered;
                    // The format is reported once per codec format, when its first output appears.
                    if (hadOutput && displayed != codecFormat) {
                        PreviewFrames.Format ready = codecFormat;
                        displayed = ready;
                        post(() -> {
                            // Drops the update if the view moved to another source or decoder, or
                            // the format is no longer current.
                            if (frames != active || decoder != thread ||
                                    !active.isCurrentFormat(ready)) return;
                            setDisplayedFormat(ready);
                            Log.i("LeqiPhonePreview", "Rendered glasses screen " +
                                    ready.width + "x" + ready.height);
                        });
                    }
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that the exception cleared.
            thread.interrupt();
        } catch (IOException | RuntimeException e) {
            // Errors are logged only when the thread was not stopped on purpose.
            if (!thread.isInterrupted()) Log.w("LeqiPhonePreview", "Preview stopped", e);
        } finally {
            if (codec != null) codec.release();
            post(() -> {
                // Only the current decoder clears state, so cleanup from an old thread cannot undo
                // a newer start.
                if (decoder == thread) {
                    setDisplayedFormat(null);
                    decoder = null;
                }
            });
        }
    }

    // Renders only the newest decoded buffer and drops older ones.
    private static boolean renderNewestOutput(MediaCodec codec, MediaCodec.BufferInfo info) {
        int ready = -1;
        while (true) {
            int status = codec.dequeueOutputBuffer(info, 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            // Other negative statuses, such as format or buffer changes, are skipped.
            if (status < 0) continue;
            // The older ready buffer is released unrendered in favour of the newer one.
            if (ready >= 0) codec.releaseOutputBuffer(ready, false);
            ready = status;
        }
        if (ready < 0) return false;
        codec.releaseOutputBuffer(ready, true);
        return true;
    }

    private static MediaCodec open(Surface surface, PreviewFrames.Format format) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            MediaFormat config = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, format.width, format.height);
            // KEY_LOW_LATENCY exists from API level 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) config.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            codec.configure(config, surface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            codec.start();
            return codec;
        } catch (RuntimeException e) {
            // Released on failure so a half-configured codec does not stay open.
            codec.release();
            throw e;
        }
    }

    private static boolean send(
            MediaCodec codec, MediaCodec.BufferInfo info, byte[] data,
            long timestamp, int flags) throws IOException, InterruptedException {
        // Timeouts are in microseconds, so this waits up to 10 ms.
        int input = codec.dequeueInputBuffer(10_000);
        boolean rendered = false;
        // When no input buffer is free, draining output gives the decoder room, then an interrupt
        // check, then a second wait of up to 30 ms.
        if (input < 0) {
            rendered = renderNewestOutput(codec, info);
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            input = codec.dequeueInputBuffer(30_000);
        }
        if (input < 0) throw new IOException("Preview decoder did not accept a frame");
        ByteBuffer buffer = codec.getInputBuffer(input);
        if (buffer == null || data.length > buffer.remaining())
            throw new IOException("Preview frame is too large");
        buffer.put(data);
        codec.queueInputBuffer(input, 0, data.length, timestamp, flags);
        return rendered;
    }
}
