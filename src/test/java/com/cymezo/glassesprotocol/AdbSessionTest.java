/*
 * Runs AdbSession against the GlassesDevice stub, which is attached to Robolectric's USB manager.
 * On the first connection the session has to wait out the allow-debugging prompt. It then checks a
 * shell echo, the launcher menu query, a 100 000-byte push and a refused socket. A second
 * connection must reuse the kept key, so no prompt appears. A separate test checks that
 * Pairing.validAddress accepts only numeric IPv4 addresses.
 */
package com.cymezo.glassesprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.usb.UsbInterface;

import org.robolectric.RuntimeEnvironment;

import com.cymezo.stubs.GlassesDevice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdbSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AdbSession connect(GlassesDevice glasses, List<String> status) throws Exception {
        UsbInterface adb = glasses.device.getInterface(0);
        // Status messages are collected in the given list, so each test can tell whether the
        // allow-debugging prompt was reported.
        return AdbSession.connect(app, new AdbSession.Pairing(glasses.device, adb, null), status::add, () -> false);
    }

    @Test public void connectsAfterTheUserAllowsDebuggingAndRunsServices() throws Exception {
        GlassesDevice glasses = GlassesDevice.attach(app);
        List<String> status = new ArrayList<>();
        try (AdbSession session = connect(glasses, status)) {
            // The first status line must mention allowing (允许) debugging, because no key has been
            // accepted yet on this device.
            assertTrue(status.get(0).contains("允许"));
            try (AdbSession.Channel shell = session.open("shell:echo hi")) {
                assertEquals("hi", new BufferedReader(new InputStreamReader(shell.input())).readLine());
            }
            // The launcher menu script answers the focused entry, which D-pad keys move.
            String script = new String(app.getAssets().open("launcher-menu.sh").readAllBytes(), "UTF-8");
            // LauncherNavigation.query must report the menu index the device holds, so it is set
            // to a value other than the default 0.
            glasses.menuIndex = 3;
            assertEquals(3, com.cymezo.ui.LauncherNavigation.query(session, script));
            // At 100 000 bytes the push spans about 25 chunks of 4096 bytes. The final byte 7 is
            // checked so that a cut-short transfer would fail the comparison.
            byte[] jar = new byte[100_000];
            jar[99_999] = 7;
            session.push(new ByteArrayInputStream(jar), "/data/local/tmp/a.jar");
            assertArrayEquals(jar, glasses.files.get("/data/local/tmp/a.jar"));
            try {
                // Nothing listens under this name, so the device closes the stream and open
                // throws. The session itself must stay usable afterwards.
                session.open("localabstract:scrcpy_00000000");
                fail("a socket nobody listens on must be refused");
            } catch (IOException expected) {
                assertFalse(session.isClosed());
            }
        }
        // The key was kept, so a second connection needs no prompt.
        status.clear();
        try (AdbSession session = connect(glasses, status)) {
            assertTrue(status.isEmpty());
            // The explicit close runs before the try-with-resources close, so isClosed is checked
            // right after the first call.
            session.close();
            assertTrue(session.isClosed());
        }
    }

    @Test public void validAddressTakesOnlyNumericIpv4() {
        assertTrue(AdbSession.Pairing.validAddress("192.168.1.20"));
        // 999 is out of range for an IPv4 byte, so the address is refused even though it is
        // numeric.
        assertFalse(AdbSession.Pairing.validAddress("192.168.1.999"));
        assertFalse(AdbSession.Pairing.validAddress(""));
        assertFalse(AdbSession.Pairing.validAddress("example.com"));
    }
}
