package com.veltefen.idocr.card;

/** Opens the SDK's sessions with its server: travel uploads, first requests and card or eID auth. */
public class AuthCommandSession {
    private static final AuthCommandSession INSTANCE = new AuthCommandSession();
    /** The first request's result detail, which the business upload hands back. */
    private volatile String transaction;

    public static AuthCommandSession getInstance() {
        return INSTANCE;
    }

    /** Opens the travel upload requestId of chunkCount + 1 chunks; 0 when the server took it. */
    public int openSession(String merchantId, String requestId, String requestIdHead, long time, int chunkCount, String travelKey) {
        return CryptoClient.code(CryptoClient.answer(CryptoClient.serverUrl("/travel/open"), CryptoClient.json(
                "merchantId", merchantId, "requestId", requestId, "head", requestIdHead,
                "time", time, "chunks", chunkCount + 1, "key", travelKey)));
    }

    public int prepareAuth(String appId, String reqId, String appKey, long timestamp) {
        return prepare("card", appId, reqId, appKey, timestamp);
    }

    public int prepareEidAuth(String appId, String reqId, String appKey, long timestamp) {
        return prepare("eid", appId, reqId, appKey, timestamp);
    }

    private int prepare(String type, String appId, String reqId, String appKey, long timestamp) {
        return CryptoClient.code(CryptoClient.answer(CryptoClient.serverUrl("/auth/prepare"), CryptoClient.json(
                "type", type, "appId", appId, "reqId", reqId, "appKey", appKey, "time", timestamp)));
    }

    /** Asks the server for a business read's token; the answer reaches the callback. */
    public void queryFirst(String uuid, String travelKey, ResponseCallback callback) {
        HttpClient.getInstance().url(CryptoClient.serverUrl("/travel/first")).tag(uuid)
                .body(CryptoClient.json("reqid", uuid, "key", travelKey, "merchantId", AppConfig.merchantId))
                .callback(callback).execute();
    }

    public void recordResult(String transaction) {
        this.transaction = transaction;
    }

    public String getTransaction() {
        return transaction;
    }
}
