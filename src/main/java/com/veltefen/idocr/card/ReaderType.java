/*
 * The one kind of reader connection callers name: NFC ISO-DEP.
 */
package com.veltefen.idocr.card;

public enum ReaderType {
    NFC_ISO_DEP
}
