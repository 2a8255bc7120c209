/*
 * Hashes bytes with SHA-256 into 64 uppercase hex digits.
 */
package com.veltefen.idocr.card;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /** SHA-256 of the bytes, in hex. */
    public static String hashToString(byte[] data) {
        try {
            return ByteUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this doesn't happen in practice.
            throw new IllegalStateException(e);
        }
    }
}
