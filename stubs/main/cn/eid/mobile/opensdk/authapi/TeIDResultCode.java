// Stand-in for the phone eID SDK (auth API): result codes of its calls.
package cn.eid.mobile.opensdk.authapi;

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
