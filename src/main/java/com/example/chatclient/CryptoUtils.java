package com.example.chatclient;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

/**
 * Static hashing and key helpers; not instantiable.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    // Hash MD5 in esadecimale minuscolo (password inviata al server)
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02x keeps the leading zero, so 16 digest bytes always give 32 characters, negative
            // bytes included.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // MD5 is a required algorithm on the platform, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }

    // Nuova chiave di gruppo: 32 byte casuali in Base64
    public static String randomGroupKeyB64() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // NO_WRAP keeps the 44-character result on one line.
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    // Chiave AES-256 dalla password (SHA-256 dei suoi byte UTF-8)
    public static SecretKeySpec deriveAESKey(String password) throws Exception {
        // SHA-256 gives exactly 32 bytes, the AES-256 key length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(key, "AES");
    }
}
