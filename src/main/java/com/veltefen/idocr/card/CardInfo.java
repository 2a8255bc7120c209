package com.veltefen.idocr.card;

import lombok.Data;

/** An ID card's data, as the server decrypted it. */
@Data
public class CardInfo {
    private String name;
    private String sex;
    private String birthDate;
    private String address;
    private String idNumber;
}
