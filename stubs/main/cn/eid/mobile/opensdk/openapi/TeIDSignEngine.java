// Stand-in for the phone eID SDK's sign engine: signs with the one eID that TeIDAuthEngine holds.
package cn.eid.mobile.opensdk.openapi;

import android.content.Context;
import android.util.Base64;

import cn.eid.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.eid.mobile.opensdk.authapi.TeIDInfo;
import cn.eid.mobile.opensdk.openapi.req.ReqParams;
import cn.eid.mobile.opensdk.openapi.resp.StringResult;
import cn.eid.mobile.opensdk.openapi.resp.TeIDResultCode;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TeIDSignEngine {
    private String lastError = "";

    public static TeIDSignEngine eID_GetInstance(Context context) {
        return new TeIDSignEngine();
    }

    /** The eID's request packet: its carrier id with the service asking. */
    public long eID_GetInfo(ReqParams params, StringResult result) {
        TeIDInfo eID = TeIDAuthEngine.eID;
        if (eID == null) {
            lastError = "no eID";
            return TeIDResultCode.RC_01.getIndex();
        }
        String info = params.getServiceId() + ":" + eID.getIdcarrier();
        result.data = Base64.encodeToString(info.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return TeIDResultCode.RC_00.getIndex();
    }

    /** Signs the request with the eID's key (HMAC-SHA256 keyed by its carrier id), hex. */
    public long eID_PerformSign(String request, StringResult result) {
        TeIDInfo eID = TeIDAuthEngine.eID;
        if (eID == null || request == null || request.isEmpty()) {
            lastError = eID == null ? "no eID" : "empty request";
            return TeIDResultCode.RC_01.getIndex();
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(eID.getIdcarrier().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(request.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            result.data = sb.toString();
            return TeIDResultCode.RC_00.getIndex();
        } catch (Exception e) {
            lastError = e.toString();
            return TeIDResultCode.RC_01.getIndex();
        }
    }

    public String eID_GetLastError() {
        return lastError;
    }
}
