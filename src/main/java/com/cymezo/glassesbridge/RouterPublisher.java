/*
 * Registers the video port with a LAN router over a small HTTP exchange and keeps it registered,
 * repeating on one scheduler thread. Each round fetches a 32-hex-digit challenge, signs
 * "challenge|port|token" with HMAC-SHA256 using the configured 16-byte key, and posts the signed
 * text plus the hex signature; only a body of OK counts as registered. The caller's callback hears
 * each change of that state. Settings parses the stored "address:hex key" code, and close() sends
 * one last round with port 0 when registered.
 */
package com.cymezo.glassesbridge;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class RouterPublisher implements Closeable {
    static final int PORT = 37844;
    private static final String PREFS = "cast_router";

    /**
     * registered is read and written only on this thread, so it needs no lock.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final Inet4Address router;
    private final byte[] key;
    private final Inet4Address sender;
    private final int videoPort;
    private final String token;
    private boolean registered;
    private volatile boolean closed;

    RouterPublisher(Settings settings, Inet4Address sender, int videoPort, String token) {
        router = settings.host;
        key = settings.key;
        this.sender = sender;
        this.videoPort = videoPort;
        this.token = token;
    }

    static Settings configured(Context context) {
        // Returns null when no valid code is stored, so callers must check before constructing a
        // publisher.
        return Settings.parse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("code", ""));
    }

    void start(Consumer<Boolean> registrationChanged) {
        // The 4 s delay starts after each round ends, so a round that hits the 1 s connect and 1.1
        // s read timeouts stretches the cycle; publish() catches every Exception, so no round can
        // cancel the schedule by throwing.
        worker.scheduleWithFixedDelay(() -> {
            if (closed) return;
            boolean current = publish(videoPort);
            // The callback runs on the worker thread, only when the state flips and not after
            // close().
            if (!closed && current != registered) registrationChanged.accept(current);
            registered = current;
        }, 0, 4, TimeUnit.SECONDS);
    }

    private boolean publish(int port) {
        try {
            String challenge = request("GET", "/api/challenge", "");
            // Anything but exactly 32 lowercase hex digits ends the round as unregistered.
            if (!challenge.matches("[0-9a-f]{32}")) return false;
            String signed = challenge + "|" + port + "|" + token;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder signature = new StringBuilder(64);
            for (byte value : mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII))) {
                // Each byte becomes two lowercase hex digits, 64 characters for the 32-byte HMAC.
                signature.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return "OK".equals(request("POST", "/api/session", signed + "|" + signature));
        } catch (Exception error) {
            Log.d("LeqiRouter", "Router registration unavailable: " + error.getClass().getSimpleName());
            return false;
        }
    }

    private String request(String method, String path, String body) throws IOException {
        try (Socket socket = new Socket()) {
            // Binding makes the sender address the connection's local source address.
            socket.bind(new InetSocketAddress(sender, 0));
            socket.connect(new InetSocketAddress(router, PORT), 1_000);
            socket.setSoTimeout(1_100);
            // Content-Length uses the character count, which equals the byte count because the
            // body is sent as US-ASCII.
            socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: "
                    + router.getHostAddress() + ":" + PORT + "\r\nConnection: close\r\nContent-Type: text/plain\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
            BufferedReader reply = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.US_ASCII));
            String status = line(reply);
            if (!status.startsWith("HTTP/1.1 200 ") && !status.startsWith("HTTP/1.0 200 ")) {
                throw new IOException("Router rejected request");
            }
            // Skips at most 23 header lines and returns the single line after the first blank one
            // as the body, e.g. status, "Content-Length: 2", blank, then "OK".
            for (int header = 0; header < 24; header++) if (line(reply).isEmpty()) return line(reply);
            throw new IOException("Invalid response");
        }
    }

    private static String line(BufferedReader reader) throws IOException {
        StringBuilder value = new StringBuilder();
        // Lines are capped at 512 characters and a longer one throws; EOF ends a line like LF, and
        // CR is dropped.
        for (int index = 0; index < 512; index++) {
            int next = reader.read();
            if (next < 0 || next == '\n') return value.toString();
            if (next != '\r') value.append((char) next);
        }
        throw new IOException("Invalid response");
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // shutdown() still runs this queued task but cancels the periodic one, so the port-0 round
        // follows any round in progress.
        worker.execute(() -> { if (registered) publish(0); });
        worker.shutdown();
    }

    static final class Settings {
        final Inet4Address host;
        final byte[] key;
        private Settings(Inet4Address host, byte[] key) { this.host = host; this.key = key; }

        static Settings parse(String raw) {
            // The -1 limit keeps a trailing empty part, so "host:" gives two parts and fails the
            // key pattern.
            String[] parts = raw.trim().split(":", -1);
            if (parts.length != 2 || !parts[0].matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
                    || !parts[1].matches("[0-9a-fA-F]{32}")) return null;
            try {
                InetAddress address = InetAddress.getByName(parts[0]);
                // Only IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) are accepted;
                // anything else yields null.
                if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress()) return null;
                byte[] secret = new byte[16];
                for (int index = 0; index < secret.length; index++) {
                    // Each pair of hex digits becomes one byte, e.g. "ff" gives -1 as a signed
                    // byte.
                    secret[index] = (byte) Integer.parseInt(parts[1].substring(index * 2, index * 2 + 2), 16);
                }
                return new Settings((Inet4Address) address, secret);
            } catch (UnknownHostException ignored) {
                return null;
            }
        }
    }
}
