/*
 * Each start() runs one read on a new thread. It resolves the server, stores a fresh reqId in
 * AppConfig for the server calls that follow, and pads the app key with zeros to 32 characters, so
 * "abc" gains 29. Only a flow result of 999 counts as success; any other value, or a failed init,
 * is reported as that code.
 */
package com.veltefen.idocr.card;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

/** Runs an ID card's read (EidAuthReader.runAuthFlow) off the main thread and ends it. */
public class CardReadHandler {
    private static final CardReadHandler INSTANCE = new CardReadHandler();

    public static CardReadHandler getInstance() {
        return INSTANCE;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EidAuthReader reader = EidAuthReader.getInstance();
                int initResult = CryptoClient.getInstance().init();
                if (initResult != 0) {
                    reader.onFailed(initResult);
                    return;
                }
                AppConfig.reqId = AppInfo.getReqId();
                int result = reader.runAuthFlow(AppConfig.appId, AppConfig.reqId,
                        AppConfig.appKey + ByteUtils.padding(32 - AppConfig.appKey.length()), System.currentTimeMillis());
                if (result == 999) {
                    reader.onSuccess(new VeltefenResult(AppConfig.reqId));
                } else {
                    reader.onFailed(result);
                }
            }
        }).start();
    }
}
