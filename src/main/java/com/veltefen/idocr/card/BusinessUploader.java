/*
 * Posts the bean's fields and the recorded transaction as JSON on a background thread. The
 * callback gets tag "business" with the answer, or "-93001" when the post fails.
 */
package com.veltefen.idocr.card;

import com.veltefen.idocr.sdk.bean.BusinessDataBean;

/** Uploads a business read's data, with the first request's transaction, to the server. */
public class BusinessUploader {
    public static void upload(BusinessDataBean bean, ResponseCallback callback) {
        HttpClient.getInstance().url(CryptoClient.serverUrl("/travel/business")).tag("business")
                .body(CryptoClient.json("business_data", bean.getBusiness_data(), "biz_time", bean.getBiz_time(),
                        "flag", bean.getFlag(), "token", bean.getToken(), "version", bean.getVersion(),
                        "transaction", AuthCommandSession.getInstance().getTransaction()))
                .callback(callback).execute();
    }
}
