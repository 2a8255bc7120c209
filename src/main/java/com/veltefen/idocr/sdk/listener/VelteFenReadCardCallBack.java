package com.veltefen.idocr.sdk.listener;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

/** The app's callback: registered with EventBus, it gets every job's outcome. */
public interface VelteFenReadCardCallBack {
    void onStart();

    void onSuccess(VeltefenResult result);

    void onSignSuccess(String reqId, String packet);

    void onFailed(int code, String message);
}
