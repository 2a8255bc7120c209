package com.veltefen.idocr.card;

public class InputValidator {
    public static boolean isDigits(String s) {
        return s.matches("[0-9]+");
    }

    /** A document number as the MRZ writes it: capital letters, digits and '<'. */
    public static boolean isValidDocumentNumber(String s) {
        return s.matches("[A-Z0-9<]+");
    }
}
