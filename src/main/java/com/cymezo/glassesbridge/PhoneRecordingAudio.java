/*
 * Runs one audio-only screen-mirroring server session over ADB and passes its AAC packets to a
 * listener until the stream ends or close is called. capture blocks its thread: it launches the
 * server through a shell channel, retries the server's local socket, then reads packets. close may
 * come from another thread and ends a read in progress by closing the active channel.
 */
package com.cymezo.glassesbridge;

import android.util.Log;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.ScrcpyAac;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

final class PhoneRecordingAudio implements AutoCloseable {
    private final AdbSession session;
    private final String serverPath;
    private volatile boolean stopped;
    private volatile AdbSession.Channel active;

    PhoneRecordingAudio(AdbSession session, String serverPath) {
        this.session = session;
        this.serverPath = serverPath;
    }

    void capture(ScrcpyAac.Listener listener) {
        if (stopped || session.isClosed()) return;
        // The id lies between 1 and Integer.MAX_VALUE, so it always prints as eight hex digits
        // (255 gives 000000ff); it ties the server instance to its socket name.
        int id = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1;
        String scid = String.format(Locale.ROOT, "%08x", id);
        String command = "shell:CLASSPATH=" + serverPath + " app_process / com.genymobile.scrcpy.Server 5.0.1 "
                + "scid=" + scid + " log_level=warn cleanup=false tunnel_forward=true video=false control=false "
                + "audio=true audio_codec=aac audio_bit_rate=128000 audio_source=output send_device_meta=false "
                + "send_dummy_byte=false send_frame_meta=true";
        try (AdbSession.Channel server = session.open(command)) {
            // Keep the server's shell output drained while it runs.
            Thread logs = new Thread(() -> drainLogs(server.input()), "glasses-record-audio-log");
            logs.setDaemon(true); logs.start();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
            AdbSession.Channel audio = null;
            // The server needs time to create its socket, so connecting is retried every 100 ms
            // for up to three seconds; on timeout the method returns and the shell channel is
            // closed.
            while (!stopped && !session.isClosed() && System.nanoTime() < deadline) {
                try { audio = session.open("localabstract:scrcpy_" + scid); break; }
                catch (IOException waitingForServer) { Thread.sleep(100); }
            }
            if (audio == null) return;
            // Published so close can end a blocked read by closing this channel.
            active = audio;
            try (AdbSession.Channel opened = audio) {
                if (!stopped) ScrcpyAac.read(opened.input(), () -> stopped, listener);
            } finally { active = null; }
        } catch (IOException failure) {
            // Failures after close are expected and not logged; neither exception propagates, so
            // callers see a normal return.
            if (!stopped) Log.w("NuvoPhoneCapture", "Glasses audio unavailable", failure);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void drainLogs(InputStream logs) {
        try { byte[] buffer = new byte[1024]; while (logs.read(buffer) != -1);
        } catch (IOException ignored) {}
    }

    @Override
    public void close() {
        stopped = true;
        // Reads the field once; a capture that has not yet opened its socket sees stopped and
        // skips reading.
        AdbSession.Channel audio = active;
        if (audio != null) audio.close();
    }
}
