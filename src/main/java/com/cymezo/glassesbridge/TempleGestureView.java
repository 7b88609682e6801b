/*
 * A clickable TextView surface that forwards touches and clicks to TempleGestureInput, handing
 * both itself and it the same queue through setInput.
 */
package com.cymezo.glassesbridge;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

final class TempleGestureView extends TextView {
    private PreviewInput.Queue input;
    private final TempleGestureInput gestures = new TempleGestureInput(this);

    TempleGestureView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
    }

    void setInput(PreviewInput.Queue value) {
        input = value;
        gestures.setInput(value);
    }

    void cancelGesture() { gestures.cancel(); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false while no open queue exists leaves the touch unconsumed.
        if (input == null || !input.isOpen()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            input.wake();
            // A touch-down sends a throttled wake and stops ancestors from intercepting the rest
            // of the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return gestures.touch(event);
    }

    @Override public boolean performClick() {
        super.performClick();
        return gestures.confirm();
    }
}
