// Stand-in for the phone eID SDK (auth API): request parameters of a call.
package cn.eid.mobile.opensdk.authapi;

public class ReqParams {
}
