/*
 * Sub-service entry under Services.getChildren(), with a long id and a name, both settable.
 */
package com.lanmero.yhzx.http.resp;

public class Children {

    /**
     * A long, the same type as the parent's Services.service_id.
     */
    private long service_id;
    private String service_name;

    public long getService_id() {
        return service_id;
    }

    public void setService_id(long service_id) {
        this.service_id = service_id;
    }

    public String getService_name() {
        return service_name;
    }

    public void setService_name(String service_name) {
        this.service_name = service_name;
    }
}
