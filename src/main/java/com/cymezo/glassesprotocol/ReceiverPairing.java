/*
 * Builds and opens fixed-size AES-GCM packets for a pairing handshake: a request carrying 48 bytes
 * of caller-supplied details, and a one-byte acknowledgement. Each packet is a fresh random
 * 12-byte nonce followed by ciphertext and a 16-byte tag. A distinct ASCII label is bound in as
 * associated data, so a packet sealed as one kind fails authentication when opened as the other.
 * Both sides must hold the same SecretKeySpec.
 */
package com.cymezo.glassesprotocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM sealed pairing request and acknowledgement packets. */
public final class ReceiverPairing {
  public static final String PROTOCOL = "rokid-desktop/1";
  private static final int NONCE_BYTES = 12;
  private static final int TAG_BYTES = 16;
  private static final int DETAILS_BYTES = 48;
  /**
   * 12 + 48 + 16 = 76 bytes; ACK_BYTES is likewise 12 + 1 + 16 = 29.
   */
  public static final int REQUEST_BYTES = NONCE_BYTES + DETAILS_BYTES + TAG_BYTES;
  public static final int ACK_BYTES = NONCE_BYTES + 1 + TAG_BYTES;
  private static final byte[] REQUEST = (PROTOCOL + ":pair").getBytes(StandardCharsets.US_ASCII);
  private static final byte[] ACK = (PROTOCOL + ":ok").getBytes(StandardCharsets.US_ASCII);
  private static final SecureRandom RANDOM = new SecureRandom();

  private ReceiverPairing() {
  }

  public static byte[] request(byte[] details, SecretKeySpec secret) throws GeneralSecurityException {
    if (details.length != DETAILS_BYTES) {
      throw new GeneralSecurityException("无效配对数据");
    }
    return seal(details, secret, REQUEST);
  }

  public static byte[] openRequest(byte[] packet, SecretKeySpec secret) throws GeneralSecurityException {
    return open(packet, secret, REQUEST, REQUEST_BYTES);
  }

  public static byte[] acknowledgement(SecretKeySpec secret) throws GeneralSecurityException {
    return seal(new byte[]{1}, secret, ACK);
  }

  public static boolean acceptsAcknowledgement(byte[] packet, SecretKeySpec secret)
      throws GeneralSecurityException {
    // A wrong key, altered bytes or the wrong label make doFinal throw rather than return, so
    // false only comes from an authentic packet whose byte is not 1.
    return open(packet, secret, ACK, ACK_BYTES)[0] == 1;
  }

  private static byte[] seal(byte[] plaintext, SecretKeySpec secret, byte[] purpose)
      throws GeneralSecurityException {
    byte[] nonce = new byte[NONCE_BYTES];
    // A new nonce per packet matters because reusing a GCM nonce under one key breaks both its
    // confidentiality and its integrity.
    RANDOM.nextBytes(nonce);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(TAG_BYTES * Byte.SIZE, nonce));
    cipher.updateAAD(purpose);
    byte[] encrypted = cipher.doFinal(plaintext);
    byte[] result = Arrays.copyOf(nonce, NONCE_BYTES + encrypted.length);
    System.arraycopy(encrypted, 0, result, NONCE_BYTES, encrypted.length);
    return result;
  }

  private static byte[] open(byte[] packet, SecretKeySpec secret, byte[] purpose, int length)
      throws GeneralSecurityException {
    // Rejecting other lengths up front also guarantees that the nonce slice read below exists.
    if (packet.length != length) {
      throw new GeneralSecurityException("无效配对包");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        secret,
        new GCMParameterSpec(TAG_BYTES * Byte.SIZE, packet, 0, NONCE_BYTES));
    cipher.updateAAD(purpose);
    return cipher.doFinal(packet, NONCE_BYTES, packet.length - NONCE_BYTES);
  }
}
