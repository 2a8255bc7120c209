/*
 * Writes SDK messages to the Android log under one tag; String.valueOf makes a null message log as
 * "null".
 */
package com.veltefen.idocr.card;

import android.util.Log;

/** The SDK's log, over android.util.Log. */
public class AppLog {
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int ERROR = Log.ERROR;
    private static final String TAG = "idocr";

    public static void log(String message, int level) {
        Log.println(level, TAG, String.valueOf(message));
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
