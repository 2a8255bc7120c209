package com.veltefen.idocr.sdk.bean;

import lombok.Data;

/** A job's successful outcome: its request id and, for a business read, the identity the server read. */
@Data
public class VeltefenResult {
    private final String reqId;
    private final TravelIdentityBean travelIdentity;

    public VeltefenResult(String reqId) {
        this(reqId, null);
    }

    public VeltefenResult(String reqId, TravelIdentityBean travelIdentity) {
        this.reqId = reqId;
        this.travelIdentity = travelIdentity;
    }
}
