/*
 * Stand-in, not app code: the desktop/tablet receiver that the app invites after scanning its code.
 * It prints an invitation in the form DesktopInvitation.parse reads (the given address of this
 * machine, a port and a fresh 256-bit key), then checks each pairing request with ReceiverPairing,
 * answers the acknowledgement the app accepts, and reports what arrived.
 * Run: java -cp target/classes:target/test-classes com.cymezo.stubs.DesktopReceiver ADDRESS [PORT]
 */
package com.cymezo.stubs;

import com.cymezo.glassesprotocol.ReceiverPairing;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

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
                    System.out.println("valid pairing from " + phone.getInetAddress().getHostAddress() + ": token "
                            + new String(details, 0, 32, StandardCharsets.US_ASCII)
                            + ", challenge " + LanRouter.hex(Arrays.copyOfRange(details, 32, 48)));
                } catch (GeneralSecurityException rejected) {
                    System.out.println("invalid pairing request: " + rejected.getMessage());
                } catch (java.io.IOException failed) {
                    System.out.println("connection failed: " + failed);
                }
            }
        }
    }
}
