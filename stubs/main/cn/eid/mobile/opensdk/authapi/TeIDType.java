// Stand-in for the phone eID SDK (auth API): the kind of an eID.
package cn.eid.mobile.opensdk.authapi;

public enum TeIDType {
    SIM, SE
}
