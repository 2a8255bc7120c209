// Stand-in for the phone eID SDK (open API): result codes of its calls.
package cn.eid.mobile.opensdk.openapi.resp;

public enum TeIDResultCode {
    RC_00(0L), RC_01(1L);

    private final long index;

    TeIDResultCode(long index) {
        this.index = index;
    }

    public long getIndex() {
        return index;
    }
}
