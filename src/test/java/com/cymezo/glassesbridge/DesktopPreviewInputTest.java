package com.cymezo.glassesbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The desktop receiver's touch back-channel, over the TLS context the service makes for each cast. */
@RunWith(RobolectricTestRunner.class)
public class DesktopPreviewInputTest {
    /**
     * Exactly 16 ASCII bytes, the same length as the stranger's all-zero write, so the two
     * attempts differ only in content.
     */
    private static final byte[] CHALLENGE = "pairing-challeng".getBytes(StandardCharsets.US_ASCII);

    @Test public void receiverWithTheChallengeTakesThePreviewInput() throws Exception {
        AtomicInteger changes = new AtomicInteger();
        // The filter admits only loopback addresses, which is where connect() dials, and the
        // callback counts each change of receiver.
        try (DesktopPreviewInput input = new DesktopPreviewInput(BridgeService.selfSigned(), CHALLENGE,
                InetAddress::isLoopbackAddress, changes::incrementAndGet)) {
            try (Socket stranger = connect()) {
                stranger.getOutputStream().write(new byte[16]);
                // A read of -1 means the server closed the stranger's connection without writing
                // anything.
                assertEquals(-1, stranger.getInputStream().read());
            }
            assertNull(input.queue());
            try (Socket receiver = connect()) {
                receiver.getOutputStream().write(CHALLENGE);
                DataInputStream in = new DataInputStream(receiver.getInputStream());
                // The single byte 1 is the acceptance the receiver reads before any touch message.
                assertEquals(1, in.read());
                waitFor(() -> input.queue() != null);
                PreviewInput touch = PreviewInput.touch(MotionEvent.ACTION_DOWN, 30, 40, 480, 640);
                input.queue().offer(touch);
                byte[] message = new byte[12];
                in.readFully(message);
                assertArrayEquals(touch.receiverMessage(), message);
                // The receiver says its launcher menu is showing.
                receiver.getOutputStream().write(1);
                waitFor(() -> input.queue().usesTempleGestures());
            }
            waitFor(() -> input.queue() == null);
            // Two changes: one when the receiver was accepted, one when it hung up.
            assertEquals(2, changes.get());
        }
    }

    @Test public void onlyListedReceiversAreHeard() throws Exception {
        try (DesktopPreviewInput input = new DesktopPreviewInput(BridgeService.selfSigned(), CHALLENGE,
                address -> false, () -> { });
             Socket other = connect()) {
            // It is dropped before the handshake.
            assertThrows(IOException.class, () -> other.getOutputStream().write(CHALLENGE));
            assertNull(input.queue());
        }
    }

    /** Connects as the receiver stand-in does. */
    private static Socket connect() throws Exception {
        Socket socket = com.cymezo.stubs.DesktopReceiver.backChannel().getSocketFactory()
                .createSocket(InetAddress.getLoopbackAddress(), DesktopPreviewInput.PORT);
        socket.setSoTimeout(5000);
        return socket;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. It asserts once more at the end, so
        // a timeout fails there.
        for (int tries = 0; tries < 100 && !condition.getAsBoolean(); tries++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
