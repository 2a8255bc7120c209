package com.veltefen.idocr.card;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

/** The phone's NFC connections: cardTerminal for a travel document, reader for an ID card. */
public class NfcReaderManager {
    private static final NfcReaderManager INSTANCE = new NfcReaderManager();

    /** The travel document's connection, wrapped by scuba's CardService. */
    public static volatile IsoDep cardTerminal;
    /** The ID card's connection, which EIDReadCardJNI.apduFun talks through. */
    public static volatile IsoDep reader;

    public static NfcReaderManager getInstance() {
        return INSTANCE;
    }

    public boolean checkTag(Tag tag) {
        return Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName());
    }

    public void initialize(ReaderType type, Tag tag) {
        cardTerminal = IsoDep.get(tag);
    }

    public void open(ReaderType type, Tag tag) throws IOException {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new IOException("no ISO-DEP card on the tag");
        }
        isoDep.connect();
        reader = isoDep;
    }
}
