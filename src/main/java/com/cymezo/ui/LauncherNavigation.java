/*
 * Stateless helpers for menu navigation: reading a selected index over an ADB shell and choosing
 * D-pad keys for swipes.
 */
package com.cymezo.ui;

import android.view.KeyEvent;

import com.cymezo.glassesprotocol.AdbSession;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class LauncherNavigation {
    private LauncherNavigation() {}

    public static int query(AdbSession session, String command) {
        if (session == null || session.isClosed() || command.isEmpty()) return -1;
        try (AdbSession.Channel channel = session.open("shell:" + command,
                System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(800))) {
            int value = channel.input().read();
            // Only the first byte counts; '0' to '4' map to 0 to 4, and anything else, an 800 ms
            // timeout or an I/O error gives -1.
            return value >= '0' && value <= '4' ? value - '0' : -1;
        } catch (IOException ignored) {
            return -1;
        }
    }

    public static int swipeKey(boolean right, int selected) {
        // For selections 1 to 3 the swipe direction is reversed.
        return (selected >= 1 && selected <= 3 ? !right : right)
                ? KeyEvent.KEYCODE_DPAD_RIGHT
                : KeyEvent.KEYCODE_DPAD_LEFT;
    }

    public static boolean leavesMenuAtEdge(int keyCode, int selected) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && selected == 2;
    }
}
