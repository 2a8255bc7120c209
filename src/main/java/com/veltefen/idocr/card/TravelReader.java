/*
 * Reads a travel document chip over NFC or a remote APDU service and sends its data groups to a
 * server. startRead resets the shared AppConfig flags and starts an NfcReadTask thread, which
 * calls performBac directly or after requestFirst. performBac opens a PassportService and runs
 * BAC. readAndSendSod then reads the SOD, reads each data group it lists into static strings and a
 * JSON body, and passes the body to sendTravelData. With AppConfig.businessEnabled off,
 * sendChunked encrypts and sends the body in 2000-character pieces. With it on,
 * requestBusinessData uploads it with the first request's token and decodes the identity result.
 */
package com.veltefen.idocr.card;

import android.nfc.Tag;
import android.text.TextUtils;
import android.util.Base64;

import com.veltefen.idocr.sdk.bean.BusinessDataBean;
import com.veltefen.idocr.sdk.bean.BusinessDataRequest;
import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.bean.TravelFirstRequest;
import com.veltefen.idocr.sdk.bean.TravelIdentityBean;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;
import com.veltefen.idocr.sdk.listener.OnHttpTravelListener;
import com.veltefen.idocr.sdk.listener.OnTravelFirstListener;
import com.veltefen.jni.EIDReadCardJNI;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import obfuse.NPStringFog;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.SODFile;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelReader extends BaseCardReader {

    /**
     * The lazily created singleton returned by getInstance.
     */
    public static TravelReader Instance = null;

    /**
     * Set by performBac and used by every later chip read in the same run, so BAC must succeed
     * before any data group is read.
     */
    public static PassportService passportService;

    /**
     * Text of each data group from the latest read, written by readDataGroup. startRead does not
     * clear these fields, so a group the new SOD does not list keeps its old value. Only dg1Str
     * and dg2Str are checked to decide whether the read stops.
     */
    public static String dg1Str = "";
    public static String dg2Str = "";
    public static String dg3Str = "";
    public static String dg4Str = "";
    public static String dg5Str = "";
    public static String dg6Str = "";
    public static String dg7Str = "";
    public static String dg8Str = "";
    public static String dg9Str = "";
    public static String dg10Str = "";
    public static String dg11Str = "";
    public static String dg12Str = "";
    public static String dg13Str = "";
    public static String dg14Str = "";
    public static String dg15Str = "";
    public static String dg16Str = "";
    /**
     * Text of the SOD, read again by sendTravelData and put into the request body.
     */
    public static String sodStr = "";
    /**
     * Copied from startRead's isReadDG2. When false, DG2 is skipped and the active-authentication
     * check runs right after DG1.
     */
    public static boolean includeDg2;
    /**
     * Picks the card channel in performBac: the NFC terminal when true, an ApduCardService on
     * AppConfig.readerHost when false. startRead sets it to true.
     */
    public static boolean useNfc = true;

    /**
     * Hash of document number, birth date and expiry date, set by NfcReadTask. It is sent with
     * queryFirst and with every openSession call.
     */
    public static String travelKey;

    /**
     * Id built by requestFirst. requestBusinessData reuses it in reqID so that both server calls
     * carry the same id.
     */
    public String travelId;

    /**
     * Result of the first request, set by the first-request listeners. requestBusinessData fails
     * with -93001 while it is null.
     */
    public TravelFirstRequest firstRequest;

    public String encryptedPayload;

    /**
     * Checks Instance twice, the second time inside the class lock, so two threads racing on the
     * first call still create only one reader.
     */
    public static TravelReader getInstance() {
        if (null == Instance) {
            synchronized (TravelReader.class) {
                if (null == Instance) {
                    Instance = new TravelReader();
                }
            }
        }
        return Instance;
    }

    /**
     * Resets AppConfig's cancel flag, last tag and start time, records the DG2 choice, and returns
     * right after starting the NFC thread. Results arrive later through onStart, onSuccess or
     * onFailed.
     */
    public void startRead(Tag tag, String documentNumber, String dateOfBirth, String dateOfExpiry, boolean isReadDG2) {
        AppConfig.lastTag = null;
        AppConfig.readingStarted = true;
        AppConfig.cancelled = false;
        AppConfig.startTime = System.currentTimeMillis();
        useNfc = true;
        includeDg2 = isReadDG2;
        startNfcThread(tag, documentNumber, dateOfBirth, dateOfExpiry);
    }

    /**
     * Starts a ReadCardTask on a new thread. Unlike startRead, it leaves the AppConfig flags and
     * useNfc as they are.
     */
    public void startReadCard(VelteFenReadCardCallBack readCardCallBack, String documentNumber, String dateOfBirth, String dateOfExpiry, boolean isReadDG2) {
        AppLog.log(NPStringFog.decode("") + readCardCallBack, AppLog.ERROR);
        new Thread(
                new ReadCardTask(this, readCardCallBack, documentNumber, dateOfBirth, dateOfExpiry, isReadDG2)
        ).start();
    }

    public TravelFirstRequest setFirstRequest(TravelFirstRequest tfr) {
        firstRequest = tfr;
        return tfr;
    }

    /**
     * Checks inputs that are blank after trimming first, then checks format on the untrimmed
     * strings. For example, "  " as the birth date gives -13008, and "90115" (five digits) gives
     * -13009. A null argument throws from trim before any failure is reported. A false result has
     * already called onFailed.
     */
    public final boolean validateInput(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        if (TextUtils.isEmpty(documentNumber.trim()) || TextUtils.isEmpty(dateOfBirth.trim()) || TextUtils.isEmpty(dateOfExpiry.trim())) {
            onFailed(-13008);
            return false;
        }

        // The dates must be exactly six digits. The document number may be up to 20 characters and
        // must pass InputValidator.isValidDocumentNumber.
        if (dateOfBirth.length() != 6 ||
                dateOfExpiry.length() != 6 ||
                documentNumber.length() > 20 ||
                !InputValidator.isDigits(dateOfBirth) ||
                !InputValidator.isDigits(dateOfExpiry) ||
                !InputValidator.isValidDocumentNumber(documentNumber)
        ) {
            onFailed(-13009);
            return false;
        }

        return true;
    }

    /**
     * errorCode starts at -93001, so any failure other than a CardServiceException is reported as
     * that code. On success, readAndSendSod takes over reporting and this method returns without
     * reaching the failure block.
     */
    public final void performBac(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        int errorCode = -93001;
        try {
            CardService service;

            AppLog.log(useNfc ? "travel_nfc模式" : "", AppLog.ERROR);
            if (useNfc) {
                service = CardService.getInstance(NfcReaderManager.cardTerminal);
            } else {
                service = new ApduCardService(AppConfig.readerHost);
            }
            AppLog.log("", AppLog.ERROR);
            AppLog.log("dirth", AppLog.ERROR);
            AppLog.log("date", AppLog.ERROR);

            // The service is kept in the static field because readAndSendSod, readDataGroup and
            // sendTravelData all read the chip through it.
            passportService = new PassportService(service, 0x100, 239, true, false);
            passportService.open();

            // The applet must be selected before BAC. doBAC then derives the session keys from the
            // three MRZ values, so wrong values fail here with a CardServiceException.
            passportService.sendSelectApplet(false);

            BACKey mrzKey = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);

            passportService.doBAC(mrzKey);

            readAndSendSod();
            return;
        } catch (CardServiceException e) {
            errorCode = mapApduException(e);
        } catch (Exception e) {
        }
        // In business mode the failure goes through reportFailure, which also reports it to
        // CryptoClient. Otherwise only onFailed is called.
        if (errorCode != 0) {
            if (AppConfig.businessEnabled) {
                reportFailure(errorCode);
            } else {
                onFailed(errorCode);
            }
        }
    }

    /**
     * Maps the status word from a chip error to an SDK code. The word is split into two bytes and
     * written as hex. For example, 0x6986 becomes "6986" and gives -93005. 0x6300 gives -53001. A
     * word starting with byte 0x02 gives -93006. SW_NONE gives -93001, and any other word gives
     * -1.
     */
    public final int mapApduException(CardServiceException e) {
        int sw = e.getSW();
        byte[] apduBytes = sw == CardServiceException.SW_NONE ? null : new byte[]{(byte) (sw >> 8), (byte) sw};
        int type = sw == 0x6300 ? 2 : 0; // 63 00: the chip refused BAC's keys

        if (apduBytes == null || apduBytes.length == 0) {
            return -93001;
        }

        String responseCode = HexUtils.toHexString(apduBytes);

        if (type == 0) {
            if (responseCode.startsWith("02")) {
                return -93006;
            } else if (responseCode.startsWith("6986")) {
                return -93005;
            }
        } else {
            if (type == 1) {
                return -93005;
            }
            if (type == 2) {
                return -53001;
            }
        }
        return -1;
    }

    /**
     * Reads the SOD, then every data group whose hash it holds, adds an active-authentication
     * result when DG15 is listed, and sends the collected JSON. The generic failure code starts at
     * -93001. Chip errors are mapped by mapApduException, and other exceptions, including JSON
     * errors, keep -93001.
     */
    public final void readAndSendSod() {
        int errorCode = -93001;
        InputStream inputStream = null;
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject dgStatusObject = new JSONObject();

            inputStream = passportService.getInputStream(PassportService.EF_SOD);
            SODFile sodFile = new SODFile(inputStream);
            AppLog.log(sodFile.toString() + "", AppLog.INFO);

            // 此SOD中已散列的各DG编号及其哈希值
            Map<Integer, byte[]> dataGroupHashes = sodFile.getDataGroupHashes();
            Set<Integer> keys = dataGroupHashes.keySet();

            if (keys != null) {
                List<Integer> valueList = new ArrayList<Integer>();
                valueList.addAll(keys);

                // Sorts the group numbers, then moves 11 to the front and after that 15, so 15
                // comes first. For example, {1, 2, 11, 14, 15} becomes [1, 2, 11, 14, 15], then
                // [11, 1, 2, 14, 15], and finally [15, 11, 1, 2, 14].
                Collections.sort(valueList);

                AppLog.log(valueList.toString() + "", AppLog.INFO);

                if (valueList.contains(11)) {
                    for (int i = 0; i < valueList.size(); i++) {
                        if (valueList.get(i) == 11) {
                            valueList.remove(i);
                            break;
                        }
                    }
                    valueList.add(0, 11);
                }

                if (valueList.contains(15)) {
                    for (int i = 0; i < valueList.size(); i++) {
                        if (valueList.get(i) == 15) {
                            valueList.remove(i);
                            break;
                        }
                    }
                    valueList.add(0, 15);
                }

                AppLog.log(valueList.toString() + "", AppLog.INFO);

                for (Integer key : valueList) {
                    AppLog.log("  SODFile key  " + key + "  value " + ByteUtils.toHexString(dataGroupHashes.get(key)), AppLog.INFO);

                    // DG2 is read only when the caller asked for it.
                    if (key.equals(2) && !includeDg2) {
                        continue;
                    }

                    readDataGroup(key, jsonObject, dgStatusObject);
                    // An empty DG1, or an empty DG2 that was requested, ends the read. The return
                    // skips the failure block at the end of this method, so the failure is
                    // reported only once.
                    if ((key == 1 && TextUtils.isEmpty(dg1Str)) || (key == 2 && TextUtils.isEmpty(dg2Str))) {
                        return; // readDataGroup has reported the failure
                    }

                    // When the SOD lists DG15, an 8-byte challenge is signed by the chip once,
                    // after DG1 if DG2 is excluded or after DG2 if it is included. The hex
                    // challenge and signature go into the body under "check_sign".
                    if (valueList.contains(15)) {
                        if ((key == 1 && !includeDg2) || key == 2) {
                            byte[] challenge = randomChallenge();
                            byte[] addStr = chipAuthenticate(passportService, challenge, null);
                            AppLog.log("  addStr  15 sign   " + addStr, AppLog.INFO);
                            String challenges = ByteUtils.toHexString(challenge);
                            String addStrs = ByteUtils.toHexString(addStr);
                            JSONObject challJson = new JSONObject();
                            challJson.put("challenge", challenges);
                            challJson.put("signature", addStrs);
                            jsonObject.put("check_sign", challJson);
                        }
                    }
                }
            }

            AppLog.log(" sod json  all  " + jsonObject.toString(), AppLog.INFO);

            // The per-group status map is published only after every listed group has been read.
            AppConfig.dgStatus = dgStatusObject;

            sendTravelData(jsonObject);
            return;
        } catch (CardServiceException e) {
            errorCode = mapApduException(e);
        } catch (Exception e) {
        } finally {
            // The SOD stream is closed on success and on failure. An error while closing is
            // ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        if (errorCode != 0) {
            if (AppConfig.businessEnabled) {
                reportFailure(errorCode);
            } else {
                onFailed(errorCode);
            }
        }
    }


    /**
     * Reads one data group into its static field, puts it in the body under "dgN_str", and records
     * "1" or "0" in the status object depending on whether the text is empty. Only an empty DG1 or
     * DG2 counts as a failure and is reported here. Other empty groups are marked "0" and the read
     * goes on. Numbers outside 1 to 16 are ignored.
     */
    public final void readDataGroup(int dg, JSONObject jsonObject, JSONObject statusObject) throws JSONException {
        switch (dg) {
            case 1:
                dg1Str = readFileAsString(passportService, PassportService.EF_DG1);
                jsonObject.put("dg1_str", dg1Str);
                if (!TextUtils.isEmpty(dg1Str)) {
                    statusObject.put("dg1_str", "1");
                } else {
                    statusObject.put("dg1_str", "0");
                }
                if (TextUtils.isEmpty(dg1Str)) {
                    if (AppConfig.businessEnabled) {
                        reportFailure(-93001);
                    } else {
                        onFailed(-93001);
                    }
                }
                break;
            case 2:
                if (includeDg2) {
                    dg2Str = readFileAsString(passportService, PassportService.EF_DG2);
                    jsonObject.put("dg2_str", dg2Str);
                    if (!TextUtils.isEmpty(dg2Str)) {
                        statusObject.put("dg2_str", "1");
                    } else {
                        statusObject.put("dg2_str", "0");
                    }
                    if (TextUtils.isEmpty(dg2Str)) {
                        if (AppConfig.businessEnabled) {
                            reportFailure(-93001);
                        } else {
                            onFailed(-93001);
                        }
                    }
                }
                break;
            case 3:
                dg3Str = readFileAsString(passportService, PassportService.EF_DG3);
                jsonObject.put("dg3_str", dg3Str);
                if (!TextUtils.isEmpty(dg3Str)) {
                    statusObject.put("dg3_str", "1");
                } else {
                    statusObject.put("dg3_str", "0");
                }
                break;
            case 4:
                dg4Str = readFileAsString(passportService, PassportService.EF_DG4);
                jsonObject.put("dg4_str", dg4Str);
                if (!TextUtils.isEmpty(dg4Str)) {
                    statusObject.put("dg4_str", "1");
                } else {
                    statusObject.put("dg4_str", "0");
                }
                break;
            case 5:
                dg5Str = readFileAsString(passportService, PassportService.EF_DG5);
                jsonObject.put("dg5_str", dg5Str);
                if (!TextUtils.isEmpty(dg5Str)) {
                    statusObject.put("dg5_str", "1");
                } else {
                    statusObject.put("dg5_str", "0");
                }
                break;
            case 6:
                dg6Str = readFileAsString(passportService, PassportService.EF_DG6);
                jsonObject.put("dg6_str", dg6Str);
                if (!TextUtils.isEmpty(dg6Str)) {
                    statusObject.put("dg6_str", "1");
                } else {
                    statusObject.put("dg6_str", "0");
                }
                break;
            case 7:
                dg7Str = readFileAsString(passportService, PassportService.EF_DG7);
                jsonObject.put("dg7_str", dg7Str);
                if (!TextUtils.isEmpty(dg7Str)) {
                    statusObject.put("dg7_str", "1");
                } else {
                    statusObject.put("dg7_str", "0");
                }
                break;
            case 8:
                dg8Str = readFileAsString(passportService, PassportService.EF_DG8);
                jsonObject.put("dg8_str", dg8Str);
                if (!TextUtils.isEmpty(dg8Str)) {
                    statusObject.put("dg8_str", "1");
                } else {
                    statusObject.put("dg8_str", "0");
                }
                break;
            case 9:
                dg9Str = readFileAsString(passportService, PassportService.EF_DG9);
                jsonObject.put("dg9_str", dg9Str);
                if (!TextUtils.isEmpty(dg9Str)) {
                    statusObject.put("dg9_str", "1");
                } else {
                    statusObject.put("dg9_str", "0");
                }
                break;
            case 10:
                dg10Str = readFileAsString(passportService, PassportService.EF_DG10);
                jsonObject.put("dg10_str", dg10Str);
                if (!TextUtils.isEmpty(dg10Str)) {
                    statusObject.put("dg10_str", "1");
                } else {
                    statusObject.put("dg10_str", "0");
                }
                break;
            case 11:
                dg11Str = readFileAsString(passportService, PassportService.EF_DG11);
                jsonObject.put("dg11_str", dg11Str);
                if (!TextUtils.isEmpty(dg11Str)) {
                    statusObject.put("dg11_str", "1");
                } else {
                    statusObject.put("dg11_str", "0");
                }
                break;
            case 12:
                dg12Str = readFileAsString(passportService, PassportService.EF_DG12);
                jsonObject.put("dg12_str", dg12Str);
                if (!TextUtils.isEmpty(dg12Str)) {
                    statusObject.put("dg12_str", "1");
                } else {
                    statusObject.put("dg12_str", "0");
                }
                break;
            case 13:
                dg13Str = readFileAsString(passportService, PassportService.EF_DG13);
                jsonObject.put("dg13_str", dg13Str);
                if (!TextUtils.isEmpty(dg13Str)) {
                    statusObject.put("dg13_str", "1");
                } else {
                    statusObject.put("dg13_str", "0");
                }
                break;
            case 14:
                dg14Str = readFileAsString(passportService, PassportService.EF_DG14);
                jsonObject.put("dg14_str", dg14Str);
                if (!TextUtils.isEmpty(dg14Str)) {
                    statusObject.put("dg14_str", "1");
                } else {
                    statusObject.put("dg14_str", "0");
                }
                break;
            case 15:
                dg15Str = readFileAsString(passportService, PassportService.EF_DG15);
                jsonObject.put("dg15_str", dg15Str);
                if (!TextUtils.isEmpty(dg15Str)) {
                    statusObject.put("dg15_str", "1");
                } else {
                    statusObject.put("dg15_str", "0");
                }
                break;
            case 16:
                dg16Str = readFileAsString(passportService, PassportService.EF_DG16);
                jsonObject.put("dg16_str", dg16Str);
                if (!TextUtils.isEmpty(dg16Str)) {
                    statusObject.put("dg16_str", "1");
                } else {
                    statusObject.put("dg16_str", "0");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds the SOD text, the merchant id and the current time, then sets reqID to merchantId +
     * requestId + a 32-character suffix. The suffix is requestPrefix padded with random
     * characters, e.g. a 4-character prefix gets 28. The body is then sent by one of two paths
     * chosen by AppConfig.businessEnabled.
     */
    public final void sendTravelData(JSONObject body) throws JSONException {
        sodStr = readFileAsString(passportService, PassportService.EF_SOD);

        body.put("", sodStr);
        body.put("", AppConfig.merchantId);

        body.put("", System.currentTimeMillis());

        String uuidStr = AppConfig.requestPrefix + ByteUtils.randomString(32 - AppConfig.requestPrefix.length());
        String reqid = AppConfig.merchantId + AppConfig.requestId + uuidStr;
        body.put("reqID", reqid);

        AppLog.log(NPStringFog.decode("") + body.toString(), AppLog.INFO);

        long currentTime = System.currentTimeMillis();
        // In this path sendChunked returns 999 on success, and any positive result counts as
        // success with AppConfig.lastReqId as the result id. Zero or negative codes go to
        // finishWithCode.
        if (!AppConfig.businessEnabled) {
            final int result = sendChunked(body.toString(), body);
            AppLog.log("旅行证件读取 网络传输总耗时: " + (System.currentTimeMillis() - currentTime) + "", AppLog.INFO);
            AppLog.log(result + "   treqID  " + AppConfig.lastReqId,AppLog.INFO);
            AppLog.log("result:" + CryptoClient.getInstance().formatResultCode(result, "1"), AppLog.INFO);
            if (result > 0) {
                AppLog.log(NPStringFog.decode(""),AppLog.ERROR);

                VeltefenResult veltefenResult = new VeltefenResult(AppConfig.lastReqId);

                onSuccess(veltefenResult);
            } else {
                AppLog.log(NPStringFog.decode("") + result,AppLog.ERROR);
                finishWithCode(result);
            }
        } else {
            // On success, 999 is reported to CryptoClient and onTravelSuccess receives the id,
            // with the identity data when the server returned it. On failure, the error text is
            // parsed into an integer for reportFailure, and text that does not parse becomes
            // -93001.
            requestBusinessData(body, new OnHttpTravelListener() {
                @Override
                public void onReadTravelSuccess(TravelIdentityBean travelIdentityBean) {
                    AppLog.log("旅行证件读取 网络传输总耗时: " + (System.currentTimeMillis() - currentTime) + "", AppLog.INFO);
                    CryptoClient.getInstance().reportResult(999, "1");
                    AppLog.log(NPStringFog.decode(""), AppLog.ERROR);
                    AppLog.log(" businessData_reqid:" + AppConfig.requestId,AppLog.INFO);
                    VeltefenResult veltefenResult;
                    if (travelIdentityBean != null) {
                        veltefenResult = new VeltefenResult(AppConfig.requestId, travelIdentityBean);
                        onTravelSuccess(veltefenResult);
                    } else {
                        veltefenResult = new VeltefenResult(AppConfig.requestId);
                        onTravelSuccess(veltefenResult);
                    }
                }

                @Override
                public void onTravelFailed(String error) {
                    AppLog.log(NPStringFog.decode("") + error, AppLog.ERROR);
                    try {
                        String realError = error;
                        if (realError.startsWith("")) {
                            realError = realError.replace("", "-");
                        } else if (realError.startsWith("")) {
                            realError = realError.replace("", "-");
                        }
                        reportFailure(Integer.parseInt(realError));
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportFailure(-93001);
                    }
                }
            });
        }
    }

    /**
     * Creates travelId with the same prefix-plus-random scheme and sends merchantId + requestId +
     * travelId with travelKey as the first query. The listener's onReadTravelSuccess is called
     * only when the response's result is "00". Other results pass result_detail to onTravelFailed,
     * a response that does not parse gives "-93001", and transport errors are passed on unchanged.
     */
    public final void requestFirst(OnTravelFirstListener listener) {
        travelId = AppConfig.requestPrefix + ByteUtils.randomString(32 - AppConfig.requestPrefix.length());
        String uuid = AppConfig.merchantId + AppConfig.requestId + travelId;
        AppLog.log("travelId:" + uuid, AppLog.INFO);
        AuthCommandSession.getInstance().queryFirst(uuid, travelKey, new ResponseCallback() {
            @Override
            public void onSuccess(String uuid, String data) {
                AppLog.log("firstData_onSuccess" + data, AppLog.INFO);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    TravelFirstRequest firstRequest = new TravelFirstRequest();
                    firstRequest.setResult(jsonObject.optString("result"));
                    firstRequest.setResult_detail(jsonObject.optString("result_detail"));
                    firstRequest.setToken(jsonObject.optString("token"));
                    // optString returns "" for a missing key, so getResult is not null here and a
                    // missing result counts as a failure.
                    if (firstRequest.getResult().equals("00")) {
                        listener.onReadTravelSuccess(firstRequest);
                    } else {
                        listener.onTravelFailed(firstRequest.getResult_detail());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onTravelFailed("-93001");
                }
            }

            @Override
            public void onFailure(String error) {
                listener.onTravelFailed(error);
            }
        });
    }

    /**
     * Builds a fresh 8-byte random challenge for each active-authentication check.
     */
    public final byte[] randomChallenge() {
        byte[] challenge = new byte[8];
        SecureRandom random = new SecureRandom();
        random.nextBytes(challenge);
        return challenge;
    }

    /**
     * Opens DG15 and asks the chip to sign the challenge, returning the raw response bytes. A
     * CardServiceException is logged and gives null. Any other exception is logged and rethrown,
     * and readAndSendSod reports it as -93001. The stream is closed in every case.
     */
    public byte[] chipAuthenticate(PassportService service, byte[] challenge, PublicKey pk) {
        InputStream inputStream = null;
        String oid = "";
        try {
            inputStream = service.getInputStream(PassportService.EF_DG15);
            return service.doAA(pk, oid, "", challenge).getResponse();
        } catch (CardServiceException e) {
            AppLog.logException(e);
        } catch (Exception e) {
            AppLog.logException(e);
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the file's text, or "" when the chip reports a CardServiceException. Other
     * exceptions reach the caller. The stream is closed in the finally block.
     */
    public final String readFileAsString(PassportService service, short fid) {
        InputStream inputStream = null;
        try {
            inputStream = service.getInputStream(fid);
            String str = ByteUtils.readStreamToString(inputStream);
            if (inputStream == null) {
                return "";
            }
            return str;
        } catch (CardServiceException e) {
            AppLog.logException(e);
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each call starts a new thread, so the whole chip session runs off the caller's thread.
     */
    public final void startNfcThread(Tag tag, String documentNumber, String dateOfBirth, String dateOfExpiry) {
        new Thread(new NfcReadTask(this, tag, documentNumber, dateOfBirth, dateOfExpiry)).start();
    }

    /**
     * Uploads the encrypted body using the token from the first request and reports the decoded
     * result to the listener. The upload goes ahead only when firstRequest exists, its result is
     * "00" and its result_detail starts with "000000". Otherwise the listener gets "-93001" or the
     * detail text. The token is saved to TokenStore before the detail is checked.
     */
    public final void requestBusinessData(JSONObject data, OnHttpTravelListener l) {
        encryptedPayload = ByteUtils.encodeText(data.toString());

        if (firstRequest == null) {
            l.onTravelFailed("-93001");
            return;
        }
        if (firstRequest.getResult().equals("00")) {
            String tx = firstRequest.getResult_detail();
            String token = firstRequest.getToken();
            TokenStore.save(AppConfig.tokenKey, TokenStore.TOKEN_FIELD, firstRequest.getToken());
            if (!TextUtils.isEmpty(tx) && tx.startsWith("000000")) {
                AuthCommandSession.getInstance().recordResult(tx);

                try {
                    // reqID is replaced with the id sent in requestFirst, and the payload is
                    // encoded again. If this step throws, the payload encoded before the
                    // firstRequest check is used.
                    AppLog.log(" businessData_reqid:" + AppConfig.merchantId + AppConfig.requestId + travelId, AppLog.INFO);
                    data.put("reqID", AppConfig.merchantId + AppConfig.requestId + travelId);
                    encryptedPayload = ByteUtils.encodeText(data.toString());
                } catch (Exception e) {

                }

                // The payload is encrypted with mode 1 and AppConfig.encryptKey. The result goes
                // into the bean as the business data, with flag "01", the formatted time and the
                // first request's token.
                String encryptStr = EIDReadCardJNI.getInstance().encryptJNI(encryptedPayload,
                        1, AppConfig.encryptKey
                );

                AppLog.log("encryptStr  " + encryptStr, AppLog.INFO);
                AppLog.log("encryptStr  length  " + encryptStr.length(), AppLog.INFO);

                BusinessDataBean businessDataBean = new BusinessDataBean();
                businessDataBean.setBusiness_data(encryptStr);
                businessDataBean.setBiz_time(TimeFormatter.format(System.currentTimeMillis()));

                businessDataBean.setFlag("01");
                businessDataBean.setToken(token);
                businessDataBean.setVersion("");

                AppLog.log("businessData  data  " + businessDataBean.toString(), AppLog.INFO);
                // The response's result, detail and reqid are always copied. picture1, picture2
                // and resultInfo are copied only when non-empty, so otherwise their getters return
                // whatever the bean starts with.
                BusinessUploader.upload(businessDataBean, new ResponseCallback() {
                    @Override
                    public void onSuccess(String uuid, String data) {
                        AppLog.log(" businessData_onSuccess:" + data, AppLog.INFO);
                        BusinessDataRequest businessDataRequest = null;
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(data);
                            businessDataRequest = new BusinessDataRequest();
                            businessDataRequest.setResult(jsonObject.optString("result"));
                            businessDataRequest.setResult_detail(jsonObject.optString("result_detail"));
                            businessDataRequest.setReqid(jsonObject.optString("reqid"));

                            if (!TextUtils.isEmpty(jsonObject.optString("picture1"))) {
                                businessDataRequest.setPicture1(jsonObject.optString("picture1"));
                            }
                            if (!TextUtils.isEmpty(jsonObject.optString("picture2"))) {
                                businessDataRequest.setPicture2(jsonObject.optString("picture2"));
                            }
                            if (!TextUtils.isEmpty(jsonObject.optString("resultInfo"))) {
                                businessDataRequest.setResultInfo(jsonObject.optString("resultInfo"));
                            }
                        } catch (JSONException e) {
                            l.onTravelFailed("-93001");
                            return;
                        }

                        AppLog.log(" businessData_data:" + businessDataRequest, AppLog.INFO);
                        // On "00", the reqid is SM4-decrypted with mode 0 and decoded to text. Any
                        // exception from here to the end of the branch is reported as "-93001".
                        if (businessDataRequest.getResult().equals("00")) {

                            byte[] byteReqid = EIDReadCardJNI.getInstance().SM4DecryptJNI(businessDataRequest.getReqid(),
                                    0
                            );

                            try {
                                String businessDataReqid = ByteUtils.decodeText(ByteUtils.toHexString(byteReqid));

                                // With address extraction on and a decrypted id longer than 30
                                // characters, two characters are taken as the tag address. These
                                // are 25 to 26 for a 7-character merchant id and 38 to 39
                                // otherwise, since 5 + 25 - 3 = 27. A longer merchant id with a
                                // decrypted id shorter than 40 characters makes substring throw,
                                // which ends as "-93001".
                                if (AppConfig.extractAddress && !TextUtils.isEmpty(businessDataReqid)) {
                                    int len = businessDataReqid.length();
                                    if (len > 30) {
                                        if (AppConfig.merchantId.length() == 7) {
                                            AppConfig.tagAddress = businessDataReqid.substring(25, 5 + 25 - 3);
                                        } else {
                                            AppConfig.tagAddress = businessDataReqid.substring(38, 5 + 38 - 3);
                                        }
                                        AppLog.log("tag_address" + AppConfig.tagAddress, AppLog.INFO);
                                    }
                                }

                                AppLog.log(" businessData_reqid:" + businessDataReqid, AppLog.INFO);

                                // With result info, it is decrypted and parsed into the identity
                                // bean. A JSON error is swallowed, leaving the bean with the
                                // fields set so far. If the text is not JSON at all, the bean
                                // stays null and setPicture throws, which the outer catch reports
                                // as "-93001".
                                if (!TextUtils.isEmpty(businessDataRequest.getResultInfo())) {

                                    byte[] byteResultInfo = EIDReadCardJNI.getInstance().SM4DecryptJNI(businessDataRequest.getResultInfo(),
                                            0);

                                    String businessDataResultInfo = ByteUtils.decodeText(ByteUtils.toHexString(byteResultInfo));

                                    AppLog.log(" businessData_resultData:" + businessDataResultInfo, AppLog.INFO);

                                    JSONObject jsonObjectResult;
                                    TravelIdentityBean travelIdentityBean = null;
                                    try {
                                        jsonObjectResult = new JSONObject(businessDataResultInfo);
                                        travelIdentityBean = new TravelIdentityBean();
                                        travelIdentityBean.setClassify(jsonObjectResult.optString("classify"));
                                        travelIdentityBean.setIdType(jsonObjectResult.optString("idType"));
                                        travelIdentityBean.setIdnum(jsonObjectResult.optString(""));
                                        travelIdentityBean.setEnName(jsonObjectResult.optString("enName"));
                                        travelIdentityBean.setName(jsonObjectResult.optString("name"));
                                        travelIdentityBean.setSex(jsonObjectResult.optString(""));
                                        travelIdentityBean.setCountryCode(jsonObjectResult.optString("countryCode"));
                                        travelIdentityBean.setNationality(jsonObjectResult.optString("Nationality"));
                                        travelIdentityBean.setBirthDate(jsonObjectResult.optString("birthDate"));
                                        travelIdentityBean.setBeginTime(jsonObjectResult.optString("beginTime"));
                                        travelIdentityBean.setEndTime(jsonObjectResult.optString("endTime"));
                                        travelIdentityBean.setSigningOrganization(jsonObjectResult.optString("signingOrganization"));
                                        travelIdentityBean.setPersonalNumber(jsonObjectResult.optString("PersonalNumber"));
                                        travelIdentityBean.setAddress(jsonObjectResult.optString("address"));
                                        travelIdentityBean.setSigningTimes(jsonObjectResult.optString("signingTimes"));
                                        travelIdentityBean.setOtherIdNum(jsonObjectResult.optString("otherIdNum"));
                                        travelIdentityBean.setOtherName(jsonObjectResult.optString("otherName"));
                                        travelIdentityBean.setMachineReadCode(jsonObjectResult.optString("MachineReadCode"));
                                        travelIdentityBean.setSigningTimes(jsonObjectResult.optString("signingTimes"));

                                        TravelIdentityBean.CheckMRTDBean checkMRTDBean = new TravelIdentityBean.CheckMRTDBean();
                                        // getJSONObject throws when the nested object is missing,
                                        // so in that case checkMRTD is not set, though the fields
                                        // above are kept.
                                        JSONObject object = jsonObjectResult.getJSONObject("");
                                        checkMRTDBean.setResult_issuer(object.optString("result_issuer"));
                                        checkMRTDBean.setResult_paper(object.optString("result_paper"));
                                        checkMRTDBean.setResult_data(object.optString("result_data"));
                                        checkMRTDBean.setResult_chip(object.optString("result_chip"));
                                        travelIdentityBean.setCheckMRTD(checkMRTDBean);
                                    } catch (JSONException e) {

                                    }

                                    // picture1 is SM4-decrypted and Base64-encoded without line
                                    // breaks, and picture2 is appended to it as it came. The
                                    // joined text becomes the bean's picture.
                                    String picture1 = businessDataRequest.getPicture1();
                                    if (!TextUtils.isEmpty(picture1)) {
                                        byte[] bPicture1 = EIDReadCardJNI.getInstance().SM4DecryptJNI(picture1,
                                                0
                                        );
                                        String picture1Str = Base64.encodeToString(bPicture1, Base64.NO_WRAP);
                                        businessDataRequest.setPicture1(picture1Str + businessDataRequest.getPicture2());
                                    }

                                    travelIdentityBean.setPicture(businessDataRequest.getPicture1());
                                    // The decrypted reqid without its leading merchant id becomes
                                    // the new AppConfig.requestId. For example, with a 7-character
                                    // merchant id "ABC1234", "ABC1234XYZ..." gives "XYZ...".
                                    // Merchant ids of other lengths leave requestId unchanged.
                                    // sendTravelData's success callback reads this value.
                                    if (AppConfig.merchantId.length() == 7) {
                                        AppConfig.requestId = businessDataReqid.substring(7);
                                    } else if (AppConfig.merchantId.length() == 20) {
                                        AppConfig.requestId = businessDataReqid.substring(20);
                                    }
                                    l.onReadTravelSuccess(travelIdentityBean);

                                } else {
                                    if (AppConfig.merchantId.length() == 7) {
                                        AppConfig.requestId = businessDataReqid.substring(7);
                                    } else if (AppConfig.merchantId.length() == 20) {
                                        AppConfig.requestId = businessDataReqid.substring(20);
                                    }
                                    l.onReadTravelSuccess(null);
                                }
                            } catch (Exception e) {
                                l.onTravelFailed("-93001");
                            }
                        } else {
                            l.onTravelFailed(businessDataRequest.getResult_detail());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        l.onTravelFailed(error);
                    }
                });
            } else {
                l.onTravelFailed(firstRequest.getResult_detail());
            }
        } else {
            l.onTravelFailed(firstRequest.getResult_detail());
        }
    }

    /**
     * Encodes the JSON and opens a session that announces num = length / 2000 chunks. It then
     * sends num + 1 encrypted pieces, e.g. 4500 characters gives num 2 and pieces of 2000, 2000
     * and 500. When the length is an exact multiple of 2000, the last piece is "". The method
     * returns 999 on success, the first non-zero status or server code, or -1 on any exception.
     */
    public final int sendChunked(String jsonStr, JSONObject jsonObject) {
        AppLog.log(NPStringFog.decode("") + jsonStr.length(), AppLog.INFO);
        jsonStr = ByteUtils.encodeText(jsonStr);

        int num = jsonStr.length() / 2000;
        AppLog.log(NPStringFog.decode("") + jsonStr, AppLog.INFO);
        AppLog.log(" tcpConn length    " + jsonStr.length() + "   num  " + num, AppLog.INFO);
        try {
            int checkCode = CryptoClient.getInstance().checkStatus();
            if (checkCode == 0) {
                // num is counted before reqID is replaced. The new reqID has the same length as
                // the one sendTravelData set, merchantId + requestId + 32 characters.
                String requestIdHead = AppConfig.requestPrefix + ByteUtils.randomString(32 - AppConfig.requestPrefix.length());
                int result = AuthCommandSession.getInstance().openSession(
                        AppConfig.merchantId, AppConfig.requestId, requestIdHead,
                        System.currentTimeMillis(), num, travelKey
                );
                if (result == 0) {
                    String uuidStr = AppConfig.requestPrefix + ByteUtils.randomString(32 - AppConfig.requestPrefix.length());

                    jsonObject.put("reqID", AppConfig.merchantId + AppConfig.requestId + uuidStr);
                    jsonStr = ByteUtils.encodeText(jsonObject.toString());
                    for (int i = 0; i < (num + 1); i++) {
                        String serviceData = "";
                        if (i == num) {
                            serviceData = jsonStr.substring(i * 2000);
                        } else {
                            serviceData = jsonStr.substring(i * 2000, ((i + 1) * 2000));
                        }
                        AppLog.log(NPStringFog.decode("") + serviceData, AppLog.INFO);
                        String encryptStr = EIDReadCardJNI.getInstance().encryptJNI(serviceData, 1, AppConfig.encryptKey);
                        // An encryption result shorter than 10 characters is taken as a numeric
                        // error code and returned as is.
                        if (encryptStr.length() < 10) {
                            return Integer.parseInt(encryptStr);
                        }
                        AppLog.log(" tcpConn encryptStr " + i + NPStringFog.decode("") + encryptStr, AppLog.INFO);

                        // Each piece is sent as bytes from its hex form, and "000000" means the
                        // piece was accepted. "22003" and "20002" get a leading minus sign before
                        // being parsed, and any other code is parsed and returned, which stops the
                        // loop.
                        String code = CryptoClient.getInstance().sendEncryptedCode(ByteUtils.hexToBytes(encryptStr));

                        AppLog.log(NPStringFog.decode("") + code, AppLog.INFO);
                        if (!"000000".equals(code)) {
                            if (code.equals("22003") || code.equals("20002")) {
                                code = "-" + code;
                            }
                            AppLog.log(NPStringFog.decode("") + code, AppLog.INFO);
                            return Integer.parseInt(code.replaceAll("", "-"));
                        }

                    }
                    AppLog.log(NPStringFog.decode("") + result, AppLog.INFO);
                    // 999 is the success marker that sendTravelData checks for with result > 0.
                    // lastReqId keeps the request id that was sent.
                    AppConfig.lastReqId = AppConfig.requestId;
                    return 999;
                } else {
                    return result;
                }
            } else {
                return checkCode;
            }
        } catch (Exception e) {
            AppLog.logException(e);
            return -1;
        }
    }

    /**
     * Calls onFailed first, then reports the code to CryptoClient. Exceptions from either call are
     * swallowed so the read thread ends quietly.
     */
    public final void reportFailure(int error) {
        try {
            AppLog.log(NPStringFog.decode(""), AppLog.INFO);
            onFailed(error);
            CryptoClient.getInstance().reportResult(error, "1");

        } catch (Exception e) {
        }
    }

    /**
     * Calls onFailed, then, when CryptoClient's status is 0, opens a session announcing zero
     * chunks. If openSession throws, result stays 0 and the formatted error code is still logged.
     */
    public final void finishWithCode(int error) {
        try {
            AppLog.log(NPStringFog.decode(""), AppLog.INFO);
            onFailed(error);

            int checkCode = CryptoClient.getInstance().checkStatus();
            if (checkCode == 0) {
                String requestIdHead = AppConfig.requestPrefix + ByteUtils.randomString(32 - AppConfig.requestPrefix.length());
                int result = 0;
                try {
                    result = AuthCommandSession.getInstance().openSession(
                            AppConfig.merchantId, AppConfig.requestId, requestIdHead,
                            System.currentTimeMillis(), 0, travelKey
                    );
                } catch (Exception e) {
                }

                if (result == 0) {
                    AppLog.log("result" + CryptoClient.getInstance().formatResultCode(error, "1"), AppLog.INFO);
                }
            }
        } catch (Exception e) {
        }
    }
}
