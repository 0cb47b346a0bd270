package com.mitador.spectre.util;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Crypto utilities
 */
public class CryptoUtils {

    /**
     * Performs a one way Hmac (Hash-based message authentication code) signing
     * using the sha1 algorithm.
     * @param key the key used for generating the signature
     * @param data the data used to create the signature
     * @return the signature as a lowercase hex string
     */
    public static String hmacSha1(String key, String data) {
        // Uses the platform default charset for both strings, which is UTF-8 on Android. A null or
        // empty key fails inside the try and surfaces as a RuntimeException. The result is always
        // 40 hex characters (20 bytes).
        try {
            // raw bytes of the key string
            final byte[] decodedKey = key.getBytes();
            // get an hmacSHA1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(decodedKey, "HmacSHA1");
            // get an hmacSHA1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());
            // hex-encode the hmac
            return bytesToHex(rawHmac);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * length must not exceed bytes.length. Example: byte 0xAB becomes "ab".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            // Masking stops sign extension. Without it, (byte)0xAB is -85, and shifting it gives
            // an out-of-range index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * This compresses the given string using GZIP and returns the data.
     * @param string string to compress
     * @return compressed byte array
     */
    public static byte[] compress(String string) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.getBytes().length + 14);
        GZIPOutputStream gzipos = null;
        try {
            gzipos = new GZIPOutputStream(os);
            gzipos.write(string.getBytes());
            // Closing here writes the gzip trailer before toByteArray(). Without it, the output
            // would be truncated. The second close in finally is harmless.
            gzipos.close();
            byte[] compressed = os.toByteArray();
            os.close();
            Timber.v("finished compressing data. original=%s, compressed=%s", string.getBytes().length, compressed.length);
            return compressed;

        } catch (IOException e) {
            Timber.e(e, "unable to compress data");
        } finally {
            if (gzipos != null) try {
                gzipos.close();
            } catch (IOException ignore) {
            }
            try {
                os.close();
            } catch (IOException ignore) {
            }
        }
        // Returned only when compression failed.
        return new byte[0];
    }

    /**
     * This takes the given compressed data and decompress using GZIP. The data should contain a
     * string.
     * @param compressed compressed data
     * @return decompressed string
     */
    public static String decompress(byte[] compressed) {
        // A null input throws. Corrupt or non-gzip input is logged and yields "".
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = null;
        try {
            gis = new GZIPInputStream(bis, 32);
            // collect all bytes first so multi-byte characters aren't split between reads
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[32];
            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                out.write(data, 0, bytesRead);
            }
            // Decodes with the platform default charset, so it must match the one compress used.
            return out.toString();
        } catch (IOException e) {
            Timber.e(e, "unable to decompress data");
        } finally {
            if (gis != null) try {
                gis.close();
            } catch (IOException ignore) {
            }
            try {
                bis.close();
            } catch (IOException ignore) {
            }
        }
        return "";
    }

    /**
     * create an MD5 hash for the given string. If no string is given, then, this will return the
     * empty string
     * @param string string to hash
     * @return MD5 hash for the given string
     */
    public static String md5(String string) {
        // Null and empty input both give "". Otherwise the result is 32 hex characters.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        String hashValue = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            hashValue = hash(md, string);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "could not find MD5 algorithm");
        }
        return hashValue;
    }

    /**
     * This will use the given message digest to hash the given string. If no digest given, then,
     * this will return the empty string
     * @param messageDigest message digest used to hashing
     * @param string string to hash
     * @return hashed value for the given string
     */
    @SuppressWarnings("WeakerAccess")
    public static String hash(MessageDigest messageDigest, String string) {
        if (TextUtils.isEmpty(string) || messageDigest == null) {
            return "";
        }
        // Clears any partial input left in a shared digest. Concurrent use of one digest is still
        // not supported.
        messageDigest.reset();
        byte[] input = messageDigest.digest(string.getBytes());
        return CryptoUtils.bytesToHex(input);
    }
}
