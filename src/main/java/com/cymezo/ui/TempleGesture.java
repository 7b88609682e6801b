/*
 * Turns a stream of touch down, move and up events into swipe and tap commands for a side touch
 * surface. A horizontal swipe gives LEFT or RIGHT. A short, still tap gives WAIT_FOR_SECOND_TAP; a
 * second tap close in time and place gives BACK. Otherwise the pending tap becomes CONFIRM, either
 * from settleTap once the caller's double-tap wait ends, or from the next down that cannot pair
 * with it, or from settleTap after a paired second touch that ends as no tap. Expected call order
 * is down, any moves, then up; cancel drops all pending state.
 */
package com.cymezo.ui;

final class TempleGesture {
    enum Command { NONE, WAIT_FOR_SECOND_TAP, CONFIRM, BACK, LEFT, RIGHT }

    private final float tapSlop;
    private final float doubleTapSlop;
    private final float swipeThreshold;
    private final long tapLimit;
    private final long doubleTapLimit;
    private boolean tracking;
    private float startX;
    private float startY;
    private float maxX;
    private float maxY;
    private long downAt;
    private long tapAt;
    private float tapX;
    private float tapY;
    private boolean firstTapPending;
    private boolean secondTap;

    TempleGesture(float tapSlop, float doubleTapSlop, float swipeThreshold,
                  long tapLimit, long doubleTapLimit) {
        this.tapSlop = tapSlop;
        this.doubleTapSlop = doubleTapSlop;
        this.swipeThreshold = swipeThreshold;
        this.tapLimit = tapLimit;
        this.doubleTapLimit = doubleTapLimit;
    }

    Command down(float x, float y, long timeMs) {
        // Pairs with a pending tap only within doubleTapLimit ms and doubleTapSlop distance of
        // where that first tap ended.
        secondTap = firstTapPending && timeMs - tapAt <= doubleTapLimit
                && Math.hypot(x - tapX, y - tapY) <= doubleTapSlop;
        // A pending tap this down cannot pair with is confirmed now, so it is never silently lost;
        // one it pairs with stays pending until up tells whether this touch is a tap.
        Command result = firstTapPending && !secondTap ? Command.CONFIRM : Command.NONE;
        firstTapPending = secondTap;
        tracking = true;
        startX = x;
        startY = y;
        downAt = timeMs;
        maxX = 0f;
        maxY = 0f;
        return result;
    }

    void move(float x, float y) {
        if (!tracking) return;
        maxX = Math.max(maxX, Math.abs(x - startX));
        maxY = Math.max(maxY, Math.abs(y - startY));
    }

    Command up(float x, float y, long timeMs) {
        if (!tracking) return Command.NONE;
        // The final point counts toward the largest excursion used by the tap test.
        move(x, y);
        tracking = false;
        float dx = x - startX;
        float dy = y - startY;
        // Needs horizontal travel of at least the threshold, at least 1.25× the vertical travel,
        // and no smaller than the largest vertical excursion: threshold 40, dx 60, dy 30 gives 60
        // ≥ 37.5, so RIGHT.
        if (Math.abs(dx) >= swipeThreshold && Math.abs(dx) >= Math.abs(dy) * 1.25f
                && Math.abs(dx) >= maxY)
            return dx > 0 ? Command.RIGHT : Command.LEFT;
        // A tap must stay within tapSlop over the whole touch and last at most tapLimit ms;
        // anything else is ignored.
        if (Math.hypot(maxX, maxY) > tapSlop || timeMs - downAt > tapLimit) return Command.NONE;
        // BACK takes the pending first tap, so it leaves no tap pending.
        if (secondTap) {
            firstTapPending = false;
            return Command.BACK;
        }
        firstTapPending = true;
        tapX = x;
        tapY = y;
        tapAt = timeMs;
        return Command.WAIT_FOR_SECOND_TAP;
    }

    /**
     * Returns CONFIRM at most once per pending tap.
     */
    Command settleTap() {
        if (!firstTapPending) return Command.NONE;
        firstTapPending = false;
        return Command.CONFIRM;
    }

    void cancel() {
        tracking = false;
        firstTapPending = false;
        secondTap = false;
    }
}
