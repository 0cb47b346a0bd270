/*
 * Encrypts a string under a password and later checks and decrypts it. Both directions derive key
 * bytes from the password and a random 16-byte salt with PBKDF2, then split them into a cipher-key
 * half and an HMAC-key half. They MAC the ciphertext followed by the IV and the salt. Output is
 * either four dot-separated Base64 parts (ciphertext, IV, salt, checksum) or one Base64 blob
 * holding the same four in that order. Decrypt must get the same algorithm, mode, padding, HMAC,
 * bits, iterations and separate flag used to encrypt. Failed input checks and the listed caught
 * exceptions return null.
 */
package com.mitador.spectre.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class EncryptionUtils {

  private static String TAG = "EncryptionUtils";

  /**
   * Salt length, drawn fresh per message, stored in the output and fed to PBKDF2.
   */
  private static final int SALT_BYTES = 16;
  /**
   * CBC needs an IV equal to the cipher block size, which is 16 bytes for AES.
   */
  private static final int IV_BYTES = 16;
  /**
   * Output length of HmacSHA256. Decrypt's joined format splits on this fixed size, so it only
   * works with an HMAC whose output is this long.
   */
  private static final int CHECKSUM_BYTES = 32;

  /**
   * Defaults: AES-CBC with PKCS7 padding, HmacSHA256, 256 derived bits, 1000 PBKDF2 iterations and
   * the dot-separated format; decrypt(String, String) uses the same values.
   */
  public static String encrypt(String str, String key) {
    return encrypt(str, key, "AES",
        "CBC", "PKCS7", "HmacSHA256", 256, 1000, true);
  }

  /**
   * bits is the total PBKDF2 output, and half goes to each key: 256 gives 32 bytes, a 16-byte AES
   * key and a 16-byte HMAC key. Returns null on empty strings, bits below 128, iterations below 1,
   * an unknown padding name or a caught crypto or encoding exception.
   */
  public static String encrypt(String str, String key,
      String encryptionAlgorithm,
      String blockCipherMode,
      String padding,
      String hmacAlgorithm,
      int bits,
      int iterations,
      boolean separate) {
    try {
      if (isEmpty(str) || isEmpty(key) || isEmpty(encryptionAlgorithm) ||
          isEmpty(blockCipherMode) || isEmpty(padding) || isEmpty(hmacAlgorithm)) {
        Timber.tag(TAG).d("encrypt: string argument empty");
        return null;
      }
      if (bits < 128 || iterations < 1) {
        Timber.tag(TAG).d("encrypt: keybits or iterations invalid");
        return null;
      }

      // A new salt and IV on every call make two encryptions of the same text under the same
      // password differ.
      SecureRandom random = new SecureRandom();

      byte[] salt = new byte[SALT_BYTES];
      random.nextBytes(salt);

      byte[] iv = new byte[IV_BYTES];
      random.nextBytes(iv);

      byte[] secretKeyBytes = getSecretKeyBytes(key, salt, iterations, bits);
      // PBKDF2 should return exactly bits/8 bytes, for example 32 for 256; anything else means
      // derivation failed.
      if (secretKeyBytes == null || secretKeyBytes.length != (bits / 8)) {
        Timber.tag(TAG).d("encrypt: secret key bytes invalid");
        return null;
      }

      // Both keys come from the same derived bytes; getKey picks the first half for the cipher and
      // the second for the HMAC.
      SecretKey encryptionKey = getKey(secretKeyBytes, encryptionAlgorithm, bits, true);
      SecretKey hmacKey = getKey(secretKeyBytes, hmacAlgorithm, bits, false);

      String paddingType = null;
      // Only "PKCS5" and "PKCS7" are accepted and mapped to their JCA padding names; any other
      // value returns null.
      switch(padding) {
        case "PKCS5":
          paddingType = "PKCS5Padding";
          break;
        case "PKCS7":
          paddingType = "PKCS7Padding";
          break;
        default:
          Timber.tag(TAG).d("encryption: unknown padding");
          return null;
      }

      // With the defaults this builds "AES/CBC/PKCS7Padding".
      String transform = encryptionAlgorithm + "/" + blockCipherMode + "/" + paddingType;
      Cipher cipher = Cipher.getInstance(transform);
      cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));

      byte[] cipherBytes = cipher.doFinal(str.getBytes("UTF-8"));
      // The MAC covers ciphertext, then IV, then salt, so a change to any of them alters the
      // checksum; decrypt rebuilds this buffer in the same order.
      byte[] hmacMessage = new byte[cipherBytes.length + iv.length + salt.length];
      System.arraycopy(cipherBytes, 0, hmacMessage, 0, cipherBytes.length);
      System.arraycopy(iv, 0, hmacMessage, cipherBytes.length, iv.length);
      System.arraycopy(salt, 0, hmacMessage, cipherBytes.length + iv.length, salt.length);

      Mac mac = Mac.getInstance(hmacAlgorithm);
      mac.init(hmacKey);
      byte[] checksum = mac.doFinal(hmacMessage);

      // Separate form: four NO_WRAP Base64 parts joined by dots, ciphertext first and checksum
      // last.
      if (separate) {
        return Base64.encodeToString(cipherBytes, Base64.NO_WRAP) + "."
            + Base64.encodeToString(iv, Base64.NO_WRAP) + "."
            + Base64.encodeToString(salt, Base64.NO_WRAP) + "."
            + Base64.encodeToString(checksum, Base64.NO_WRAP);
      } else {

        // merge all four components into a single byte array.
        int fullLength = IV_BYTES + SALT_BYTES + cipherBytes.length + checksum.length;
        byte[] bytesFull = new byte[fullLength];
        // hmacMessage already holds ciphertext, IV and salt in output order, so it is copied whole
        // and the checksum is appended after it.
        System.arraycopy(hmacMessage, 0, bytesFull, 0, hmacMessage.length);
        System.arraycopy(checksum, 0, bytesFull, hmacMessage.length, checksum.length);
        return Base64.encodeToString(bytesFull, Base64.NO_WRAP);
      }

    } catch (NoSuchAlgorithmException | NoSuchPaddingException |
        InvalidKeyException | InvalidAlgorithmParameterException |
        IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
      Timber.tag(TAG).d("got exception encrypting information");
      e.printStackTrace();
    }

    // Reached only when one of the caught exceptions was thrown.
    return null;
  }

  public static String decrypt(String str, String key) {
    return decrypt(str, key, "AES",
        "CBC", "PKCS7", "HmacSHA256", 256, 1000, true);
  }

  /**
   * Checks the checksum before decrypting, so a wrong password or altered input returns null
   * without running the cipher. The format flag and parameters must match those used by encrypt.
   */
  public static String decrypt(String str, String key,
      String encryptionAlgorithm,
      String blockCipherMode,
      String padding,
      String hmacAlgorithm,
      int bits,
      int iterations,
      boolean separate) {
    try {
      if (isEmpty(str) || isEmpty(key) || isEmpty(encryptionAlgorithm) ||
          isEmpty(blockCipherMode) || isEmpty(padding) || isEmpty(hmacAlgorithm)) {
        Timber.tag(TAG).d("decrypt: string argument empty");
        return null;
      }
      if (bits < 128 || iterations < 1) {
        Timber.tag(TAG).d("decrypt: keybits or keyiterations invalid");
        return null;
      }

      byte[] cipherBytes;
      byte[] iv;
      byte[] salt;
      byte[] checksum;


      if (separate) {
        // The regex splits on a literal dot, which Base64 never contains. String.split drops
        // trailing empty parts, so input ending in a dot gives fewer than four parts and is
        // rejected.
        String[] split = str.split("\\.");
        if (split.length != 4) {
          Timber.tag(TAG).d("decrypt: unexpected split message format");
          return null;
        }

        cipherBytes = Base64.decode(split[0], Base64.NO_WRAP);
        iv = Base64.decode(split[1], Base64.NO_WRAP);
        salt = Base64.decode(split[2], Base64.NO_WRAP);
        checksum = Base64.decode(split[3], Base64.NO_WRAP);

      } else {
        byte[] bytes = Base64.decode(str, Base64.NO_WRAP);

        // 16 salt + 16 IV + 32 checksum + at least 1 ciphertext byte = 65.
        int minLength = SALT_BYTES + IV_BYTES + CHECKSUM_BYTES + 1;

        if (bytes.length < minLength) {
          return null;
        }

        // Example: a 96-byte blob gives 96 - 16 - 16 - 32 = 32 ciphertext bytes at 0..31, IV at
        // 32..47, salt at 48..63 and checksum at 64..95.
        int cipherTextLength = bytes.length - IV_BYTES - SALT_BYTES - CHECKSUM_BYTES;
        cipherBytes = new byte[cipherTextLength];
        iv = new byte[IV_BYTES];
        salt = new byte[SALT_BYTES];
        checksum = new byte[CHECKSUM_BYTES];

        System.arraycopy(bytes, 0, cipherBytes, 0, cipherTextLength);
        System.arraycopy(bytes, cipherTextLength, iv, 0, IV_BYTES);
        System.arraycopy(bytes, cipherTextLength + IV_BYTES, salt, 0, SALT_BYTES);
        System.arraycopy(bytes, bytes.length - CHECKSUM_BYTES, checksum, 0, CHECKSUM_BYTES);
      }

      // Only the separate form can reach this with an empty part, as in "a..b.c"; the joined form
      // already passed its length check.
      if (cipherBytes.length <= 0 || iv.length <= 0 || salt.length <= 0 || checksum.length <= 0) {
        Timber.tag(TAG).d("decrypt: incorrect message format length");
        return null;
      }

      byte[] hmacMessage = new byte[cipherBytes.length + iv.length + salt.length];
      System.arraycopy(cipherBytes, 0, hmacMessage, 0, cipherBytes.length);
      System.arraycopy(iv, 0, hmacMessage, cipherBytes.length, iv.length);
      System.arraycopy(salt, 0, hmacMessage, cipherBytes.length + iv.length, salt.length);

      // The salt read from the message is used, so the same password re-derives the bytes encrypt
      // used.
      byte[] secretBytes = getSecretKeyBytes(key, salt, iterations, bits);
      if (secretBytes == null) {
        return null;
      }

      // Only the HMAC key is built here; the cipher key is made after the checksum passes.
      SecretKey hmacKey = getKey(secretBytes, hmacAlgorithm, bits, false);
      Mac mac = Mac.getInstance(hmacAlgorithm);
      mac.init(hmacKey);
      byte[] expectedChecksum = mac.doFinal(hmacMessage);

      // This check runs before the loop so it never reads past the end of expectedChecksum.
      if (checksum.length != expectedChecksum.length) {
        Timber.tag(TAG).d("decrypt: checksum length error");
        return null;
      }
      // constant-time comparison of the checksums
      int result = 0;
      // Each differing byte sets bits in result, so result is zero only when every byte matches.
      for (int i = 0; i < checksum.length; i++) {
        result |= checksum[i] ^ expectedChecksum[i];
      }

      if (result != 0) {
        Timber.tag(TAG).d("decrypt: checksum wrong");
        return null;
      }

      // Reached only after the checksum matched.
      SecretKey encryptionKey = getKey(secretBytes, encryptionAlgorithm, bits, true);

      String paddingType = null;
      switch(padding) {
        case "PKCS5":
          paddingType = "PKCS5Padding";
          break;
        case "PKCS7":
          paddingType = "PKCS7Padding";
          break;
        default:
          Timber.tag(TAG).d("decrypt: unknown padding");
          return null;
      }

      String transform = encryptionAlgorithm + "/" + blockCipherMode + "/" + paddingType;
      Cipher cipher = Cipher.getInstance(transform);
      cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(iv));

      // A padding failure raises BadPaddingException, which is caught below and yields null.
      byte[] plaintext = cipher.doFinal(cipherBytes);
      return new String(plaintext, "UTF-8");

    } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException |
        InvalidAlgorithmParameterException | BadPaddingException | IllegalBlockSizeException |
        UnsupportedEncodingException | IllegalArgumentException e) {
      // IllegalArgumentException: a part that is not valid Base64.
      Timber.tag(TAG).d("exception decrypting");
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Runs PBKDF2 with HMAC-SHA1 and returns keyBits/8 bytes. Returns null for an empty password, a
   * null or empty salt, or when the factory or key spec fails.
   */
  private static byte[] getSecretKeyBytes(String key, byte[] salt, int iterations, int keyBits) {
    if (isEmpty(key) || salt == null || salt.length == 0) {
      Timber.tag(TAG).d("key or salt invalid");
      return null;
    }
    PBEKeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, iterations, keyBits);
    SecretKeyFactory keyFactory;
    try {
      keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

      SecretKey secretKey = keyFactory.generateSecret(keySpec);
      return secretKey.getEncoded();
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      Timber.tag(TAG).d("Couldn't get secret key bytes");
      return null;
    }
  }

  // first half of the derived bytes is the cipher key, second half the HMAC key
  private static SecretKey getKey(byte[] secretBytes, String encryptionAlgorithm, int bits, boolean encrypt) {
    // bits/16 bytes is half of bits/8: for 256 bits each key gets 16 bytes, and the HMAC slice
    // starts at offset 16.
    int part = bits/16;
    byte[] finalKeyBytes = new byte[part];
    System.arraycopy(secretBytes, encrypt ? 0 : part, finalKeyBytes, 0, part);
    return new SecretKeySpec(finalKeyBytes, encryptionAlgorithm);
  }

  private static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

}
