/*
 * Plain stand-in for the scene renderer that places the glasses screen in the camera views: it
 * hands the view's own texture to the decoder as the screen surface, so the screen always shows
 * flat. For the other views it runs their camera (the glasses camera with its head pose for
 * IMMERSIVE, the front camera for THIRD_PERSON) into a texture of its own that it does not
 * compose; a camera failure is reported and PhonePreview returns to SCREEN.
 */
package com.cymezo.vision;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.function.Consumer;

public final class PreviewScene {
    public enum Mode {
        SCREEN("平面"),
        THIRD_PERSON("第三人称"),
        IMMERSIVE("沉浸式");

        public final String title;

        Mode(String title) { this.title = title; }
    }

    private final Surface surface;
    private final Context context;
    private final Consumer<String> failed;
    private AutoCloseable camera;
    private SurfaceTexture cameraTexture;
    private Surface cameraSurface;

    public PreviewScene(Context context, SurfaceTexture texture, Consumer<String> failed) {
        surface = new Surface(texture);
        this.context = context;
        this.failed = failed;
    }

    public Surface awaitScreenSurface() throws InterruptedException { return surface; }

    public boolean supportsViews() { return true; }

    public void size(int width, int height) { }

    public void displayRotation(int rotation) { }

    public void screen(int width, int height, boolean greenDisplay) { }

    public synchronized void mode(Mode mode, GlassesCamera.Source source, int displayRotation) {
        stopCamera();
        if (mode == Mode.SCREEN || mode == Mode.IMMERSIVE && source == null) return;
        cameraTexture = new SurfaceTexture(false);
        cameraSurface = new Surface(cameraTexture);
        FrontCamera.Listener listener = new FrontCamera.Listener() {
            @Override public void format(int width, int height, int rotation) { }

            @Override public void failed(String message) { failed.accept(message); }

            @Override public void face(RectF sensorBox, long timeNs) { }
        };
        camera = mode == Mode.IMMERSIVE ? new GlassesCamera(source, cameraSurface, new HeadPose(), listener)
                : new FrontCamera(context, cameraTexture, cameraSurface, displayRotation, listener);
    }

    private void stopCamera() {
        try {
            if (camera != null) camera.close();
        } catch (Exception ignored) {
            // Closing a camera that already failed has nothing left to release.
        }
        if (cameraSurface != null) cameraSurface.release();
        if (cameraTexture != null) cameraTexture.release();
        camera = null;
        cameraSurface = null;
        cameraTexture = null;
    }

    public boolean toHud(float x, float y, float[] hud) {
        hud[0] = x;
        hud[1] = y;
        return true;
    }

    public synchronized void close() {
        stopCamera();
        surface.release();
    }
}
