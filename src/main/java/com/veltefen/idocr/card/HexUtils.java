/*
 * Another name for ByteUtils.bytesToHex, giving uppercase hex.
 */
package com.veltefen.idocr.card;

public class HexUtils {
    public static String toHexString(byte[] bytes) {
        return ByteUtils.bytesToHex(bytes);
    }
}
