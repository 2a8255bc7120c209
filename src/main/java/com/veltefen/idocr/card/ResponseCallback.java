package com.veltefen.idocr.card;

/** The answer to an HttpClient request. */
public interface ResponseCallback {
    void onSuccess(String tag, String data);

    /** error: the failure code, as text. */
    void onFailure(String error);
}
