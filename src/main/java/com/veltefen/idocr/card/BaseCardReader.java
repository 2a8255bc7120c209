/*
 * Base for readers, routing a read's outcomes to the callback registered in EventBus. Success and
 * failure first close and clear both NFC connections and the passport service, then report, so the
 * callback never sees them still held; start and sign success only forward. When no callback is
 * registered, every report is dropped.
 */
package com.veltefen.idocr.card;

import android.nfc.tech.IsoDep;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

/** Hands a reader's outcomes to the app's callback (through EventBus) and frees NFC and the card service when a read ends. */
public abstract class BaseCardReader {

    public void onStart() {
        VelteFenReadCardCallBack cb = EventBus.getInstance().getCallBack();
        if (cb != null) {
            cb.onStart();
        }
    }

    public void onSuccess(VeltefenResult result) {
        releaseNfc();
        EventBus.getInstance().post(result);
    }

    public void onTravelSuccess(VeltefenResult result) {
        onSuccess(result);
    }

    public void onSignSuccess(String reqId, String packet) {
        VelteFenReadCardCallBack cb = EventBus.getInstance().getCallBack();
        if (cb != null) {
            cb.onSignSuccess(reqId, packet);
        }
    }

    public void onFailed(int code) {
        releaseNfc();
        VelteFenReadCardCallBack cb = EventBus.getInstance().getCallBack();
        if (cb != null) {
            cb.onFailed(code, ReadErrorMessages.errorMessage(code));
        }
    }

    /**
     * Each static is nulled after closing, so nothing later reaches a closed connection through
     * it.
     */
    private static void releaseNfc() {
        close(NfcReaderManager.cardTerminal);
        NfcReaderManager.cardTerminal = null;
        close(NfcReaderManager.reader);
        NfcReaderManager.reader = null;
        if (TravelReader.passportService != null) {
            TravelReader.passportService.close();
            TravelReader.passportService = null;
        }
    }

    private static void close(IsoDep isoDep) {
        try {
            if (isoDep != null) {
                isoDep.close();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
