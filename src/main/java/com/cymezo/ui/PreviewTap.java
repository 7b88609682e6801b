/*
 * Sorts touches on a preview view into forwarded pointer strokes, deferred quick taps and a double
 * tap that runs the back action. Timing comes from runnables posted on the view. On a press, a
 * delayed begin is posted. If the finger passes touch slop or stays down past HOLD_START_MS, a
 * down at the press point goes to Pointer and later moves stream through. A short still press
 * instead becomes a pending tap, sent as a down-up pair once the double-tap timeout passes, unless
 * a second press within that time and slop turns it into a back action. cancel drops every posted
 * runnable and flag.
 */
package com.cymezo.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Splits preview touches into deferred quick taps, direct pointer strokes and a double-tap that
 * runs the back action.
 */
public final class PreviewTap {

    /** Receives the pointer events forwarded from the preview. */
    public interface Pointer {
        /**
         * Called with MotionEvent action constants (down, move, up) and coordinates read from the
         * preview's own events.
         */
        void send(int action, float x, float y);
    }

    /** How long a quick tap is held back before escalating to a direct press. */
    private static final long HOLD_START_MS = 160;

    private final View view;
    private final Pointer pointer;
    private final Runnable back;

    private final int slop;
    private final int doubleSlop;

    /**
     * Each method reference is built once and kept, so removeCallbacks is given the same Runnable
     * instance that postDelayed received; a fresh reference would not match it.
     */
    private final Runnable begin = this::beginPointer;
    private final Runnable commit = this::commitTap;
    private final Runnable release = this::releasePointer;

    /**
     * tracking marks a press in progress, direct marks a down already forwarded, second marks a
     * press that may finish a double tap, and pending marks a quick tap not yet sent.
     */
    private boolean tracking;
    private boolean dragged;
    private boolean direct;
    private boolean second;
    private boolean pending;
    private float downX, downY;
    private long downAt;

    private float tapX, tapY;
    private long tapAt;

    private float releaseX, releaseY;
    private long pointerAt;

    public PreviewTap(View view, Pointer pointer, Runnable back) {
        this.view = view;
        this.pointer = pointer;
        this.back = back;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        slop = configuration.getScaledTouchSlop();
        doubleSlop = configuration.getScaledDoubleTapSlop();
    }

    /**
     * Example: a first tap released at 1000 ms and a press at 1200 ms with a 300 ms timeout,
     * landing within doubleSlop of the stored tap point, counts; the elapsed >= 0 check rejects a
     * press older than the stored tap.
     */
    public boolean isSecondTap(MotionEvent event) {
        long elapsed = event.getEventTime() - tapAt;
        return pending
                && elapsed >= 0
                && elapsed <= ViewConfiguration.getDoubleTapTimeout()
                && Math.hypot(event.getX() - tapX, event.getY() - tapY) <= doubleSlop;
    }

    public void touch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press that is the second tap of a pending tap keeps it back; any other press
                // sends the pending tap first.
                view.removeCallbacks(release);
                second = isSecondTap(event);
                view.removeCallbacks(commit);
                if (!second) {
                    commitTap();
                }
                tracking = true;
                direct = false;
                dragged = false;
                downX = x;
                downY = y;
                downAt = event.getEventTime();
                long elapsed = SystemClock.uptimeMillis() - event.getEventTime();
                // The delay subtracts how late this event is being handled; an event handled 40 ms
                // after its event time gets begin 120 ms later, and one over 160 ms late gets it
                // at once.
                view.postDelayed(begin, Math.max(0, HOLD_START_MS - elapsed));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return;
                }
                // Historical samples catch movement past the slop between events.
                for (int i = 0; i < event.getHistorySize() && !dragged; i++) {
                    dragged = moved(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                dragged = dragged || moved(x, y);
                if (dragged) {
                    beginPointer();
                }
                if (direct) {
                    pointer.send(MotionEvent.ACTION_MOVE, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return;
                }
                view.removeCallbacks(begin);
                dragged = dragged || moved(x, y);
                if (dragged) {
                    beginPointer();
                }
                tracking = false;
                if (direct) {
                    direct = false;
                    releaseX = x;
                    releaseY = y;
                    // An undragged press held for the long-press timeout keeps the pointer down
                    // for at least that long after it started; otherwise release at once.
                    int longPress = ViewConfiguration.getLongPressTimeout();
                    long pressDuration = event.getEventTime() - downAt;
                    // Example: down at 1000, pointer begun at 1160, up at 1500 with a 500 ms
                    // long-press timeout gives pressDuration 500 and hold 500 - 340 = 160, so the
                    // forwarded press lasts 500 ms.
                    long hold = !dragged && pressDuration >= longPress
                            ? longPress - (SystemClock.uptimeMillis() - pointerAt)
                            : 0;
                    if (hold > 0) {
                        view.postDelayed(release, hold);
                    } else {
                        releasePointer();
                    }
                } else if (second) {
                    // A still second press sends nothing and discards the pending first tap.
                    pending = false;
                    back.run();
                } else {
                    // A first quick tap waits out the double-tap window before it is sent.
                    pending = true;
                    tapX = downX;
                    tapY = downY;
                    tapAt = event.getEventTime();
                    long windowElapsed = SystemClock.uptimeMillis() - tapAt;
                    view.postDelayed(commit, Math.max(0, ViewConfiguration.getDoubleTapTimeout() - windowElapsed));
                }
                break;
        }
    }

    private boolean moved(float x, float y) {
        return Math.hypot(x - downX, y - downY) > slop;
    }

    private void beginPointer() {
        // Both the posted begin and move or up handling call this, so the guard keeps it to one
        // down per press.
        if (!tracking || direct) {
            return;
        }
        // Sends any earlier pending tap first, so its down-up pair arrives before this stroke's
        // down.
        commitTap();
        direct = true;
        pointerAt = SystemClock.uptimeMillis();
        pointer.send(MotionEvent.ACTION_DOWN, downX, downY);
    }

    private void releasePointer() {
        pointer.send(MotionEvent.ACTION_UP, releaseX, releaseY);
    }

    /**
     * Send the deferred quick tap as a press-and-release.
     */
    public void commitTap() {
        view.removeCallbacks(commit);
        if (!pending) {
            return;
        }
        pending = false;
        pointer.send(MotionEvent.ACTION_DOWN, tapX, tapY);
        pointer.send(MotionEvent.ACTION_UP, tapX, tapY);
    }

    /**
     * Nothing is sent here; a pending tap is discarded rather than committed.
     */
    public void cancel() {
        view.removeCallbacks(begin);
        view.removeCallbacks(commit);
        view.removeCallbacks(release);
        tracking = false;
        direct = false;
        second = false;
        pending = false;
    }
}
