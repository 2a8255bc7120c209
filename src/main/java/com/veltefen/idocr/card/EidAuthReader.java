/*
 * Runs an eID authentication against a card or phone eID, with a native layer (EIDReadCardJNI)
 * sending APDUs and doing crypto. On a background thread, fetchAppeidCodeAsync looks up an
 * idcarrier through TeIDAuthEngine, initialises CryptoClient, gets a request id and calls
 * verifyAndGetResult. A positive result goes to onSuccess and anything else to onFailed. For a
 * physical card, readNfcTag opens the reader. runAuthFlow then sends a fixed APDU sequence and
 * decrypts a challenge, after which exchangeApdu, readEncryptedFile and readChunkedData read and
 * forward an encrypted file. Shared state lives in static AppConfig fields and in cardData; 999
 * marks success, and negative numbers are error codes.
 */
package com.veltefen.idocr.card;

import android.nfc.Tag;
import android.text.TextUtils;
import android.util.Base64;

import cn.eid.mobile.opensdk.authapi.ReqParams;
import cn.eid.mobile.opensdk.authapi.StringResult;
import cn.eid.mobile.opensdk.authapi.TeIDAbilitiesTag;
import cn.eid.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.eid.mobile.opensdk.authapi.TeIDInfo;
import cn.eid.mobile.opensdk.authapi.TeIDResultCode;
import cn.eid.mobile.opensdk.authapi.TeIDStatus;
import cn.eid.mobile.opensdk.authapi.TeIDStatusList;
import cn.eid.mobile.opensdk.authapi.TeIDType;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.jni.EIDReadCardJNI;

import lombok.SneakyThrows;
import obfuse.NPStringFog;

public class EidAuthReader extends BaseCardReader {
    /**
     * Lazily created shared instance, filled by getInstance.
     */
    public static EidAuthReader instance;
    /**
     * Set only by readChunkedData when AppConfig.returnCardData is true; otherwise it keeps its
     * earlier value, null before any such read.
     */
    public CardInfo cardData;

    /**
     * Double-checked creation: the outer test avoids taking the lock on later calls, and the inner
     * test stops two racing threads from each building an instance.
     */
    public static EidAuthReader getInstance() {
        if (instance == null) {
            synchronized (EidAuthReader.class) {
                if (instance == null) {
                    instance = new EidAuthReader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the card info parsed by the last successful read that ran with returnCardData, or
     * null if none has.
     */
    public CardInfo getCardData() {
        return cardData;
    }

    /**
     * The whole flow runs on a new thread so the caller is not blocked. Each path that returns
     * normally ends in exactly one onFailed or onSuccess call.
     */
    public void fetchAppeidCodeAsync() {
        AppLog.log("" + AppConfig.sessionTag, AppLog.INFO);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String idcarrier = queryIdcarrier();
                AppLog.log("appeid" + idcarrier, AppLog.DEBUG);
                // No usable eID entry was found; -99012 is the same code verifyAndGetResult uses
                // for an empty or unparsable reply.
                if (TextUtils.isEmpty(idcarrier)) {
                    onFailed(-99012);
                    return;
                }
                CryptoClient cryptoClient = CryptoClient.getInstance();
                // A non-zero init result is passed on unchanged as the failure code.
                int initResult = cryptoClient.init();
                if (initResult != 0) {
                    onFailed(initResult);
                    return;
                }
                AppLog.log("" + initResult, AppLog.INFO);
                // The timestamp is taken before the request id is fetched and is handed through to
                // prepareEidAuth.
                long currentTimeMillis = System.currentTimeMillis();
                // The request id is stored in AppConfig so the result object and the verify call
                // use the same value.
                AppConfig.reqId = AppInfo.getReqId();
                if (TextUtils.isEmpty(AppConfig.reqId)) {
                    onFailed(-13002);
                    return;
                }
                VeltefenResult veltefenResult = new VeltefenResult(AppConfig.reqId);
                // Padding is asked for 32 minus the key length, so a 20-character key gets
                // padding(12), extending the key toward 32 characters.
                int verifyResult = verifyAndGetResult(AppConfig.appId, idcarrier, AppConfig.reqId, AppConfig.appKey + ByteUtils.padding(32 - AppConfig.appKey.length()), currentTimeMillis);
                AppLog.log("  while 2 flag  " + verifyResult, AppLog.DEBUG);
                // Only a positive value counts as success: 999 or a positive parsed code. Zero and
                // every negative error code go to onFailed.
                if (verifyResult > 0) {
                    AppLog.log("getAppeidCode success" + verifyResult, AppLog.INFO);
                    onSuccess(veltefenResult);
                    return;
                }
                AppLog.log("getAppeidCode failed" + verifyResult, AppLog.INFO);
                onFailed(verifyResult);
            }
        }).start();
    }

    /**
     * Synchronized so two tag events cannot reset the shared AppConfig read state at the same
     * time. Result, flags and retry count are cleared before any reading starts.
     */
    public synchronized void readNfcTag(Tag tag) {
        AppLog.log("", AppLog.INFO);
        AppConfig.readResult = null;
        AppConfig.reading = true;
        AppConfig.finished = false;
        AppConfig.retryCount = 0;
        AppConfig.readMode = 2;
        try {
            // The reader is opened and the read handler started only when no reader is open yet. A
            // tag arriving while one is open only resets the flags.
            if (NfcReaderManager.reader == null) {
                NfcReaderManager.getInstance().open(ReaderType.NFC_ISO_DEP, tag);
                AppConfig.readStartTime = System.currentTimeMillis();
                AppLog.log("NfcReadECCard--mlen:" + AppConfig.mlen + "" + AppConfig.sessionTag, AppLog.DEBUG);
                CardReadHandler.getInstance().start();
            }
        } catch (Exception e) {
            // Any exception from opening the reader or starting the handler is reported as -93003.
            onFailed(-93003);
            AppLog.logException(e);
        }
    }

    /**
     * SneakyThrows lets the checked encoding exception from new String propagate without a throws
     * clause.
     */
    @SneakyThrows
    public final int exchangeApdu(String commands) {
        // The string must yield at least two parts, the in-command first and the out-command
        // second. Each part is Base64 of hex text, and fewer parts throw an index exception.
        String[] parts = commands.split("");
        String inCommand = parts[0];
        String outCommand = parts[1];
        AppLog.log(" incmd " + inCommand, AppLog.DEBUG);
        AppLog.log("" + outCommand, AppLog.DEBUG);
        // Decoded in two stages: Base64 gives UTF-8 hex text, and hexToBytes then gives the raw
        // APDU bytes.
        byte[] outDecoded = Base64.decode(outCommand, Base64.NO_WRAP);
        AppLog.log("out cmd    = " + ByteUtils.bytesToHex(outDecoded), AppLog.DEBUG);
        String outHex = new String(outDecoded, "UTF-8");
        AppLog.log("out cam hex : " + outHex, AppLog.DEBUG);
        byte[] outResponse = EIDReadCardJNI.getInstance().apduFun(ByteUtils.hexToBytes(outHex), true);
        AppLog.log("out cmd  " + ByteUtils.bytesToHex(outResponse), AppLog.DEBUG);
        // -112 is the signed byte 0x90. Testing both length-2 and length-3 accepts the success
        // status at the end of the reply or one byte earlier, and only then is the in-command
        // sent.
        if (outResponse[outResponse.length - 2] == -112 || outResponse[outResponse.length - 3] == -112) {
            byte[] inDecoded = Base64.decode(inCommand, Base64.NO_WRAP);
            AppLog.log("in cmd    = " + ByteUtils.bytesToHex(inDecoded), AppLog.DEBUG);
            String inHex = new String(inDecoded, "UTF-8");
            AppLog.log("change Hex : " + outHex, AppLog.DEBUG);
            byte[] inResponse = EIDReadCardJNI.getInstance().apduFun(ByteUtils.hexToBytes(inHex), true);
            AppLog.log("in cmd  response   " + ByteUtils.bytesToHex(inResponse), AppLog.DEBUG);
            String inResponseHex = ByteUtils.bytesToHex(inResponse);
            // The marker tests are tried in order, and the first match decides what is stripped.
            // The remaining hex is re-encoded as Base64 and becomes the prefix for
            // readEncryptedFile.
            if (inResponseHex.contains("")) {
                return readEncryptedFile(Base64.encodeToString(ByteUtils.hexToBytes(inResponseHex.replace("", "")), Base64.NO_WRAP));
            } else if (inResponseHex.contains("")) {
                return readEncryptedFile(Base64.encodeToString(ByteUtils.hexToBytes(inResponseHex.replace("", "")), Base64.NO_WRAP));
            } else if (inResponseHex.contains("")) {
                return readEncryptedFile(Base64.encodeToString(ByteUtils.hexToBytes(inResponseHex.replace("", "")), Base64.NO_WRAP));
            } else {
                // The in-command reply matched no marker; -13012 is the generic card failure code
                // used throughout.
                return -13012;
            }
        }
        // The out-command was not answered with 0x90.
        return -33001;
    }

    /**
     * After prepareAuth succeeds, four APDUs are sent in order, and each must end in 0x90 before
     * the next. The first 8 bytes of the third reply and the first 16 bytes of the fourth are
     * joined and decrypted by CryptoClient. A long result is treated as a command pair for
     * exchangeApdu; a short one is parsed as a result code.
     */
    public int runAuthFlow(String appId, String reqId, String appKey, long timestamp) {
        String resultLabel = NPStringFog.decode("");
        String prepareFailedLabel = NPStringFog.decode("");
        String startLabel = NPStringFog.decode("");
        try {
            AppLog.log(startLabel, AppLog.INFO);
            // A non-zero prepare result aborts the flow before any APDU is sent.
            int prepareResult = AuthCommandSession.getInstance().prepareAuth(appId, reqId, appKey, timestamp);
            if (prepareResult != 0) {
                AppLog.log(prepareFailedLabel + prepareResult, AppLog.DEBUG);
                return prepareResult;
            }
            byte[] firstCommand = new byte[0];
            byte[] secondCommand = new byte[0];
            byte[] thirdCommand = new byte[0];
            byte[] randomCommand = new byte[0];
            byte[] apduResponse = EIDReadCardJNI.getInstance().apduFun(firstCommand, true);
            // Only this first reply is also required to be longer than 4 bytes. Later replies are
            // indexed directly, and a too-short one throws, ending in -13012.
            if (apduResponse.length > 4 && (apduResponse[apduResponse.length - 2] == -112 || apduResponse[apduResponse.length - 3] == -112)) {
                AppLog.log("   apdu   return       " + ByteUtils.bytesToHex(apduResponse) + "  out.length " + apduResponse.length + " out.length-1=" + apduResponse[apduResponse.length - 2] + " out.length=" + apduResponse[apduResponse.length - 2] + " out.length-3=" + apduResponse[apduResponse.length - 3], AppLog.DEBUG);
                apduResponse = EIDReadCardJNI.getInstance().apduFun(secondCommand, true);
                AppLog.log("      apdu1   return      " + ByteUtils.bytesToHex(apduResponse), AppLog.DEBUG);
                if (apduResponse[apduResponse.length - 2] == -112 || apduResponse[apduResponse.length - 3] == -112) {
                    apduResponse = EIDReadCardJNI.getInstance().apduFun(thirdCommand, true);
                    AppLog.log("      apdu2   return      " + ByteUtils.bytesToHex(apduResponse), AppLog.DEBUG);
                    if (apduResponse[apduResponse.length - 2] == -112 || apduResponse[apduResponse.length - 3] == -112) {
                        // The third reply must hold at least 8 bytes; fewer makes arraycopy throw,
                        // which is caught below as -13012.
                        byte[] headBytes = new byte[8];
                        System.arraycopy(apduResponse, 0, headBytes, 0, 8);
                        String encodedHead = Base64.encodeToString(headBytes, Base64.NO_WRAP);
                        AppLog.log("" + encodedHead, AppLog.DEBUG);
                        apduResponse = EIDReadCardJNI.getInstance().apduFun(randomCommand, true);
                        AppLog.log("      apdu3   return      " + ByteUtils.bytesToHex(apduResponse), AppLog.DEBUG);
                        if (apduResponse[apduResponse.length - 2] == -112 || apduResponse[apduResponse.length - 3] == -112) {
                            // The 16 bytes become 32 hex characters of random text.
                            byte[] randomBytes = new byte[16];
                            System.arraycopy(apduResponse, 0, randomBytes, 0, 16);
                            String random = ByteUtils.bytesToHex(randomBytes);
                            AppLog.log("    random    " + random, AppLog.DEBUG);
                            // Head and random are joined as text, then turned to hex and back to
                            // bytes, so decrypt receives the text's bytes.
                            byte[] requestBytes = ByteUtils.hexToBytes(ByteUtils.stringToHex(encodedHead + "" + random));
                            String result = CryptoClient.getInstance().decrypt(requestBytes);
                            AppLog.log("   result        " + result, AppLog.DEBUG);
                            String resultStr = ByteUtils.hexToString(result);
                            AppLog.log("   resultStr        " + resultStr, AppLog.DEBUG);
                            // More than 10 characters selects the APDU exchange path; shorter
                            // strings fall through and are read as a numeric code.
                            if (!TextUtils.isEmpty(resultStr) && resultStr.length() > 10) {
                                return exchangeApdu(resultStr);
                            }
                            AppLog.log(resultLabel + resultStr, AppLog.DEBUG);
                            if (resultStr.equals("") || resultStr.equals("")) {
                                resultStr = "" + resultStr;
                            }
                            AppLog.log(resultLabel + resultStr, AppLog.DEBUG);
                            // A non-numeric string throws NumberFormatException, which the catch
                            // below turns into -13012.
                            return Integer.parseInt(resultStr.replaceAll("", ""));
                        }
                        AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
                        return -13012;
                    }
                    AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
                    return -13012;
                }
                AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
                return -13012;
            }
            AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
            return -13012;
        } catch (Exception e) {
            AppLog.logException(e);
            return -13012;
        }
    }

    /**
     * Prepares the eID session, encrypts the idcarrier's hex with AppConfig.encryptKey in mode 1
     * and sends it with eidSendOUT. The reply is SM4-decrypted in mode 0 and mapped to 999, a
     * parsed code or an error code.
     */
    public int verifyAndGetResult(String appId, String idcarrier, String reqId, String appKey, long timestamp) {
        String failedLabel = NPStringFog.decode("");
        String resultLabel = NPStringFog.decode("");
        String startLabel = NPStringFog.decode("");
        try {
            AppLog.log(startLabel, AppLog.INFO);
            int prepareResult = AuthCommandSession.getInstance().prepareEidAuth(appId, reqId, appKey, timestamp);
            if (prepareResult != 0) {
                return prepareResult;
            }
            String response = EIDReadCardJNI.getInstance().eidSendOUT(ByteUtils.bytesToHex(EIDReadCardJNI.getInstance().encryptJNI(ByteUtils.stringToHex(idcarrier), 1, AppConfig.encryptKey)));
            // An empty reply gives -99012. Two fixed replies are checked before decryption and map
            // straight to -20002 and -22003.
            if (TextUtils.isEmpty(response)) {
                return -99012;
            }
            if (response.equals("")) {
                return -20002;
            }
            if (response.equals("")) {
                return -22003;
            }
            // The decrypted bytes are turned to hex and then read back as text.
            String resultStr = ByteUtils.hexToString(ByteUtils.bytesToHex(EIDReadCardJNI.getInstance().SM4DecryptJNI(response, 0)));
            AppLog.log("  resultStr   " + resultStr, AppLog.INFO);
            if (!TextUtils.isEmpty(resultStr) && resultStr.equals("")) {
                return 999;
            }
            if (resultStr.equals("") || resultStr.equals("")) {
                resultStr = "" + resultStr;
            }
            AppLog.log(resultLabel + resultStr, AppLog.INFO);
            // If nothing remains after stripping, -99012 is returned instead of letting parseInt
            // throw.
            if (TextUtils.isEmpty(resultStr) || TextUtils.isEmpty(resultStr.replaceAll("", ""))) {
                AppLog.log(failedLabel + resultStr, AppLog.INFO);
                return -99012;
            }
            return Integer.parseInt(resultStr.replaceAll("", ""));
        } catch (Exception e) {
            // Exceptions give -99012, which fetchAppeidCodeAsync treats as failure because it is
            // not positive.
            AppLog.logException(e);
            return -99012;
        }
    }

    /**
     * Selects the file, then reads its length. The first two bytes of the length reply are
     * big-endian, so bytes 01 2C give hex "012C", which is 300. Any exception, including those
     * thrown inside readChunkedData, ends in -13012.
     */
    public final int readEncryptedFile(String prefix) {
        String lengthLabel = NPStringFog.decode("");
        String lengthResponseLabel = NPStringFog.decode("");
        String selectResponseLabel = NPStringFog.decode("");
        try {
            byte[] selectCommand = {};
            byte[] selectResponse = EIDReadCardJNI.getInstance().apduFun(selectCommand, true);
            AppLog.log(selectResponseLabel + ByteUtils.bytesToHex(selectResponse), AppLog.DEBUG);
            if (selectResponse[selectResponse.length - 2] == -112 || selectResponse[selectResponse.length - 3] == -112) {
                byte[] lengthResponse = EIDReadCardJNI.getInstance().apduFun(new byte[]{}, true);
                AppLog.log(lengthResponseLabel + ByteUtils.bytesToHex(lengthResponse), AppLog.DEBUG);
                if (lengthResponse[lengthResponse.length - 2] == -112 || lengthResponse[lengthResponse.length - 3] == -112) {
                    byte[] lengthBytes = new byte[2];
                    System.arraycopy(lengthResponse, 0, lengthBytes, 0, 2);
                    int fileLength = Integer.parseInt(ByteUtils.bytesToHex(lengthBytes), 16);
                    AppLog.log(lengthLabel + fileLength, AppLog.DEBUG);
                    return readChunkedData(fileLength, prefix);
                }
                return -13012;
            }
            return -13012;
        } catch (Exception e) {
            AppLog.logException(e);
            return -13012;
        }
    }

    /**
     * The first status entry whose app request code succeeds and that carries TeIDInfo supplies
     * the idcarrier. An empty string is returned when the list call fails or no entry qualifies.
     */
    public final String queryIdcarrier() {
        TeIDAuthEngine engine = TeIDAuthEngine.eID_GetInstance(AppConfig.context);
        ReqParams reqParams = new ReqParams();
        TeIDStatusList teIDStatusList = new TeIDStatusList();
        long statusListResult = engine.eID_GeteIDStatusList(reqParams, teIDStatusList);
        // Counts entries only for the log lines.
        int i = 1;
        if (TeIDResultCode.RC_00.getIndex() != statusListResult) {
            AppLog.log(NPStringFog.decode("") + engine.eID_GetLastError(), AppLog.DEBUG);
            return "";
        }
        AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
        for (TeIDStatus teIDStatus : teIDStatusList.statusList) {
            AppLog.log(NPStringFog.decode("") + i + "", AppLog.DEBUG);
            String issuer = teIDStatus.getIssuer();
            AppLog.log(NPStringFog.decode("") + issuer + "\n\n", AppLog.DEBUG);
            TeIDType eIDType = teIDStatus.geteIDType();
            if (eIDType != null) {
                AppLog.log(NPStringFog.decode("") + eIDType.toString() + "\n\n", AppLog.DEBUG);
            } else {
                AppLog.log(NPStringFog.decode("") + String.valueOf(eIDType) + "\n\n", AppLog.DEBUG);
            }
            TeIDAbilitiesTag abilitiesTag = teIDStatus.geteIDAbilitiesTag();
            if (abilitiesTag != null) {
                AppLog.log(NPStringFog.decode("") + abilitiesTag.getMeaning() + "" + abilitiesTag.toString() + "" + Long.toHexString(abilitiesTag.getIndex()) + "" + String.valueOf(eIDType) + "\n\n", AppLog.DEBUG);
            } else {
                AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
            }
            // The StringResult is discarded; only the return code decides whether this entry's
            // info is used.
            long appReqCodeResult = engine.eID_GeteIDAppReqCode(teIDStatus, new StringResult());
            if (TeIDResultCode.RC_00.getIndex() == appReqCodeResult) {
                TeIDInfo eIDInfo = teIDStatus.geteIDInfo();
                if (eIDInfo != null) {
                    AppLog.log(NPStringFog.decode("") + eIDInfo.toJSONString() + "\n\n", AppLog.DEBUG);
                    return eIDInfo.getIdcarrier();
                }
                AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
            } else {
                AppLog.log(NPStringFog.decode("") + engine.eID_GetLastError() + "\n\n", AppLog.DEBUG);
            }
            i++;
        }
        return "";
    }

    /**
     * Example with length 300. Block 0 reads 128 bytes at file offset 2 and block 1 reads 128
     * bytes at 130. At block 2, offset 258 leaves 42 bytes, so the final read asks for 44 bytes at
     * 0x102 and fills data[256..300). Then block 3 exceeds lastBlock 2 and the loop stops.
     */
    public final int readChunkedData(int length, String prefix) {
        byte[] data = new byte[length];
        // Index of the last 128-byte block, which is 2 for length 300.
        int lastBlock = length / 128;
        int block = 0;
        // Reads the file in blocks of 128 bytes, starting at offset 2.
        while (2 < length) {
            int destOffset = block * 128;
            int fileOffset = 2 + destOffset;
            int remaining = length - fileOffset;
            String responseLabel = NPStringFog.decode("");
            if (remaining < 128) {
                // Adding 2 makes the final read cover the two bytes skipped at the front, so the
                // copied data ends exactly at length, as in the 300-byte example.
                remaining += 2;
                AppLog.log("last  " + remaining, AppLog.DEBUG);
                // The offset and length are spliced into the command as hex text. A one-digit
                // length gets extra text so the field keeps its width.
                String offsetHex = Integer.toHexString(fileOffset);
                String remainingHex = Integer.toHexString(remaining);
                AppLog.log("" + offsetHex, AppLog.DEBUG);
                String command;
                if (remainingHex.length() == 1) {
                    command = "" + offsetHex + "" + Integer.toHexString(remaining);
                } else {
                    command = "" + offsetHex + Integer.toHexString(remaining);
                }
                AppLog.log("" + command, AppLog.DEBUG);
                byte[] response = EIDReadCardJNI.getInstance().apduFun(ByteUtils.hexToBytes(command), true);
                AppLog.log(responseLabel + ByteUtils.bytesToHex(response), AppLog.DEBUG);
                // Reply bytes minus the status tail are copied. A reply longer than the room left
                // in data makes arraycopy throw, and readEncryptedFile reports that as -13012.
                if (ByteUtils.bytesToHex(response).contains("")) {
                    System.arraycopy(response, 0, data, destOffset, response.length - 3);
                } else if (ByteUtils.bytesToHex(response).contains("")) {
                    System.arraycopy(response, 0, data, destOffset, response.length - 2);
                } else {
                    return -13012;
                }
            } else {
                String offsetHex = Integer.toHexString(fileOffset);
                String command;
                // The hex width of the offset picks the surrounding text so the command keeps a
                // fixed layout; offset 130 is "82" and 258 is "102".
                if (offsetHex.length() == 1) {
                    command = "" + offsetHex + "";
                } else if (offsetHex.length() == 3) {
                    command = "" + offsetHex + "";
                } else {
                    command = "" + offsetHex + "";
                }
                AppLog.log("" + command, AppLog.DEBUG);
                byte[] response = EIDReadCardJNI.getInstance().apduFun(ByteUtils.hexToBytes(command), true);
                AppLog.log("" + command + responseLabel + ByteUtils.bytesToHex(response), AppLog.DEBUG);
                if (ByteUtils.bytesToHex(response).contains("")) {
                    System.arraycopy(response, 0, data, destOffset, response.length - 3);
                } else if (ByteUtils.bytesToHex(response).contains("")) {
                    System.arraycopy(response, 0, data, destOffset, response.length - 2);
                } else {
                    return -13012;
                }
            }
            block++;
            AppLog.log("num " + block + "  data " + ByteUtils.bytesToHex(data), AppLog.DEBUG);
            // Stops after the last block or once the copied bytes reach length.
            if (lastBlock < block || destOffset + remaining >= length) {
                break;
            }
        }
        // The payload is split in half by character count. The first half goes out with
        // eidSendOUT, and a reply beginning "000000" means it was accepted.
        String payload = prefix + "" + Base64.encodeToString(data, Base64.NO_WRAP);
        AppLog.log("     getData   s " + payload, AppLog.DEBUG);
        String firstHalf = payload.substring(0, payload.length() / 2);
        String secondHalf = payload.substring(payload.length() / 2);
        AppLog.log("     arrStr    " + firstHalf, AppLog.DEBUG);
        AppLog.log("     arrStr2    " + secondHalf, AppLog.DEBUG);
        String resultStrData = ByteUtils.hexToString(EIDReadCardJNI.getInstance().eidSendOUT(ByteUtils.bytesToHex(ByteUtils.stringToHex(firstHalf))));
        AppLog.log("  resultStrData   " + resultStrData, AppLog.DEBUG);
        if (!TextUtils.isEmpty(resultStrData) && resultStrData.startsWith("000000")) {
            // With returnCardData the second half is parsed into cardData and 999 returned;
            // otherwise it is decrypted into a status string.
            if (AppConfig.returnCardData) {
                this.cardData = CryptoClient.getInstance().parseCardInfo(ByteUtils.hexToBytes(ByteUtils.stringToHex(secondHalf)));
                AppLog.log(" eidSendOUT  st data  " + this.cardData.toString(), AppLog.DEBUG);
                return 999;
            }
            String decrypted = CryptoClient.getInstance().decrypt(ByteUtils.hexToBytes(ByteUtils.stringToHex(secondHalf)));
            AppLog.log("     getData   retu1 " + decrypted, AppLog.DEBUG);
            AppLog.log(NPStringFog.decode(""), AppLog.INFO);
            String resultStr = ByteUtils.hexToString(decrypted);
            AppLog.log("  resultStr1==   " + resultStr, AppLog.DEBUG);
            if (!TextUtils.isEmpty(resultStr) && resultStr.equals("")) {
                return 999;
            }
            if (!resultStr.equals("")) {
                resultStr.equals("");
            }
            AppLog.log(NPStringFog.decode("") + resultStr, AppLog.INFO);
            // A non-numeric status throws here, and readEncryptedFile reports that as -13012.
            return Integer.parseInt(resultStr.replaceAll("", ""));
        }
        // On a rejected first half, the reply itself is parsed as the result code.
        if (resultStrData.equals("") || resultStrData.equals("")) {
            resultStrData = "" + resultStrData;
        }
        AppLog.log(NPStringFog.decode("") + resultStrData, AppLog.DEBUG);
        return Integer.parseInt(resultStrData.replaceAll("", ""));
    }
}
