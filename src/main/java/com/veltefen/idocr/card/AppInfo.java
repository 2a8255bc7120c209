/*
 * Each call returns a new random UUID as 32 lowercase hex digits; getReqId and getSeid cache
 * nothing.
 */
package com.veltefen.idocr.card;

import java.util.UUID;

/** Fresh ids for the SDK's requests. */
public class AppInfo {
    public static String generateRequestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getReqId() {
        return generateRequestId();
    }

    public static String getSeid() {
        return generateRequestId();
    }
}
