/*
 * Parses a scanned invitation string into receiver hosts, a port and a 256-bit AES key, then sends
 * a pairing request built from an import token and a challenge to those hosts. deliver collects
 * local interface addresses and keeps each IPv4 host that shares a subnet with one of them. It
 * passes the resulting source and receiver routes to tryRoutes. tryRoutes races sendInvitation
 * attempts on a small thread pool and returns true as soon as one receiver returns an
 * acknowledgement that the key accepts.
 */
package com.cymezo.glassesbridge;

import android.content.Context;

import com.cymezo.glassesprotocol.AdbSession;
import com.cymezo.glassesprotocol.CastNetwork;
import com.cymezo.glassesprotocol.ReceiverPairing;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;

/**
 * Instances are built only by parse, so hosts, port and key have already passed its checks.
 */
final class DesktopInvitation {
    private final String[] hosts;
    private final int port;
    private final SecretKeySpec key;

    private DesktopInvitation(String[] hosts, int port, byte[] key) {
        this.hosts = hosts;
        this.port = port;
        // The key is always 32 bytes, which is the AES-256 key size.
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * Returns null rather than throwing on malformed input, which lets the scanner use it as a
     * validity test. The expected form is four pipe-separated fields: a fixed tag, comma-separated
     * hosts, a decimal port, and 64 lowercase hex digits.
     */
    static DesktopInvitation parse(String text) {
        // Capping the length before splitting bounds the work done on arbitrary scanned text.
        if (text == null || text.length() > 240) return null;
        // The -1 limit keeps trailing empty fields, so "a|b|c|d|" yields five parts and is
        // rejected instead of being trimmed.
        String[] parts = text.split("\\|", -1);
        if (parts.length != 4
                || !parts[0].equals(ReceiverPairing.PROTOCOL)
                || !parts[2].matches("[0-9]{4,5}")
                || !parts[3].matches("[0-9a-f]{64}")) {
            return null;
        }
        // The regex allows only 4 or 5 digits, so parseInt cannot overflow. For example, "0080"
        // parses to 80 and fails the range check, and so does "99999".
        int port = Integer.parseInt(parts[2]);
        if (port < 1024 || port > 65535) return null;
        // Empty entries, such as the one after a trailing comma, are kept and must pass
        // validAddress like any other. At most eight hosts are accepted.
        String[] hosts = parts[1].split(",", -1);
        if (hosts.length == 0 || hosts.length > 8) return null;
        for (String host : hosts) {
            if (!AdbSession.Pairing.validAddress(host)) return null;
        }
        // Each pair of hex digits becomes one byte. For example, "ff" at offset 2i parses to 255,
        // which the cast stores as (byte) -1.
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(parts[3].substring(i * 2, i * 2 + 2), 16);
        }
        return new DesktopInvitation(hosts, port, key);
    }

    /** The first listed receiver, which picks the network to cast on. */
    Inet4Address receiver() throws IOException {
        return (Inet4Address) InetAddress.getByName(hosts[0]);
    }

    /** True when the peer is one of the listed receivers. */
    boolean lists(InetAddress peer) {
        return Arrays.asList(hosts).contains(peer.getHostAddress());
    }

    /**
     * Returns true only when some receiver acknowledges. It returns false when no route exists,
     * every attempt fails, or the caller cancels. Interface enumeration and address lookup errors
     * propagate as IOException.
     */
    boolean deliver(Context context, byte[] importToken,
                    byte[] challenge, BooleanSupplier cancelled) throws IOException {
        // First 32 bytes of the token, followed by the 16-byte challenge.
        byte[] request = Arrays.copyOf(importToken, 48);
        // copyOf zero-pads a token shorter than 48 bytes or truncates a longer one, and bytes 32
        // to 47 are then overwritten. challenge needs at least 16 bytes or arraycopy throws.
        System.arraycopy(challenge, 0, request, 32, 16);
        ArrayList<InterfaceAddress> local = new ArrayList<>();
        // Addresses from CastNetwork choices come first, then those of up interfaces with
        // wireless, hotspot or ethernet style names. Duplicates are possible, and findFirst below
        // takes the earliest match.
        for (CastNetwork network : CastNetwork.choices(context, null)) {
            NetworkInterface iface = NetworkInterface.getByInetAddress(network.address);
            if (iface != null) local.addAll(iface.getInterfaceAddresses());
        }
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (iface.isUp() && iface.getName().matches("(wlan|ap|swlan|softap|eth)[0-9]+")) {
                local.addAll(iface.getInterfaceAddresses());
            }
        }
        ArrayList<Route> routes = new ArrayList<>();
        Set<InetAddress> seen = new HashSet<>();
        for (String text : hosts) {
            InetAddress receiver = InetAddress.getByName(text);
            // Non-IPv4, wildcard, loopback, multicast and link-local receivers are skipped
            // silently rather than failing the whole delivery.
            if (!(receiver instanceof Inet4Address)
                    || receiver.isAnyLocalAddress()
                    || receiver.isLoopbackAddress()
                    || receiver.isMulticastAddress()
                    || receiver.isLinkLocalAddress()) {
                continue;
            }
            InterfaceAddress route = local.stream()
                    .filter(interfaceAddress -> !receiver.equals(interfaceAddress.getBroadcast())
                            && !receiver.equals(interfaceAddress.getAddress())
                            && CastNetwork.sameSubnet(
                            interfaceAddress.getAddress(), receiver,
                            interfaceAddress.getNetworkPrefixLength()))
                    .findFirst()
                    .orElse(null);
            // seen drops a receiver listed twice, so each address gets one attempt.
            if (route != null && seen.add(receiver)) {
                routes.add(new Route(route.getAddress(), new InetSocketAddress(receiver, port)));
            }
        }
        return tryRoutes(routes, request, cancelled);
    }

    private boolean tryRoutes(ArrayList<Route> routes, byte[] request,
                              BooleanSupplier cancelled) throws IOException {
        if (routes.isEmpty()) return false;
        // At most three connections run at once; any further routes wait in the pool's queue.
        ExecutorService attempts = Executors.newFixedThreadPool(Math.min(3, routes.size()));
        ExecutorCompletionService<Boolean> results = new ExecutorCompletionService<>(attempts);
        // Tracks open sockets so the finally block can close them and unblock connect or read
        // calls in attempts still running.
        Set<Socket> pending = ConcurrentHashMap.newKeySet();
        AtomicBoolean stopped = new AtomicBoolean();
        try {
            for (Route route : routes) {
                results.submit(() -> sendInvitation(
                        route.source, route.receiver, request, pending,
                        () -> stopped.get() || cancelled.getAsBoolean()));
            }
            // Counts down finished attempts. When poll times out, remaining++ undoes the
            // decrement, so the loop wakes every 100 ms to recheck cancelled.
            for (int remaining = routes.size();
                 remaining > 0 && !cancelled.getAsBoolean();
                 remaining--) {
                Future<Boolean> future = results.poll(100, TimeUnit.MILLISECONDS);
                if (future == null) {
                    remaining++;
                    continue;
                }
                // The first true wins. A false result only uses up one remaining slot, and get
                // does not block because poll returned a completed future.
                if (Boolean.TRUE.equals(future.get())) return true;
            }
            return false;
        } catch (InterruptedException unavailable) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException failure) {
            // sendInvitation catches IO and security errors itself, so this path only carries
            // unchecked exceptions thrown inside an attempt.
            throw new IOException("无法发送配对请求", failure.getCause());
        } finally {
            // stopped is set before shutdown so attempts that have not connected yet bail out at
            // their cancel checks.
            stopped.set(true);
            attempts.shutdownNow();
            for (Socket socket : pending) {
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    private boolean sendInvitation(
            InetAddress source, InetSocketAddress receiver,
            byte[] request, Set<Socket> pending, BooleanSupplier cancelled) {
        // The socket is registered before the try block so tryRoutes can close it from another
        // thread.
        Socket socket = new Socket();
        pending.add(socket);
        try (Socket closable = socket) {
            if (cancelled.getAsBoolean()) return false;
            closable.setTcpNoDelay(true);
            // Binding to source forces traffic out of the interface deliver matched; port 0 lets
            // the OS pick the local port.
            closable.bind(new InetSocketAddress(source, 0));
            // Allows 1400 ms to connect, then 2600 ms for each read of the acknowledgement.
            closable.connect(receiver, 1400);
            if (cancelled.getAsBoolean()) return false;
            closable.setSoTimeout(2600);
            closable.getOutputStream().write(ReceiverPairing.request(request, key));
            // Exactly 29 bytes are expected. A shorter reply makes readFully throw EOFException,
            // which yields false.
            byte[] acknowledgement = new byte[ReceiverPairing.ACK_BYTES];
            new DataInputStream(closable.getInputStream()).readFully(acknowledgement);
            return ReceiverPairing.acceptsAcknowledgement(acknowledgement, key);
        } catch (IOException | GeneralSecurityException ignored) {
            return false;
        } finally {
            pending.remove(socket);
        }
    }

    /**
     * Pairs the local address to bind with the receiver endpoint to dial.
     */
    private static final class Route {
        final InetAddress source;
        final InetSocketAddress receiver;

        Route(InetAddress source, InetSocketAddress receiver) {
            this.source = source;
            this.receiver = receiver;
        }
    }
}
