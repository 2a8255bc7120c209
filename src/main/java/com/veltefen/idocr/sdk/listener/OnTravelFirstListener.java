/*
 * Receives the outcome of a business read's first request: the server's answer bean, or the error
 * as text.
 */
package com.veltefen.idocr.sdk.listener;

import com.veltefen.idocr.sdk.bean.TravelFirstRequest;

public interface OnTravelFirstListener {
    void onReadTravelSuccess(TravelFirstRequest firstRequest);

    void onTravelFailed(String err);
}
