/*
 * Runs on its own thread and does the checks and setup for one NFC read, then starts the chip
 * session. It ends with a failure code if the network is not ready, the tag is null, or the tag
 * fails the manager's check. Otherwise it resolves the server host once, sets up NfcReaderManager
 * for ISO-DEP on the tag, and creates a request id and a travel key. It then either asks the
 * server for the first request, with NfcFirstListener continuing the read, or runs BAC at once.
 */
package com.veltefen.idocr.card;

import android.nfc.Tag;
import android.text.TextUtils;

import java.net.InetAddress;

import obfuse.NPStringFog;

public class NfcReadTask implements Runnable {
    public final TravelReader reader;
    public final Tag tag;
    public final String documentNumber;
    public final String dateOfBirth;
    public final String dateOfExpiry;

    public NfcReadTask(TravelReader reader, Tag tag, String documentNumber, String dateOfBirth, String dateOfExpiry) {
        this.reader = reader;
        this.tag = tag;
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.dateOfExpiry = dateOfExpiry;
    }

    @Override
    public void run() {
        try {
            AppLog.log(NPStringFog.decode(""), AppLog.ERROR);

            if (!AppConfig.isNetworkReady()) {
                reader.onFailed(AppConfig.errorCode);
                return;
            }

            if (null == tag) {
                reader.onFailed(-13008);
                return;
            }

            // validateInput has already reported bad input, so false just ends the task. All setup
            // is also skipped while NfcReaderManager.cardTerminal is already set.
            if (reader.validateInput(documentNumber, dateOfBirth, dateOfExpiry) && null == NfcReaderManager.cardTerminal) {
                if (!NfcReaderManager.getInstance().checkTag(tag)) {
                    reader.onFailed(-93002);
                    return;
                }

                // The host is looked up only while no address is cached. If the lookup fails, the
                // address is cleared, -13009 is stored in AppConfig.errorCode, and the read ends
                // with that code.
                if (TextUtils.isEmpty(AppConfig.serverAddress)) {
                    try {
                        InetAddress address = InetAddress.getByName(AppConfig.serverHost);
                        AppConfig.serverAddress = address.getHostAddress();
                        AppConfig.errorCode = 0;
                    } catch (Exception e) {
                        AppConfig.errorCode = -13009;
                        AppLog.logException(e);
                        AppConfig.serverAddress = null;
                        reader.onFailed(AppConfig.errorCode);
                        return;
                    }
                }

                reader.onStart();

                NfcReaderManager.getInstance().initialize(ReaderType.NFC_ISO_DEP, tag);

                AppConfig.requestId = AppInfo.generateRequestId();
                // Joins the three inputs with no separator, e.g. "E1234567" + "900115" + "300101".
                // The hash becomes the key sent with later server requests.
                String key = documentNumber + dateOfBirth + dateOfExpiry;
                TravelReader.travelKey = HashUtils.hashToString(key.getBytes());

                if (AppConfig.businessEnabled) {
                    reader.requestFirst(new NfcFirstListener(this));
                } else {
                    reader.performBac(documentNumber, dateOfBirth, dateOfExpiry);
                }
            }
            
        } catch (Exception e) {
            // Any unexpected exception ends as -93001. This includes the NullPointerException that
            // validateInput throws when an input is null.
            reader.onFailed(-93001);
        }
    }
}
