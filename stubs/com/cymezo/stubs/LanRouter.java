/*
 * Stand-in, not app code: a LAN router with the cast service that RouterPublisher registers with.
 * It prints its pairing code in the form RouterPublisher.Settings.parse reads (the given
 * site-local address of this machine and a fresh 16-byte key), serves GET /api/challenge, and on
 * POST /api/session answers OK only when "challenge|port|token" carries a valid HMAC-SHA256 of the
 * challenge it issued last; it logs each registered port (0 when the app closes).
 * Run: java -cp target/classes:target/test-classes com.cymezo.stubs.LanRouter ADDRESS
 */
package com.cymezo.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LanRouter {
    public static void main(String[] args) throws Exception {
        InetAddress address = InetAddress.getByName(args[0]);
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16];
        random.nextBytes(key);
        String challenge = null;
        try (ServerSocket server = new ServerSocket(37844, 8, address)) {
            System.out.println(address.getHostAddress() + ":" + hex(key));
            while (true) {
                try (Socket phone = server.accept()) {
                    phone.setSoTimeout(2000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.US_ASCII));
                    String[] request = in.readLine().split(" ");
                    int length = 0;
                    for (String header; !(header = in.readLine()).isEmpty(); )
                        if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                    char[] body = new char[length];
                    for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                    String answer;
                    if (request[0].equals("GET") && request[1].equals("/api/challenge")) {
                        byte[] fresh = new byte[16];
                        random.nextBytes(fresh);
                        challenge = hex(fresh);
                        answer = challenge;
                    } else if (request[0].equals("POST") && request[1].equals("/api/session")) {
                        String text = new String(body);
                        int last = text.lastIndexOf('|');
                        String signed = last < 0 ? "" : text.substring(0, last);
                        Mac mac = Mac.getInstance("HmacSHA256");
                        mac.init(new SecretKeySpec(key, "HmacSHA256"));
                        String expected = hex(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
                        String[] fields = signed.split("\\|");
                        boolean valid = challenge != null && fields.length == 3 && fields[0].equals(challenge)
                                && MessageDigest.isEqual(expected.getBytes(), text.substring(last + 1).getBytes());
                        challenge = null;
                        answer = valid ? "OK" : "DENIED";
                        System.out.println(valid ? "registered port " + fields[1] + " from " + phone.getInetAddress().getHostAddress()
                                : "refused a registration with a bad signature");
                    } else {
                        answer = "";
                    }
                    phone.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + answer.length()
                            + "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.US_ASCII));
                } catch (java.io.IOException | RuntimeException failed) {
                    System.out.println("request failed: " + failed);
                }
            }
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}
