// Stand-in for the phone eID SDK (open API): a text answer of a call.
package cn.eid.mobile.opensdk.openapi.resp;

public class StringResult {
    public String data;
}
