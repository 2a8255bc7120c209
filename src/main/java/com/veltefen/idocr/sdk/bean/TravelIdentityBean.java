/*
 * Carries a travel document holder's identity fields as strings, with Lombok generating getters,
 * setters, equals and toString. The nested bean holds the server's four document check results.
 */
package com.veltefen.idocr.sdk.bean;

import lombok.Data;

/** The identity the server read from a travel document's chip. */
@Data
public class TravelIdentityBean {
    private String classify;
    private String idType;
    private String idnum;
    private String enName;
    private String name;
    private String sex;
    private String countryCode;
    private String nationality;
    private String birthDate;
    private String beginTime;
    private String endTime;
    private String signingOrganization;
    private String personalNumber;
    private String address;
    private String signingTimes;
    private String otherIdNum;
    private String otherName;
    private String machineReadCode;
    private String picture;
    /**
     * Stays null unless set, so readers of the checks must allow for its absence.
     */
    private CheckMRTDBean checkMRTD;

    /** The server's checks of the document. */
    @Data
    public static class CheckMRTDBean {
        private String result_issuer;
        private String result_paper;
        private String result_data;
        private String result_chip;
    }
}
