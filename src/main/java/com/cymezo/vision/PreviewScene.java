/*
 * Plain stand-in for the scene renderer that places the glasses screen in the camera views: it
 * hands the view's own texture to the decoder as the screen surface, so the screen always shows
 * flat. It offers no other views (supportsViews is false), so PhonePreview stays in SCREEN mode
 * and tints a green display itself.
 */
package com.cymezo.vision;

import android.content.Context;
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

    public PreviewScene(Context context, SurfaceTexture texture, Consumer<String> failed) {
        surface = new Surface(texture);
    }

    public Surface awaitScreenSurface() throws InterruptedException { return surface; }

    public boolean supportsViews() { return false; }

    public void size(int width, int height) { }

    public void displayRotation(int rotation) { }

    public void screen(int width, int height, boolean greenDisplay) { }

    public void mode(Mode mode, GlassesCamera.Source source, int displayRotation) { }

    public boolean toHud(float x, float y, float[] hud) {
        hud[0] = x;
        hud[1] = y;
        return true;
    }

    public void close() { surface.release(); }
}
