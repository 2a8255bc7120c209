package com.veltefen.idocr.sdk.bean;

import lombok.Data;

/** The server's answer to a business read's first request. */
@Data
public class TravelFirstRequest {
    private String result;
    private String result_detail;
    private String token;
}
