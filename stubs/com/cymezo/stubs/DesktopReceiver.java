/*
 * Stand-in, not app code: the desktop/tablet receiver that the app invites after scanning its code.
 * It prints an invitation in the form DesktopInvitation.parse reads (the given address of this
 * machine, a port and a fresh 256-bit key), then checks each pairing request with ReceiverPairing
 * and answers the acknowledgement the app accepts. It then plays the cast named in the request
 * (a segment of the phone's web cast, reported as playing), joins the phone's touch back-channel
 * with the request's challenge, and reports what arrived.
 * Run: java -cp target/classes:target/test-classes com.cymezo.stubs.DesktopReceiver ADDRESS [PORT]
 */
package com.cymezo.stubs;

import com.cymezo.glassesprotocol.ReceiverPairing;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class DesktopReceiver {
    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 37845;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        SecretKeySpec secret = new SecretKeySpec(key, "AES");
        try (ServerSocket server = new ServerSocket(port, 8, address)) {
            System.out.println(ReceiverPairing.PROTOCOL + "|" + address.getHostAddress() + "|" + port + "|" + LanRouter.hex(key));
            while (true) {
                try (Socket phone = server.accept()) {
                    byte[] request = new byte[ReceiverPairing.REQUEST_BYTES];
                    new DataInputStream(phone.getInputStream()).readFully(request);
                    byte[] details = ReceiverPairing.openRequest(request, secret);
                    phone.getOutputStream().write(ReceiverPairing.acknowledgement(secret));
                    String cast = "http://" + phone.getInetAddress().getHostAddress() + ":"
                            + (ByteBuffer.wrap(details, 16, 2).getShort() & 0xffff) + "/"
                            + LanRouter.hex(Arrays.copyOf(details, 16)) + "/";
                    System.out.println("valid pairing from " + phone.getInetAddress().getHostAddress() + ": cast " + cast);
                    byte[] challenge = Arrays.copyOfRange(details, 32, 48);
                    new Thread(() -> receive(address, phone.getInetAddress(), cast, challenge)).start();
                } catch (GeneralSecurityException rejected) {
                    System.out.println("invalid pairing request: " + rejected.getMessage());
                } catch (IOException failed) {
                    System.out.println("connection failed: " + failed);
                }
            }
        }
    }

    private static void receive(InetAddress address, InetAddress phone, String cast, byte[] challenge) {
        try {
            String playlist = null;
            for (int tries = 0; tries < 40 && (playlist == null || !playlist.contains(".ts")); tries++) {
                Thread.sleep(250);
                byte[] body = get(cast + "live.m3u8");
                playlist = body == null ? null : new String(body, StandardCharsets.US_ASCII);
            }
            String[] lines = playlist == null ? new String[0] : playlist.split("\n");
            String segment = lines.length == 0 ? "" : lines[lines.length - 1].trim();
            byte[] video = segment.endsWith(".ts") ? get(cast + segment) : null;
            if (video == null || video.length == 0 || video[0] != 0x47) {
                System.out.println("no video from the phone");
                return;
            }
            System.out.println("video from the phone: " + segment + ", " + video.length + " bytes of MPEG-TS");
            get(cast + "playing");
            try (Socket input = backChannel().getSocketFactory().createSocket(phone, 37844, address, 0)) {
                input.getOutputStream().write(challenge);
                DataInputStream in = new DataInputStream(input.getInputStream());
                System.out.println(in.read() == 1 ? "touch back-channel open" : "touch back-channel refused");
                for (byte[] message = new byte[12]; ; ) {
                    in.readFully(message);
                    ByteBuffer fields = ByteBuffer.wrap(message, 2, 10);
                    System.out.println("input from the phone: action " + message[0] + " at " + fields.getShort() + ","
                            + fields.getShort() + " of " + fields.getShort() + "x" + fields.getShort() + ", key " + fields.getShort());
                }
            }
        } catch (IOException | GeneralSecurityException | InterruptedException ended) {
            System.out.println("cast ended: " + ended);
        }
    }

    /** The certificate is the phone's own for this cast, which no one can check; the challenge proves this side. */
    public static SSLContext backChannel() throws GeneralSecurityException {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return tls;
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream body = connection.getInputStream()) {
                return body.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
