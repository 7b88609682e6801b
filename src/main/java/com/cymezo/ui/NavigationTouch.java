/*
 * Turns single-finger touches on a host view into Target calls through TempleGesture: down and up
 * yield commands, while moves only update the gesture. A tap may wait on the host's queue for a
 * second tap before being settled. Each delivered action schedules a target refresh 210 ms later.
 * A cancel or multi-touch event drops both pending callbacks and resets the gesture.
 */
package com.cymezo.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class NavigationTouch {
    private final Target target;
    private final View host;
    private final TempleGesture gesture;
    private final Runnable finishTap = this::finishTap;
    private final Runnable refreshContext = this::refreshContext;

    public NavigationTouch(View host, Target target) {
        this.target = target;
        this.host = host;
        ViewConfiguration config = ViewConfiguration.get(host.getContext());
        float density = host.getResources().getDisplayMetrics().density;
        // Touch slop is at least 12 dp, the distance after it at least 28 dp and twice the slop,
        // and long press is capped at 360 ms.
        float touch = Math.max(12 * density, config.getScaledTouchSlop());
        gesture = new TempleGesture(touch, config.getScaledDoubleTapSlop(), Math.max(28 * density,
                2 * touch), Math.min(360, ViewConfiguration.getLongPressTimeout()),
                ViewConfiguration.getDoubleTapTimeout());
    }

    public void cancel() {
        host.removeCallbacks(finishTap);
        host.removeCallbacks(refreshContext);
        gesture.cancel();
    }

    public boolean touch(MotionEvent event) {
        if (!target.isOpen()) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) {
            cancel();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // The pending tap timeout is removed before the gesture sees the new down.
            host.removeCallbacks(finishTap);
            send(gesture.down(event.getX(), event.getY(), event.getEventTime()));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Batched historical samples are fed first so intermediate positions reach the gesture
            // in order.
            for (int index = 0; index < event.getHistorySize(); index++) {
                gesture.move(event.getHistoricalX(index), event.getHistoricalY(index));
            }
            gesture.move(event.getX(), event.getY());
        } else if (action == MotionEvent.ACTION_UP) {
            TempleGesture.Command command = gesture.up(event.getX(), event.getY(), event.getEventTime());
            // A first tap left pending by a second touch that was no tap is confirmed first.
            if (command != TempleGesture.Command.WAIT_FOR_SECOND_TAP) send(gesture.settleTap());
            send(command);
        }
        return true;
    }

    private void finishTap() {
        send(gesture.settleTap());
    }

    private void refreshContext() {
        target.refresh();
    }

    private void send(TempleGesture.Command command) {
        switch (command) {
            case CONFIRM -> confirm();
            case BACK -> back();
            case LEFT -> delivered(target.swipe(false));
            case RIGHT -> delivered(target.swipe(true));
            // After the double-tap timeout finishTap asks the gesture to settle the lone tap.
            case WAIT_FOR_SECOND_TAP -> host.postDelayed(finishTap,
                    ViewConfiguration.getDoubleTapTimeout());
            default -> {}
        }
    }

    public boolean confirm() {
        return key(KeyEvent.KEYCODE_ENTER);
    }

    public boolean back() {
        return key(KeyEvent.KEYCODE_BACK);
    }

    private boolean key(int keyCode) {
        return delivered(target.key(keyCode));
    }

    private boolean delivered(boolean sent) {
        if (!sent) return false;
        // Debounced, so a burst of actions yields one refresh 210 ms after the last.
        host.removeCallbacks(refreshContext);
        host.postDelayed(refreshContext, 210);
        return true;
    }

    public interface Target {
        boolean isOpen();
        boolean swipe(boolean right);
        boolean key(int keyCode);
        void refresh();
    }
}
