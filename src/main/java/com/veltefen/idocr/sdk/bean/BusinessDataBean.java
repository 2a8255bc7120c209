package com.veltefen.idocr.sdk.bean;

import lombok.Data;

/** A business read's upload: the encrypted chip data with the token of the first request. */
@Data
public class BusinessDataBean {
    private String business_data;
    private String biz_time;
    private String flag;
    private String token;
    private String version;
}
