/*
 * Receives a travel read's outcome: the identity bean on success, or the error as text.
 */
package com.veltefen.idocr.sdk.listener;

import com.veltefen.idocr.sdk.bean.TravelIdentityBean;

public interface OnHttpTravelListener {
    void onReadTravelSuccess(TravelIdentityBean travelIdentityBean);

    void onTravelFailed(String error);
}
