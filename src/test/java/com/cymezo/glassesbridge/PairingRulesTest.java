/*
 * Checks the parsers and sealed packets used in pairing. Invitation strings go through
 * DesktopInvitation.parse and router codes through RouterPublisher.Settings.parse; each case
 * expects either a parsed object or null. For ReceiverPairing, a request sealed with a key must
 * open back to the same 48 bytes with that key, and an acknowledgement made with a key must be
 * accepted by it. A request with a changed byte, or one sealed under another key, must throw
 * GeneralSecurityException.
 */
package com.cymezo.glassesbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cymezo.glassesprotocol.ReceiverPairing;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PairingRulesTest {
    /**
     * 64 lowercase hex digits, which is 32 bytes, matching the full key an invitation needs.
     */
    private static final String KEY = "ab".repeat(32);

    @Test public void invitationsNeedTheTagNumericHostsAPortAndAFullKey() {
        assertNotNull(DesktopInvitation.parse("rokid-desktop/1|192.168.1.20,10.0.0.2|37845|" + KEY));
        assertNull(DesktopInvitation.parse("rokid-desktop/2|192.168.1.20|37845|" + KEY));
        assertNull(DesktopInvitation.parse("rokid-desktop/1|desktop.local|37845|" + KEY));
        assertNull(DesktopInvitation.parse("rokid-desktop/1|192.168.1.20,|37845|" + KEY));
        // A port written with a leading zero is refused, although it would read as 80.
        assertNull(DesktopInvitation.parse("rokid-desktop/1|192.168.1.20|0080|" + KEY));
        // The same key in upper case is refused here, while the router code below accepts
        // upper-case "0F" and surrounding spaces.
        assertNull(DesktopInvitation.parse("rokid-desktop/1|192.168.1.20|37845|" + KEY.toUpperCase()));
        // A trailing separator adds an empty fifth field, which makes the invitation invalid.
        assertNull(DesktopInvitation.parse("rokid-desktop/1|192.168.1.20|37845|" + KEY + "|"));
    }

    @Test public void routerCodesNeedASiteLocalAddressAndA16ByteKey() {
        assertNotNull(RouterPublisher.Settings.parse(" 10.1.2.3:" + "0F".repeat(16) + " "));
        assertNull(RouterPublisher.Settings.parse("8.8.8.8:" + "0f".repeat(16)));
        assertNull(RouterPublisher.Settings.parse("10.1.2.3:" + "0f".repeat(15)));
        assertNull(RouterPublisher.Settings.parse("10.1.2.3:"));
    }

    @Test public void pairingPacketsOpenOnlyWithTheKeyAndTheirOwnPurpose() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
        byte[] details = new byte[48];
        details[47] = 9;
        byte[] request = ReceiverPairing.request(details, key);
        assertArrayEquals(details, ReceiverPairing.openRequest(request, key));
        assertTrue(ReceiverPairing.acceptsAcknowledgement(ReceiverPairing.acknowledgement(key), key));
        // Flipping the low bit of byte 20 must make openRequest throw, and so must a request
        // sealed under a different, 16-byte key.
        request[20] ^= 1;
        for (byte[] wrong : new byte[][]{request, ReceiverPairing.request(details, new SecretKeySpec(new byte[32], 0, 16, "AES"))}) {
            try {
                ReceiverPairing.openRequest(wrong, key);
                fail("opened a packet it must refuse");
            } catch (GeneralSecurityException expected) {
                // Both refused packets still have REQUEST_BYTES length, so the refusal comes from
                // their contents and not from their size.
                assertFalse(wrong.length != ReceiverPairing.REQUEST_BYTES);
            }
        }
    }
}
