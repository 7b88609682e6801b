/*
 * Bridges NavigationTouch gesture handling to a replaceable PreviewInput.Queue: the Target
 * callbacks turn keys and swipes into queued commands, and each answers false or does nothing
 * while no queue is set.
 */
package com.cymezo.glassesbridge;

import android.view.MotionEvent;
import android.view.View;

import com.cymezo.ui.NavigationTouch;

final class TempleGestureInput {
    private final NavigationTouch gestures;
    private PreviewInput.Queue input;

    TempleGestureInput(View gestureSurface) {
        gestures = new NavigationTouch(gestureSurface, new NavigationTouch.Target() {
            @Override public boolean isOpen() { return input != null && input.isOpen(); }
            @Override public boolean key(int keyCode) { return input != null && input.offer(PreviewInput.temple(keyCode)); }
            @Override public boolean swipe(boolean forward) { return input != null && input.offer(PreviewInput.swipe(forward)); }
            @Override public void refresh() { if (input != null) input.refreshMenu(); }
        });
    }

    void setInput(PreviewInput.Queue value) {
        // Switching to a different queue first cancels the gesture in progress; setting the same
        // queue again leaves it running.
        if (input != value) cancel();
        input = value;
    }

    void cancel() { gestures.cancel(); }
    boolean touch(MotionEvent event) { return gestures.touch(event); }
    boolean confirm() { return gestures.confirm(); }
    boolean back() { return gestures.back(); }
}
