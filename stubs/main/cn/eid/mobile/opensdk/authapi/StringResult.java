// Stand-in for the phone eID SDK (auth API): a text answer of a call.
package cn.eid.mobile.opensdk.authapi;

public class StringResult {
    public String data;
}
