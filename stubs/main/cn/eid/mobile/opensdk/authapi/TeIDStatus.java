// Stand-in for the phone eID SDK (auth API): the status of one eID on the phone.
package cn.eid.mobile.opensdk.authapi;

public class TeIDStatus {
    private final TeIDInfo info;
    private boolean appReqCode;

    TeIDStatus(TeIDInfo info) {
        this.info = info;
    }

    void grantAppReqCode() {
        appReqCode = true;
    }

    public String getIssuer() {
        return "stand-in";
    }

    public TeIDType geteIDType() {
        return TeIDType.SE;
    }

    public TeIDAbilitiesTag geteIDAbilitiesTag() {
        return TeIDAbilitiesTag.AUTH;
    }

    /** The eID's information, given once the app's request code was fetched. */
    public TeIDInfo geteIDInfo() {
        return appReqCode ? info : null;
    }
}
