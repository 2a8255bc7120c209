/*
 * Converts between bytes, uppercase hex and UTF-8 text, and draws random strings from
 * SecureRandom. The encode and decode pairs all map text to the hex of its UTF-8 bytes and back,
 * so "é" becomes "C3A9".
 */
package com.veltefen.idocr.card;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** Hex, text and random helpers. Text travels as the hex of its UTF-8 bytes. */
public class ByteUtils {
    private static final String HEX = "0123456789ABCDEF";
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign bits of a negative byte: 0xA5 is -91, -91 >>
            // 4 is -6, and -6 & 0xF is 10, giving "A5".
            sb.append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
        }
        return sb.toString();
    }

    /** The same hex, in the form bytesToHex(byte[]) gives. */
    public static String bytesToHex(String hex) {
        return bytesToHex(hexToBytes(hex));
    }

    public static String toHexString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // parseInt takes either case, so "ff" gives 255, which the cast stores as -1; a pair
            // that isn't hex throws NumberFormatException.
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String stringToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hexToString(String hex) {
        return bytesToString(hexToBytes(hex));
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String encode(String text) {
        return stringToHex(text);
    }

    public static String decode(String hex) {
        return hexToString(hex);
    }

    public static String encodeText(String text) {
        return stringToHex(text);
    }

    public static String decodeText(String hex) {
        return hexToString(hex);
    }

    /** n filler characters ("0"), to pad a key to its length. */
    public static String padding(int n) {
        // A negative n gives "". CardReadHandler uses this to pad a 20-character app key with 12
        // zeros to 32.
        return "0".repeat(Math.max(n, 0));
    }

    /** n random decimal digits. */
    public static String randomPadding(int n) {
        return random("0123456789", n);
    }

    /** n random letters and digits. */
    public static String randomString(int n) {
        return random(ALPHANUMERIC, n);
    }

    private static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // nextInt(length) picks each character with equal chance from the alphabet.
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** The stream's bytes in Base64; "" when it can't be read. */
    public static String readStreamToString(InputStream in) {
        if (in == null) {
            return "";
        }
        try {
            // Reads the whole stream into memory and leaves it open for the caller; NO_WRAP keeps
            // the Base64 on one line.
            return Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
        } catch (IOException e) {
            AppLog.logException(e);
            return "";
        }
    }
}
