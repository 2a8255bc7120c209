/*
 * Passes the outcome of the first server request back into an NFC read. On success, the returned
 * request is stored on the task's reader, and BAC starts with the task's document number and
 * dates. On failure, the stored request is cleared and the error text is turned into a numeric
 * code for the reader's failure callback.
 */
package com.veltefen.idocr.card;

import com.veltefen.idocr.sdk.bean.TravelFirstRequest;
import com.veltefen.idocr.sdk.listener.OnTravelFirstListener;

import obfuse.NPStringFog;

public class NfcFirstListener implements OnTravelFirstListener {
    public final NfcReadTask task;

    public NfcFirstListener(NfcReadTask task) {
        this.task = task;
    }

    @Override
    public void onReadTravelSuccess(TravelFirstRequest firstRequest) {
        task.reader.setFirstRequest(firstRequest);
        task.reader.performBac(task.documentNumber, task.dateOfBirth, task.dateOfExpiry);
    }

    @Override
    public void onTravelFailed(String err) {
        task.reader.setFirstRequest(null);
        AppLog.log(NPStringFog.decode("") + err, AppLog.ERROR);
        try {
            String realError = err;
            if (realError.startsWith("")) {
                realError = realError.replace("", "");
            } else if (realError.startsWith("")) {
                realError = realError.replace("", "");
            }
            // Error text that does not parse as an integer is caught below and reported as the
            // generic code -93001.
            task.reader.onFailed(Integer.parseInt(realError));
        } catch (Exception e) {
            e.printStackTrace();
            task.reader.onFailed(-93001);
        }
    }
}
