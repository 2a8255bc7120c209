// Stand-in for the phone eID SDK's auth engine: one eID held here (set by the caller, null for none).
package cn.eid.mobile.opensdk.authapi;

import android.content.Context;

public class TeIDAuthEngine {
    /** The eID this phone holds; null when it holds none. */
    public static volatile TeIDInfo eID;

    private String lastError = "";

    public static TeIDAuthEngine eID_GetInstance(Context context) {
        return new TeIDAuthEngine();
    }

    public long eID_GeteIDStatusList(ReqParams params, TeIDStatusList list) {
        TeIDInfo held = eID;
        if (held == null) {
            lastError = "no eID";
            return TeIDResultCode.RC_01.getIndex();
        }
        list.statusList.add(new TeIDStatus(held));
        return TeIDResultCode.RC_00.getIndex();
    }

    public long eID_GeteIDAppReqCode(TeIDStatus status, StringResult result) {
        status.grantAppReqCode();
        result.data = Integer.toHexString(status.geteIDInfo().getIdcarrier().hashCode());
        return TeIDResultCode.RC_00.getIndex();
    }

    public String eID_GetLastError() {
        return lastError;
    }
}
