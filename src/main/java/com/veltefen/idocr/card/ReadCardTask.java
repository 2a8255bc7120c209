/*
 * Starts a travel document read on whatever thread runs it. It registers the callback first so
 * every later failure reaches the app. It then checks network, input and server in that order, and
 * sets the reader's statics, a fresh requestId and the travel key. Finally it branches to the
 * business first request or straight to BAC. Any exception becomes failure -93001.
 */
package com.veltefen.idocr.card;

import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

/** Reads a travel document through the external card reader at AppConfig.readerHost. */
public class ReadCardTask implements Runnable {
    public final TravelReader reader;
    public final VelteFenReadCardCallBack callBack;
    public final String documentNumber;
    public final String dateOfBirth;
    public final String dateOfExpiry;
    public final boolean isReadDG2;

    public ReadCardTask(TravelReader reader, VelteFenReadCardCallBack callBack, String documentNumber,
                        String dateOfBirth, String dateOfExpiry, boolean isReadDG2) {
        this.reader = reader;
        this.callBack = callBack;
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
        this.isReadDG2 = isReadDG2;
    }

    @Override
    public void run() {
        EventBus.getInstance().register(callBack);
        try {
            if (!AppConfig.isNetworkReady()) {
                reader.onFailed(AppConfig.errorCode);
                return;
            }
            if (!reader.validateInput(documentNumber, dateOfBirth, dateOfExpiry)) {
                // No failure is reported from here; any report of bad input is validateInput's.
                return;
            }
            int initResult = CryptoClient.getInstance().init();
            if (initResult != 0) {
                reader.onFailed(initResult);
                return;
            }
            reader.onStart();
            TravelReader.useNfc = false;
            TravelReader.includeDg2 = isReadDG2;
            AppConfig.requestId = AppInfo.generateRequestId();
            // The key is the SHA-256 of the three strings run together, in the platform's default
            // charset, as 64 uppercase hex digits.
            TravelReader.travelKey = HashUtils.hashToString((documentNumber + dateOfBirth + dateOfExpiry).getBytes());
            if (AppConfig.businessEnabled) {
                reader.requestFirst(new ReadCardFirstListener(this));
            } else {
                reader.performBac(documentNumber, dateOfBirth, dateOfExpiry);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            reader.onFailed(-93001);
        }
    }
}
