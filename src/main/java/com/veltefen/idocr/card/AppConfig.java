package com.veltefen.idocr.card;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

/** The SDK's settings, which the app sets before a call, and the state of the running job. */
public class AppConfig {
    // Set by the app.
    public static Context context;
    public static String appId;
    public static String appKey = "";
    public static String merchantId = "";
    public static String serviceId;
    /** The SM4 key shared with the server, 32 hex digits. */
    public static String encryptKey;
    public static String nonceBase = "";
    public static String requestPrefix = "";
    /** Name of the preferences that keep the server's token. */
    public static String tokenKey = "idocr";
    /** The travel and auth server: host name, its resolved address and port. */
    public static String serverHost;
    public static String serverAddress;
    public static int serverPort = 80;
    /** The sign server: host name and its resolved address (its port is EidSignManager.port). */
    public static String hostName;
    public static String hostAddress;
    /** The external card reader, "host:port". */
    public static String readerHost;
    public static boolean businessEnabled;
    public static boolean extractAddress;
    public static boolean returnCardData;
    public static boolean showUnsupportedHint;

    // State of the running job.
    public static String requestId;
    public static String reqId;
    public static String seid;
    public static String lastReqId;
    public static int errorCode;
    public static String tagAddress;
    public static JSONObject dgStatus;
    public static String sessionTag = "";
    public static int mlen;
    public static Object lastTag;
    public static boolean readingStarted;
    public static boolean cancelled;
    public static long startTime;
    public static Object readResult;
    public static boolean reading;
    public static boolean finished;
    public static int retryCount;
    public static int readMode;
    public static long readStartTime;
    public static boolean signInProgress;
    public static String lastError;
    public static boolean readyFlag;

    /** Whether the phone has a connected network; sets errorCode when it has none. */
    public static boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            errorCode = -93001;
            return false;
        }
        return true;
    }

    public static String getAppPackage() {
        return context.getPackageName();
    }
}
