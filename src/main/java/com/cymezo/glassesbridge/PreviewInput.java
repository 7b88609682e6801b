/*
 * Models one control command from the preview, either a touch with coordinates and surface size or
 * a key code, and serializes it in two wire formats: a 12-byte receiver message and scrcpy control
 * messages. Queue keeps pending commands under its own monitor, and one daemon thread hands each
 * to a Writer outside that lock, so a slow write never blocks offer(). Swipes are stored with only
 * a direction, and resolveSwipe turns them into temple keys for a given menu selection. The queue
 * also carries throttled wake and menu-state probes and a volatile temple-context flag.
 */
package com.cymezo.glassesbridge;

import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cymezo.ui.LauncherNavigation;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

final class PreviewInput {
    /**
     * These private action codes sit above the MotionEvent touch actions DOWN, UP and MOVE (0 to
     * 2), which touch() stores unchanged; the worker counts action <= 2 as a touch write.
     */
    private static final int KEY = 4;
    private static final int MENU_STATE = 5;
    private static final int SWIPE = 6;

    /**
     * For non-touch actions only key can be nonzero; the coordinates and size are 0.
     */
    final int action, x, y, width, height, key;

    private PreviewInput(int action, int x, int y, int width, int height, int key) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.key = key;
    }

    static PreviewInput touch(int action, int x, int y, int width, int height) {
        return new PreviewInput(action, x, y, width, height, 0);
    }

    static PreviewInput temple(int key) {
        return new PreviewInput(KEY, 0, 0, 0, 0, key);
    }

    static PreviewInput swipe(boolean forward) {
        // The direction is kept as DPAD_RIGHT for forward and DPAD_LEFT for backward, and
        // resolveSwipe reads it back from key.
        return new PreviewInput(SWIPE, 0, 0, 0, 0, forward ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT);
    }

    boolean isWake() {
        return action == KEY && key == KeyEvent.KEYCODE_WAKEUP;
    }

    boolean isMenuStateRequest() {
        return action == MENU_STATE;
    }

    boolean isLeft() {
        return action == KEY && key == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    boolean isSwipe() {
        return action == SWIPE;
    }

    PreviewInput resolveSwipe(int selected) {
        // Combines the stored direction with the caller's menu selection through
        // LauncherNavigation.swipeKey and returns a new KEY command, leaving this one unchanged.
        return temple(LauncherNavigation.swipeKey(key == KeyEvent.KEYCODE_DPAD_RIGHT, selected));
    }

    /**
     * Big-endian layout: action byte, a zero byte, then x, y, width, height and key as 16-bit
     * values; each int keeps only its low 16 bits, so 70000 goes out as 4464.
     */
    byte[] receiverMessage() {
        return ByteBuffer.allocate(12).put((byte) action).put((byte) 0)
                .putShort((short) x).putShort((short) y)
                .putShort((short) width).putShort((short) height)
                .putShort((short) key).array();
    }

    // scrcpy control message types: 0 injects a keycode, 2 injects a touch event.
    byte[] scrcpyMessage() {
        // A key press becomes two 14-byte key messages back to back, ACTION_DOWN then ACTION_UP,
        // each holding the key code followed by two zero ints.
        if (action == KEY) return ByteBuffer.allocate(28)
                .put((byte) 0).put((byte) KeyEvent.ACTION_DOWN).putInt(key).putInt(0).putInt(0)
                .put((byte) 0).put((byte) KeyEvent.ACTION_UP).putInt(key).putInt(0).putInt(0).array();
        // The 32-byte touch message is type 2, action, an 8-byte zero id, x and y as ints, width
        // and height as shorts, a 16-bit value that is 0 on ACTION_UP and 0xffff otherwise, then
        // two zero ints.
        return ByteBuffer.allocate(32).put((byte) 2).put((byte) action).putLong(0)
                .putInt(x).putInt(y).putShort((short) width).putShort((short) height)
                .putShort((short) (action == MotionEvent.ACTION_UP ? 0 : 0xffff)).putInt(0).putInt(0).array();
    }

    /**
     * Called only on the queue's worker thread, one command at a time; an IOException ends the
     * worker.
     */
    interface Writer { void write(PreviewInput input) throws IOException; }

    static final class Queue implements Closeable {
        private final ArrayDeque<PreviewInput> waiting = new ArrayDeque<>();
        private boolean closed;
        /**
         * Only the worker thread writes these counters; diagnostics() reads them from other
         * threads.
         */
        private volatile long touchWrites, keyWrites;
        private volatile String fault;
        private volatile boolean usesTempleGestures;
        private volatile long contextReadAt;
        /**
         * Starting two seconds in the past lets the first wake() and refreshMenu() pass their
         * throttles at once: at uptime 0, 0 - (-2000) = 2000.
         */
        private long lastWake = -2_000, lastMenuCheck = -2_000;

        Queue(Writer writer, Runnable onFault) {
            Thread worker = new Thread(() -> {
                try {
                    for (;;) {
                        PreviewInput item;
                        synchronized (this) {
                            while (!closed && waiting.isEmpty()) wait();
                            // close() clears the queue, so pending commands are dropped, not
                            // flushed.
                            if (closed) return;
                            item = waiting.removeFirst();
                        }
                        writer.write(item);
                        // Wake and menu-state probes are not counted; swipes and temple keys count
                        // as gesture writes.
                        if (item.action <= 2) touchWrites++;
                        else if (!item.isMenuStateRequest() && !item.isWake()) keyWrites++;
                    }
                } catch (IOException error) {
                    fault = error.getMessage();
                    Log.w("LeqiPhoneInput", "控制写入中断", error);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                } finally {
                    // The finally block runs on every exit, including the return after an ordinary
                    // close(), so onFault is called then too.
                    close();
                    onFault.run();
                }
            }, "glasses-preview-input");
            worker.setDaemon(true);
            worker.start();
        }

        synchronized boolean offer(PreviewInput input) {
            if (closed) return false;
            // Consecutive moves are coalesced; only the newest coordinate is kept.
            if (input.action == MotionEvent.ACTION_MOVE && !waiting.isEmpty()
                    && waiting.peekLast().action == MotionEvent.ACTION_MOVE) waiting.removeLast();
            // When 64 commands wait, a new MOVE is dropped yet reported as accepted; any other
            // command purges all queued moves, and if 64 remain the queue records an overflow
            // fault and closes. Example: 64 waiting with 10 moves leaves 54, and the new command
            // becomes the 55th.
            if (waiting.size() >= 64) {
                if (input.action == MotionEvent.ACTION_MOVE) return true;
                waiting.removeIf(item -> item.action == MotionEvent.ACTION_MOVE);
                if (waiting.size() >= 64) {
                    fault = "待发送指令过多";
                    close();
                    return false;
                }
            }
            waiting.addLast(input);
            notifyAll();
            return true;
        }

        synchronized boolean isOpen() { return !closed; }

        synchronized String diagnostics() {
            return (closed ? "已断开" : "已连接") + "，触摸指令 " + touchWrites
                    + "，手势指令 " + keyWrites + (fault == null ? "" : "，" + fault);
        }

        boolean usesTempleGestures() { return usesTempleGestures; }
        long contextReadAt() { return contextReadAt; }
        void setTempleContext(boolean live) { usesTempleGestures = live; contextReadAt = SystemClock.uptimeMillis(); }

        synchronized void refreshMenu() {
            long now = SystemClock.uptimeMillis();
            // lastMenuCheck advances only when offer() accepts, so a rejected probe is retried on
            // the next call rather than after another 160 ms.
            if (now - lastMenuCheck >= 160 && offer(new PreviewInput(MENU_STATE, 0, 0, 0, 0, 0))) lastMenuCheck = now;
        }

        synchronized void wake() {
            long now = SystemClock.uptimeMillis();
            // Same throttle with a 1500 ms window: a touch-down 1 s after the last accepted wake
            // sends nothing.
            if (now - lastWake >= 1_500 && offer(temple(KeyEvent.KEYCODE_WAKEUP))) lastWake = now;
        }

        @Override public synchronized void close() {
            closed = true;
            waiting.clear();
            notifyAll();
        }
    }
}
