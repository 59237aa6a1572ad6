package com.lanmero.yhzx.http.resp;

/**
 * service_id is long because StoreListActivity reads the key_service extra with getLongExtra.
 */
public class ServicesInfo {

    private long service_id;
    private String service_name;

    public long getService_id() {
        return service_id;
    }

    public String getService_name() {
        return service_name;
    }
}
