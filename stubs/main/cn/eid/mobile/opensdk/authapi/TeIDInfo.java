// Stand-in for the phone eID SDK (auth API): the information of the one eID the stand-in holds.
package cn.eid.mobile.opensdk.authapi;

import java.util.Map;

import org.json.JSONObject;

public class TeIDInfo {
    private final String idcarrier;

    public TeIDInfo(String idcarrier) {
        this.idcarrier = idcarrier;
    }

    public String getIdcarrier() {
        return idcarrier;
    }

    public String toJSONString() {
        return new JSONObject(Map.of("idcarrier", idcarrier)).toString();
    }
}
