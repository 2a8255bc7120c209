/*
 * Drives two eID flows: fetching an eCert code through a wallet app (scene "3") and producing an
 * eID signature (scene "4"). Each public entry point validates its input on the caller's thread,
 * calls onStart, and then starts a worker thread that resolves the host and runs the exchange. The
 * exchange goes through CryptoClient, and payloads are encrypted and decrypted by EIDReadCardJNI.
 * The wallet path then opens a wallet URI and polls a query service from a main-looper Handler
 * until a result or a retry limit is reached. The fields ecUuid, the two counters, resultData and
 * signScene are shared across these stages, and notifyError reports every failure with the current
 * scene.
 */
package com.veltefen.idocr.card;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import cn.eid.mobile.opensdk.openapi.TeIDSignEngine;
import cn.eid.mobile.opensdk.openapi.req.ReqParams;
import cn.eid.mobile.opensdk.openapi.resp.StringResult;
import cn.eid.mobile.opensdk.openapi.resp.TeIDResultCode;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.jni.EIDReadCardJNI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import obfuse.NPStringFog;

import org.json.JSONObject;

public class EidSignManager extends BaseCardReader {
    /**
     * Lazily created shared instance; the constructor stays public, so callers may still build
     * separate instances.
     */
    public static EidSignManager instance;
    public EidSignManager() {

    }
    /**
     * Prefix for the eCert-code request; launchWallet appends the assembled reply to it as the URI
     * tail.
     */
    public String eidCodeUrl = "wallet://com.huawei.wallet/openwallet?action=com.huawei.wallet.action.geteidcode&request=" ;
    /**
     * Prefix for the wallet sign request; the MSG_EID_SIGN handler appends resultData to it.
     */
    public String eidSignUrl = "wallet://com.huawei.wallet/openwallet?action=com.huawei.wallet.action.eidsign&sign=";

    /**
     * Double-checked creation: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two threads from each creating one.
     */
    public static EidSignManager getInstance() {
        if (instance == null) {
            synchronized (EidSignManager.class) {
                if (instance == null) {
                    instance = new EidSignManager();
                }
            }
        }
        return instance;
    }

    /**
     * Scene tag sent with every reportResult call: "3" for the eCert flow and "4" for the sign
     * flow. It is overwritten by whichever entry point ran last.
     */
    public String signScene;
    /**
     * Set before the worker thread starts, and read from inside that thread.
     */
    public String displayData;
    public String requestParams;

    /**
     * Same as readWebEcWithExtra with no extra field, so the wallet is later opened with type 0
     * and polled on the sign-pass path.
     */
    public void readWebEc(String reqId, String showData) {
        readWebEcWithExtra(reqId, showData, null);
    }

    /**
     * Validates and prepares on the caller's thread, then hands the network and crypto work to a
     * new thread. Display text must be non-empty and at most 140 characters, or -13008 and -13009
     * are reported. Failures before onStart go through notifyError; a missing seid uses onFailed
     * only, so it is not reported to CryptoClient.
     */
    public void readWebEcWithExtra(String reqId, String showData, String extra) {

        try {
            AppLog.log("readWebEC  sequenceId=" + reqId + "     dataToBeDisplayed=" + showData, AppLog.DEBUG);
            AppLog.log(NPStringFog.decode("") + Build.MANUFACTURER, AppLog.INFO);
            // Clears any state left by a previous request before this one begins.
            AppConfig.signInProgress = false;
            AppConfig.lastError = null;
            AppConfig.readyFlag = true;
            signScene = "3";
            // When the network check fails, the error code already stored in AppConfig is reported
            // as is.
            if(!AppConfig.isNetworkReady()){
                notifyError(AppConfig.errorCode);
                return;
            }
            if (TextUtils.isEmpty(showData)) {
                notifyError(-13008);
                return;
            }
            if (showData.length() > 140) {
                notifyError(-13009);
                return;
            }
            onStart();
        }catch (SecurityException e){
            notifyError(-13002);
            AppLog.logException(e);
            return;
        }catch (Exception e){
            notifyError(-53001);
            AppLog.logException(e);
            return;
        }
        try{
            AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
            this.displayData = showData;
            // The extra value does not change the request string; the second id part is reqId when
            // it is non-empty and a fresh UUID otherwise.
            this.requestParams = buildRequestId(reqId, showData, extra);
            AppConfig.seid = AppInfo.getSeid();
            if (TextUtils.isEmpty(AppConfig.seid)) {
                onFailed(-13002);
                return;
            }
            // The host lookup and the blocking CryptoClient calls run on this thread instead of
            // the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The resolved address is cached in AppConfig, so only the first request does
                    // a DNS lookup; a failed lookup clears the cache so the next call tries again.
                    if (TextUtils.isEmpty(AppConfig.hostAddress)) {
                        try {
                            AppConfig.hostAddress = InetAddress.getByName(AppConfig.hostName).getHostAddress();  // 解析主机名称为IP地址
                            AppConfig.errorCode = 0;
                        } catch (UnknownHostException e) {
                            AppConfig.errorCode = -13009;
                            AppLog.logException(e);
                            AppConfig.hostAddress = null;
                            onFailed(AppConfig.errorCode);
                            return;
                        }
                    }

                    // Pads nonceBase with random characters so the nonce reaches 32 in total; for
                    // example, a 20-character base requests 12 padding characters.
                    String nonce = AppConfig.nonceBase + ByteUtils.randomPadding(32 - AppConfig.nonceBase.length());
                    // The seid is passed in the reqId position and the built request string as
                    // dataToSign.
                    runWebEc(AppConfig.serviceId, AppConfig.seid, nonce, requestParams, displayData,extra);
                }
            }).start();
            return;
        }catch (SecurityException e){
            notifyError(-13002);
            AppLog.logException(e);
            return;
        }catch (Exception e){
            notifyError(-53001);
            AppLog.logException(e);
            return;
        }
    }

    /**
     * Sign-flow counterpart of readWebEcWithExtra with the same display-text limits. It does not
     * set readyFlag or check for an empty seid, and it builds the request string without an extra
     * value. approve, summary and operator are checked later in runEidSign, on the worker thread.
     */
    public void startSignWithExtras(String reqId, String showData, String approve, String summary, String operator) {

        try {
            AppConfig.signInProgress = false;
            AppConfig.lastError = null;
            signScene = "4";
            if(!AppConfig.isNetworkReady()){
                notifyError(AppConfig.errorCode);
                return;
            }

            if (TextUtils.isEmpty(showData)) {
                notifyError(-13008);
                return;
            }
            if (showData.length() > 140) {
                notifyError(-13009);
                return;
            }

            onStart();
        }catch (SecurityException e){
            notifyError(-13002);
            AppLog.logException(e);
            return;
        }catch (Exception e){
            notifyError(-53001);
            AppLog.logException(e);
            return;
        }
        try {
            AppLog.log(NPStringFog.decode(""), AppLog.DEBUG);
            this.displayData = showData;
            this.requestParams = buildRequestId(reqId, showData, null);
            AppConfig.seid = AppInfo.getSeid();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(AppConfig.hostAddress)) {
                        try {
                            AppConfig.hostAddress = InetAddress.getByName(AppConfig.hostName).getHostAddress();  // 解析主机名称为IP地址
                            AppConfig.errorCode = 0;
                        } catch (Exception e) {
                            AppConfig.errorCode = -13009;
                            AppLog.logException(e);
                            AppConfig.hostAddress = null;
                            onFailed(AppConfig.errorCode);
                            return;
                        }
                    }

                    String nonce = AppConfig.nonceBase + ByteUtils.randomPadding(32 - AppConfig.nonceBase.length());
                    runEidSign(AppConfig.serviceId, AppConfig.seid, nonce, requestParams, displayData, approve, summary, operator);
                }
            }).start();
            return;
        }catch (SecurityException e){
            notifyError(-13002);
            AppLog.logException(e);
            return;
        }catch (Exception e){
            notifyError(-53001);
            AppLog.logException(e);
            return;
        }
    }


    /**
     * Runs on the worker thread. It checks the environment, registers with scene code "23", resets
     * the poll counters and creates ecUuid. It then sends the encrypted request and collects the
     * reply in chunks. Any exception, including a malformed length header, ends as -53001.
     */
    public final void runWebEc(String serviceId, String reqId, String nonce, String dataToSign, String dataToBeDisplayed, String extra) {


        try {
            AppLog.log("" + serviceId + "   reqid=" + reqId + "   seid=" + nonce + "   dataToBeDisplayed=" + dataToBeDisplayed + "    dataToSign=" + dataToSign, AppLog.INFO);

            int ret = CryptoClient.getInstance().checkEnv();
            if(ret != 0){
                notifyError(ret);
                return;
            }
            ret = CryptoClient.getInstance().registerSign(serviceId, reqId, nonce, System.currentTimeMillis(), "23");
            if (ret != 0) {
                notifyError(ret);
                return;
            }
            // Both poll counters restart at zero, so the retry limits apply to each request
            // separately.
            ecQueryCount = 0;
            signPassCount = 0;
            // Serial number with dashes removed, 32 hex characters; queryStatus later sends it
            // back so the query service can match the wallet result.
            ecUuid = UUID.randomUUID().toString().replace("-", "");
            AppLog.log("    ecUUID+dataToSign++dataToBeDisplayed   " + ecUuid + ";" + dataToSign + ";" + dataToBeDisplayed, AppLog.INFO);

            AppLog.log("" + ByteUtils.encode(ecUuid + ";" + dataToSign + ";" + dataToBeDisplayed), AppLog.INFO);

            String encryptStr ;
            // The payload is uuid;dataToSign;display, and when extra is present it is appended as
            // a fourth ';'-separated field.
            if(TextUtils.isEmpty(extra)){
                encryptStr = EIDReadCardJNI.getInstance().encryptJNI(ByteUtils.encode(ecUuid + ";" + dataToSign + ";" + dataToBeDisplayed), 1, AppConfig.encryptKey);
            }else {
                encryptStr = EIDReadCardJNI.getInstance().encryptJNI(ByteUtils.encode(ecUuid + ";" + dataToSign + ";" + dataToBeDisplayed + ";" + extra), 1, AppConfig.encryptKey);
            }
            AppLog.log("web EC    encryptStr=" + encryptStr, AppLog.INFO);
            // The JNI result is a hex string; it is turned into raw bytes before sending, and the
            // reply is SM4-decrypted in mode 0.
            String result = CryptoClient.getInstance().sendRequest(ByteUtils.hexToBytes(encryptStr));
            AppLog.log("web EC    result=" + result, AppLog.INFO);
            byte[] buffer = EIDReadCardJNI.getInstance().SM4DecryptJNI(result, 0);
            AppLog.log("" + buffer.length, AppLog.INFO);
            String resultStr = ByteUtils.bytesToString(buffer);
            AppLog.log(NPStringFog.decode("") + resultStr, AppLog.INFO);

            resultStr = ByteUtils.decode(resultStr);
            AppLog.log(" resultStrF resultStrF=" + resultStr, AppLog.INFO);
            StringBuilder receiveData = new StringBuilder();
            // A header that starts with "000000" announces a chunked reply: two digits give the
            // chunk count and the rest gives the total length. For example, "00000003450" means 3
            // chunks totalling 450 characters.
            if (!TextUtils.isEmpty(resultStr) && resultStr.startsWith("000000") && resultStr.length() > 6) {
                AppLog.log("web EC   resultStrF= " + resultStr, AppLog.INFO);
                int getNum = Integer.parseInt(resultStr.substring(6, 8));
                int dataLen = Integer.parseInt(resultStr.substring(8));
                AppLog.log("web EC   getNum = " + getNum + "   dataLen = " + dataLen, AppLog.INFO);
                // Each chunk is fetched with the request "FFFFFF" plus its two-digit index, so
                // chunks are requested as 01, 02, 03 and so on.
                for (int num = 1; num <= getNum; num++) {
                    result = CryptoClient.getInstance().sendRequest(ByteUtils.hexToBytes("FFFFFF" + formatTwoDigits(num)));
                    AppLog.log(NPStringFog.decode("") + result, AppLog.INFO);
                    buffer = EIDReadCardJNI.getInstance().SM4DecryptJNI(result, 0);
                    AppLog.log(NPStringFog.decode("") + buffer.length, AppLog.INFO);
                    resultStr = new String(buffer, "UTF-8");
                    AppLog.log(NPStringFog.decode("") + resultStr, AppLog.INFO);
                    // An empty chunk, or a chunk that the next check treats as a bare result code,
                    // stops the loop and reports that code.
                    if (TextUtils.isEmpty(resultStr)) {
                        notifyError( parseResultCode(resultStr));    // 错误码解析
                        return;
                    }
                    if (resultStr.startsWith("") && resultStr.length() == 6) {
                        notifyError( parseResultCode(resultStr));    // 错误码解析
                        return;
                    }
                    receiveData.append(resultStr);
                }
                AppLog.log("web EC   receiveData = " + receiveData.toString(), AppLog.INFO);

                if(TextUtils.isEmpty(extra)){
                    // The decoded header length must equal the total length of all chunks appended
                    // together; a mismatch is reported as -35006.
                    if (receiveData.length() == dataLen) {
                        AppLog.log("web EC   do  wallet 1  ", AppLog.INFO);
                        // Type 0 leads to polling for the sign-pass result, while the extra branch
                        // uses type 1, which polls for the eCert result.
                        launchWallet(eidCodeUrl, receiveData.toString(), 0);
                    } else {
                        AppLog.log("web EC receiveData length: " + receiveData.length() + " receiveData = " + receiveData.toString() + "........dataLen:" + dataLen, AppLog.INFO);
                        notifyError(-35006);
                    }
                }else {
                    if (receiveData.length() == dataLen) {
                        AppLog.log("web EC   do  wallet 1  url ", AppLog.INFO);
                        launchWallet(eidCodeUrl, receiveData.toString(), 1);
                    } else {
                        AppLog.log("web EC receiveData length: " + receiveData.length() + " receiveData = " + receiveData.toString() + "........dataLen:" + dataLen, AppLog.INFO);
                        notifyError(-35006);
                    }
                }


            } else if (!TextUtils.isEmpty(resultStr) && resultStr.startsWith("")) {
                // Replies other than a chunk header are parsed as result codes; a string that does
                // not parse throws and is reported as -53001.
                AppLog.log("web EC   错误1    ", AppLog.INFO);
                notifyError( parseResultCode(resultStr));// 错误码解析
                return;

            } else if (!TextUtils.isEmpty(result) && result.startsWith("")) {
                AppLog.log("web EC   错误1    ", AppLog.INFO);
                notifyError( parseResultCode(result));// 错误码解析
                return;
            } else {
                AppLog.log("web EC   错误2    ", AppLog.INFO);
                notifyError(parseResultCode(result));  // 错误码解析
                return;
            }
        }catch (Exception e){
            notifyError(-53001);
            AppLog.logException(e);
            return;
        }


    }

    /**
     * Opens the wallet through an intent for the URI built from scheme plus input, then schedules
     * the first status poll. Type 0 polls sign-pass after 1 s, and any other type polls the eCert
     * result after 3 s.
     */
    public final void launchWallet(String scheme, String input, int type) {

        AppLog.log("pass:"+input, AppLog.INFO);

        Uri uri = Uri.parse(scheme + input);

        Intent intent = new Intent(NPStringFog.decode(""), uri);
        // This flag is required when startActivity is called from a context that is not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppConfig.context.startActivity(intent);
        if (type == 0) {
            handler.sendEmptyMessageDelayed(MSG_WALLET_SIGN, 1000);
        } else {
            handler.sendEmptyMessageDelayed(MSG_GET_EC_CODE, 3000);
        }

    }

    /**
     * Depends on signEngine, which queryEidInfo assigns, so it must run after queryEidInfo. Any
     * result other than RC_00 is logged and returned as an empty string, which the caller maps to
     * -33004.
     */
    public final String performEidSign(String sisPacket) {
        StringResult sresult = new StringResult();
        long ret = signEngine.eID_PerformSign(sisPacket, sresult);
        if (TeIDResultCode.RC_00.getIndex() != ret) {
            AppLog.log("getSignPacketError" + signEngine.eID_GetLastError(), AppLog.INFO);
            return "";
        }
        return sresult.data;
    }


    /**
     * Checks the optional approve and summary fields before any network work. approve must be at
     * most 30 characters with no ';' or '#', because ';' separates the payload fields. approve and
     * summary must both be set or both be empty, and summary may have at most 18 characters; every
     * violation is reported as -13009.
     */
    public final void runEidSign(String serviceId, String reqId, String nonce, String dataToSign, String dataToBeDisplayed, String approve, String summary, String operator) {
        try {
            if (!TextUtils.isEmpty(approve) && (approve.length() > 30 || approve.contains(";") || approve.contains("#"))) {
                notifyError(-13009);
                return;
            }
            if (!TextUtils.isEmpty(approve) && TextUtils.isEmpty(summary) || (TextUtils.isEmpty(approve) && !TextUtils.isEmpty(summary))) {
                notifyError(-13009);
                return;
            }
            if (!TextUtils.isEmpty(summary) && summary.length() > 18) {
                notifyError(-13009);
                return;
            }

            AppLog.log("" + serviceId + "   reqid=" + reqId + "   seid=" + nonce, AppLog.INFO);
            int ret = CryptoClient.getInstance().checkEnv();
            if(ret != 0){
                notifyError(ret);
                return;
            }
            // Without an app package name the flow stops with -13015, before it registers
            // anything.
            String appPackage = AppConfig.getAppPackage();
            AppLog.log("eIDSign   appPackage "+appPackage,AppLog.INFO);
            if(!TextUtils.isEmpty(appPackage)) {
                AppLog.log("" + serviceId + "reqid" + reqId + "seid" + nonce, AppLog.INFO);
                // Registers with scene code "42", unlike the "23" used for the eCert flow.
                ret = CryptoClient.getInstance().registerSign(serviceId, reqId, nonce, System.currentTimeMillis(), "42");
                if (ret != 0) {
                    notifyError(ret);
                    return;
                }

                // An empty eID info packet is reported as -33003.
                String eIDReqPacket = queryEidInfo();   //获取eID信息
                AppLog.log("eIDSign   eIDReqPacket  " + eIDReqPacket, AppLog.INFO);
                if (!TextUtils.isEmpty(eIDReqPacket)) {
                    // Payload fields in order: Base64 dataToSign with no line wraps, display text,
                    // eID info packet, app package, operator, trimmed approve, trimmed summary;
                    // empty approve or summary become empty fields. dataToSign is Base64-encoded
                    // so that any ';' it contains cannot break the field split.
                    String encryptStr = EIDReadCardJNI.getInstance().encryptJNI(ByteUtils.encode(Base64.encodeToString(dataToSign.getBytes(), Base64.NO_WRAP) + ";" + dataToBeDisplayed + ";" + eIDReqPacket + ";" +appPackage+";"+ operator+";"+(TextUtils.isEmpty(approve)?"":approve.trim()) + ";" +(TextUtils.isEmpty(summary)?"":summary.trim())), 1, AppConfig.encryptKey);

                    AppLog.log("eIDSign   encryptStr=" + encryptStr, AppLog.INFO);
                    String result = CryptoClient.getInstance().sendRequest(ByteUtils.hexToBytes(encryptStr));
                    AppLog.log("eIDSign   result= " + result, AppLog.INFO);

                    byte[] buffer = EIDReadCardJNI.getInstance().SM4DecryptJNI(result, 0);
                    AppLog.log("" + buffer.length, AppLog.INFO);
                    String resultStr = ByteUtils.bytesToString(buffer);
                    AppLog.log(NPStringFog.decode("") + resultStr, AppLog.INFO);
                    resultStr = ByteUtils.decode(resultStr);

                    AppLog.log(" eIDSign  resultStrF " + resultStr, AppLog.INFO);

                    // A six-character reply is treated as a result code and turned into a negative
                    // integer instead of being passed to the signing engine.
                    if (!TextUtils.isEmpty(resultStr) && resultStr.length() == 6) {
                        if (resultStr.startsWith("")) {  // 错误码解析
                            notifyError( Integer.parseInt(resultStr.replace("", "-")));
                            return;
                        }
                    }

                    AppLog.log(" eIDSign resultStrF :" + resultStr, AppLog.INFO);
                    String eIDSignPacket = performEidSign(resultStr);   //eID签名
                    AppLog.log(" eIDSign  eidSignPacket " + eIDSignPacket, AppLog.INFO);
                    if (TextUtils.isEmpty(eIDSignPacket)) {
                        notifyError(-33004);
                        return;
                    }
                    // The reqId passed here is the seid supplied by startSignWithExtras.
                    onSignSuccess(reqId, eIDSignPacket);
                    return;
                }
                AppLog.log(NPStringFog.decode(""), AppLog.INFO);
                notifyError(-33003);
                return;
            }
            AppLog.log(NPStringFog.decode(""), AppLog.INFO);
            notifyError(-13015);
            return;
        }catch (Exception e){
            notifyError(-53001);
            AppLog.logException(e);
            return;
        }
    }



    /**
     * Poll limits: 20 attempts for the eCert result and 10 for the sign-pass result; going past
     * either is reported as -35005.
     */
    private static final int MAX_EC_QUERY = 20;
    private static final int MAX_SIGN_PASS_QUERY = 10;
    private static final int MSG_EID_SIGN = 658;
    private static final int MSG_WALLET_SIGN = 60000001;
    private static final int MSG_GET_EC_CODE = 60000002;
    /**
     * Serial number shared by runWebEc and every later queryStatus call; a new request replaces
     * it.
     */
    public String ecUuid = "";
    /**
     * The msg value from a successful sign-pass reply; the MSG_EID_SIGN handler appends it to
     * eidSignUrl.
     */
    public String resultData = "";

    public int ecQueryCount = 0;
    public int signPassCount = 0;

    public TeIDSignEngine signEngine;
    /**
     * Port of the query service; queryStatus combines it with the resolved hostAddress.
     */
    public int port = 10999;

    /**
     * The two codes parseResultCode prefixes with a minus sign.
     */
    private static final String CODE_INVALID_SIGN_PASS = "22003";
    private static final String CODE_USER_CANCEL = "20002";

    /**
     * Bound to the main looper, so the polling steps and the second wallet launch run on the main
     * thread, even when scheduled from the worker thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WALLET_SIGN:   //进入查询eCert结果,签名结果
                    // Counters are incremented in queryStatus, so the check here sees the attempts
                    // already made.
                    if (signPassCount < MAX_SIGN_PASS_QUERY) {
                        queryStatus(ecUuid, 0);
                    } else {
                        notifyError(-35005);
                    }
                    break;
                case MSG_GET_EC_CODE:     //进入查询eCert信息
                    if (ecQueryCount < MAX_EC_QUERY) {
                        queryStatus(ecUuid, 1);
                    }else {
                        notifyError(-35005);
                    }
                    break;
                case MSG_EID_SIGN:      //进入eID签名,钱包签名
                    // Type 1 means that, after the sign request, polling moves to the eCert-result
                    // path.
                    launchWallet(eidSignUrl, resultData, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Routes each query reply by its tag. For "sign", an empty msg polls again after 500 ms, and a
     * non-empty msg is saved and triggers the wallet sign launch. For the other tag, an empty msg
     * polls again after 1 s, and a non-empty msg posts a VeltefenResult carrying the seid and
     * reports code 999. Any exception inside is reported as -35006.
     */
    public ResponseCallback queryCallback = new ResponseCallback() {
        @Override
        public void onSuccess(String tag, String data) {
            try {
                AppLog.log(" type " + tag + "     onSuccess " + data, AppLog.INFO);
                if (!TextUtils.isEmpty(data)) {
                    JSONObject jobj = new JSONObject(data);
                    AppLog.log("" + jobj.get("result").toString(), AppLog.INFO);
                    if ("sign".equals(tag)) {
                        if (jobj.has("result") && "".equals(jobj.get("result").toString())) {
                            if (TextUtils.isEmpty(jobj.getString("msg"))) {
                                handler.sendEmptyMessageDelayed(MSG_WALLET_SIGN, 500);
                            } else {
                                resultData = jobj.getString("msg");
                                handler.sendEmptyMessageDelayed(MSG_EID_SIGN, 500);
                            }
                        }else {
                            notifyError(parseResultCode(jobj.getString("msg")));  //错误码解析
                        }
                    } else {
                        if (jobj.has("result") && "".equals(jobj.get("result").toString())) {
                            if (TextUtils.isEmpty(jobj.getString("msg"))) {
                                handler.sendEmptyMessageDelayed(MSG_GET_EC_CODE, 1000);
                            } else {
                                EventBus.getInstance().post(new VeltefenResult(AppConfig.seid));    //签名结果回调
                                CryptoClient.getInstance().reportResult(999, signScene);
                            }
                        } else {
                            notifyError(parseResultCode(jobj.getString("msg")));  //错误码解析
                        }
                    }
                } else {
                    AppLog.log(NPStringFog.decode("") + data, AppLog.INFO);
                    notifyError(-35006);
                }
            } catch (Exception e) {
               AppLog.logException(e);
               notifyError(-35006);
            }
        }

        @Override
        public void onFailure(String error) {
            AppLog.log("onFail  "+error, AppLog.INFO);
            // The transport error string is parsed as the numeric code to report.
            notifyError(Integer.parseInt(error));
        }
    };

    /**
     * Increments the matching counter before sending, so each attempt counts toward its limit even
     * if the send then fails. The tag "sign" or "dataquery" tells queryCallback which branch to
     * take. Exceptions are only logged, which stops polling without an error callback.
     */
    public final void queryStatus(String uuid, int type) {
        try {
            String url = NPStringFog.decode("") + AppConfig.hostAddress + ":" + port + "/idocr-dataquery/query/signpass.do";

            JSONObject json = new JSONObject();
            if (type == 0) {
                signPassCount++;
                json.put("queryType", "SignPass");
            } else {
                ecQueryCount++;
                json.put("queryType", "EcertResult");
            }

            json.put("serialNumber", uuid);

            HttpClient.getInstance().url(url).tag(type == 0 ? "sign" : "dataquery").body(json.toString()).callback(queryCallback).execute();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Codes 22003 and 20002 get a leading minus sign before parsing; any string that does not
     * parse throws NumberFormatException back to the caller.
     */
    public final int parseResultCode(String resultStr){
        if(resultStr.equals(CODE_INVALID_SIGN_PASS) || resultStr.equals(CODE_USER_CANCEL)){
            resultStr = "-" + resultStr;
        }
        AppLog.log(NPStringFog.decode("")+resultStr,AppLog.INFO);
        resultStr = resultStr.replaceAll("", "-");
        return Integer.parseInt(resultStr);
    }

    /**
     * Builds time:id:serviceId:display:123. The id is sequenceId when it is non-empty; otherwise
     * it is a random 32-hex UUID whether or not queryId is set.
     */
    public static String buildRequestId(String sequenceId, String dataToBeDisplayed, String queryId) {

        if (TextUtils.isEmpty(sequenceId)) {
            if(TextUtils.isEmpty(queryId)) {
                return formatCurrentTime() + ":" + UUID.randomUUID().toString().replace("-", "") + ":" + AppConfig.serviceId  + ":" + dataToBeDisplayed +":123";
            }
        }else {
            return formatCurrentTime() + ":" + sequenceId + ":" + AppConfig.serviceId + ":" + dataToBeDisplayed +":123";
        }

        return formatCurrentTime() + ":" + UUID.randomUUID().toString().replace("-", "") + ":" + AppConfig.serviceId + ":" + dataToBeDisplayed+":123";
    }

    /**
     * Gets the engine singleton for the app context and keeps it in signEngine for performEidSign.
     * It returns the info packet on RC_00 and an empty string on any other code.
     */
    public final String queryEidInfo() {
        ReqParams params = new ReqParams();
        params.setServiceId("");
        signEngine = TeIDSignEngine.eID_GetInstance(AppConfig.context);


        StringResult wresult = new StringResult();

        long res = signEngine.eID_GetInfo(params, wresult);
        if (TeIDResultCode.RC_00.getIndex() != res) {
            return "";
        } else {
            return wresult.data;
        }
    }

    /**
     * Creates a new formatter on each call, so callers on different threads share no
     * SimpleDateFormat, which is not thread-safe.
     */
    public static String formatCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        return formatter.format(curDate);
    }

    /**
     * Pads to at least two digits, for example 3 becomes "03"; values of 100 or more keep all
     * their digits.
     */
    public static String formatTwoDigits(int src) {
        DecimalFormat df = new DecimalFormat("00");
        return df.format(src);
    }


    /**
     * Calls onFailed before reportResult, and tags the report with the current signScene, so a
     * later request that changes the scene also changes the tag.
     */
    public final void notifyError(int code){
        onFailed(code);
        CryptoClient.getInstance().reportResult(code,signScene);
    }




}
