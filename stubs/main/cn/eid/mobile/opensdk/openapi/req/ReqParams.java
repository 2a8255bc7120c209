// Stand-in for the phone eID SDK (open API): request parameters of a call.
package cn.eid.mobile.opensdk.openapi.req;

public class ReqParams {
    private String serviceId;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
