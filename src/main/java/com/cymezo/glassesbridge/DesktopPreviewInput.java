/*
 * Listens over TLS on a fixed port for a receiver that proves it holds a shared secret, then
 * exposes that connection as a PreviewInput.Queue. A single accept thread serves one client at a
 * time. It checks the peer with isReceiver, compares the secret, replies with one byte, publishes
 * the queue and calls changed. It then reads state bytes until the peer closes, and teardown
 * clears the queue and calls changed again.
 */
package com.cymezo.glassesbridge;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

final class DesktopPreviewInput implements Closeable {
    static final int PORT = 37844;

    private final byte[] secret;
    private final Predicate<InetAddress> isReceiver;
    private final Runnable changed;
    private final SSLServerSocket listener;
    /**
     * Volatile because the accept thread writes it and disconnect reads it from other threads.
     */
    private volatile SSLSocket client;
    private volatile PreviewInput.Queue queue;

    DesktopPreviewInput(SSLContext context, byte[] secret,
                        Predicate<InetAddress> isReceiver, Runnable changed) throws IOException {
        this.secret = secret;
        this.isReceiver = isReceiver;
        this.changed = changed;
        listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        try {
            listener.setReuseAddress(true);
            listener.setEnabledProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
            // Backlog of two pending connections.
            listener.bind(new InetSocketAddress(PORT), 2);
        } catch (IOException | RuntimeException setupFailed) {
            // Closing here releases the listener, so a failed setup does not keep the port bound.
            close();
            throw setupFailed;
        }
        Thread accept = new Thread(this::accept, "desktop-preview-input");
        accept.setDaemon(true);
        accept.start();
    }

    PreviewInput.Queue queue() {
        return queue;
    }

    private void accept() {
        while (!listener.isClosed()) {
            // try-with-resources closes every accepted socket, including those skipped with
            // continue.
            try (SSLSocket socket = (SSLSocket) listener.accept()) {
                client = socket;
                // The peer address is checked before any secret bytes are read.
                if (!isReceiver.test(socket.getInetAddress()) || listener.isClosed()) continue;
                socket.setSoTimeout(2500);
                socket.setTcpNoDelay(true);
                DataInputStream input = new DataInputStream(socket.getInputStream());
                byte[] received = new byte[secret.length];
                // Blocks for at most the 2500 ms timeout; a short or late read throws, and the
                // client is dropped.
                input.readFully(received);
                // isEqual compares in time independent of where bytes differ, and the address is
                // checked again after the read.
                if (!MessageDigest.isEqual(secret, received)
                        || !isReceiver.test(socket.getInetAddress())) continue;
                OutputStream output = socket.getOutputStream();
                output.write(1);
                // The timeout is cleared after the handshake so an idle but open connection is not
                // dropped.
                socket.setSoTimeout(0);
                PreviewInput.Queue accepted = new PreviewInput.Queue(
                        message -> output.write(message.receiverMessage()),
                        () -> closeSocket(socket));
                queue = accepted;
                changed.run();
                int state;
                while ((state = input.read()) != -1) {
                    // Byte 0 or 1 sets temple context off or on; other values are ignored.
                    if (state <= 1) accepted.setTempleContext(state == 1);
                }
            } catch (IOException ignored) {
            } finally {
                // This also runs for rejected clients; changed fires only when a queue had been
                // published.
                PreviewInput.Queue closing = queue;
                queue = null;
                client = null;
                if (closing != null) {
                    closing.close();
                    changed.run();
                }
            }
        }
    }

    /**
     * Closing the socket makes the blocked read fail, which runs the accept loop's teardown.
     */
    void disconnect() {
        closeSocket(client);
    }

    @Override public void close() {
        try { listener.close(); } catch (IOException ignored) {}
        disconnect();
    }

    private static void closeSocket(SSLSocket socket) {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
