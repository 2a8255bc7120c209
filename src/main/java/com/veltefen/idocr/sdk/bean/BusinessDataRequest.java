package com.veltefen.idocr.sdk.bean;

import lombok.Data;

/** The server's answer to a business upload. */
@Data
public class BusinessDataRequest {
    private String result;
    private String result_detail;
    private String reqid;
    private String picture1;
    private String picture2 = "";
    private String resultInfo;
}
