/*
 * Turns a request body into Base64 text of its AES encryption under a fixed key; encrypt keeps no
 * state and makes a new Cipher on each call.
 */
package com.open.ad.polyunion;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies for the ad server: AES with the SDK's key, out as Base64 text bytes.
 */
public class CryptoUtil {
    /**
     * Sixteen UTF-8 bytes, so the cipher runs as AES-128.
     */
    private static final byte[] KEY = "cloooud-ad-key16".getBytes(StandardCharsets.UTF_8);

    public static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        // PKCS5 padding rounds up to whole 16-byte blocks: 20 input bytes give 32 cipher bytes and
        // 44 Base64 characters.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encode(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
