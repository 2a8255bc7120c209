/*
 * Holds one app callback, the last one registered, and forwards results to it.
 */
package com.veltefen.idocr.card;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

/** Carries the SDK's outcomes to the app's callback, which the app registers here. */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    private volatile VelteFenReadCardCallBack callBack;

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(VelteFenReadCardCallBack callBack) {
        this.callBack = callBack;
    }

    public VelteFenReadCardCallBack getCallBack() {
        return callBack;
    }

    public void post(VeltefenResult result) {
        // Reading the volatile field once means a concurrent register can't null it between the
        // check and the call. With no callback, the result is dropped.
        VelteFenReadCardCallBack cb = callBack;
        if (cb != null) {
            cb.onSuccess(result);
        }
    }
}
