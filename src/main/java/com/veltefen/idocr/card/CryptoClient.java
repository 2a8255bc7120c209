package com.veltefen.idocr.card;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;

/** The SDK's traffic with its servers: the travel and auth server, and the sign host. */
public class CryptoClient {
    private static final CryptoClient INSTANCE = new CryptoClient();

    public static CryptoClient getInstance() {
        return INSTANCE;
    }

    /** Resolves the server's address once; 0, or -13009 when its host can't be resolved. */
    public int init() {
        if (TextUtils.isEmpty(AppConfig.serverAddress)) {
            try {
                AppConfig.serverAddress = InetAddress.getByName(AppConfig.serverHost).getHostAddress();
            } catch (Exception e) {
                AppLog.logException(e);
                return -13009;
            }
        }
        return 0;
    }

    /** Whether a travel upload can start: 0 when the network is up and the server known. */
    public int checkStatus() {
        if (!AppConfig.isNetworkReady()) {
            return AppConfig.errorCode;
        }
        return init();
    }

    /** Whether a sign job can start: 0 when the network is up and the sign host known. */
    public int checkEnv() {
        if (!AppConfig.isNetworkReady()) {
            return AppConfig.errorCode;
        }
        return TextUtils.isEmpty(AppConfig.hostAddress) ? -13009 : 0;
    }

    public int registerSign(String serviceId, String reqId, String nonce, long time, String type) {
        return code(answer(hostUrl("/sign/register"),
                json("serviceId", serviceId, "reqId", reqId, "nonce", nonce, "time", time, "type", type)));
    }

    /** Sends a sign request (of the sign job AppConfig.seid); the answer is hex of SM4. */
    public String sendRequest(byte[] data) {
        return answer(hostUrl("/sign/request?id=" + AppConfig.seid), ByteUtils.bytesToHex(data));
    }

    /** Sends one encrypted chunk of the travel upload AppConfig.requestId; the answer is its code. */
    public String sendEncryptedCode(byte[] data) {
        return answer(serverUrl("/travel/chunk?id=" + AppConfig.requestId), ByteUtils.bytesToHex(data));
    }

    /** Has the server open the card data of the read AppConfig.reqId; the answer is hex text. */
    public String decrypt(byte[] data) {
        return answer(serverUrl("/auth/decrypt?id=" + AppConfig.reqId), ByteUtils.bytesToHex(data));
    }

    public CardInfo parseCardInfo(byte[] data) {
        try {
            JSONObject o = new JSONObject(ByteUtils.hexToString(decrypt(data)));
            CardInfo info = new CardInfo();
            info.setName(o.optString("name"));
            info.setSex(o.optString("sex"));
            info.setBirthDate(o.optString("birthDate"));
            info.setAddress(o.optString("address"));
            info.setIdNumber(o.optString("idNumber"));
            return info;
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }
    }

    /** A job's final code as it is reported: "scene:code". */
    public String formatResultCode(int code, String scene) {
        return scene + ":" + code;
    }

    /** Reports a job's final code, in the background, to the server of its scene ("1": travel, else sign). */
    public void reportResult(int code, String scene) {
        boolean travel = "1".equals(scene);
        if (TextUtils.isEmpty(travel ? AppConfig.serverAddress : AppConfig.hostAddress)) {
            return;
        }
        HttpClient.getInstance().url(travel ? serverUrl("/result") : hostUrl("/result")).tag("result")
                .body(formatResultCode(code, scene)).callback(new ResponseCallback() {
                    @Override
                    public void onSuccess(String tag, String data) {
                        AppLog.log("result reported " + data, AppLog.DEBUG);
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.log("result not reported " + error, AppLog.INFO);
                    }
                }).execute();
    }

    public static String serverUrl(String path) {
        return "http://" + AppConfig.serverAddress + ":" + AppConfig.serverPort + path;
    }

    static String hostUrl(String path) {
        return "http://" + AppConfig.hostAddress + ":" + EidSignManager.getInstance().port + path;
    }

    /** The server's answer, "" when it can't be reached. */
    public static String answer(String url, String body) {
        try {
            return HttpClient.post(url, body).trim();
        } catch (IOException e) {
            AppLog.logException(e);
            return "";
        }
    }

    /** The value of an answer that is a result code; -93001 when the server gave none. */
    static int code(String answer) {
        try {
            return Integer.parseInt(answer);
        } catch (NumberFormatException e) {
            return -93001;
        }
    }

    /** A JSON object of the key, value pairs given, as text. */
    static String json(Object... keyValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
