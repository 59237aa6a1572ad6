/*
 * A service with a long id, a name and its sub-services (Children), whose ids are long too.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class Services {

    private long service_id;
    private String service_name;
    private List<Children> children;

    public long getService_id() {
        return service_id;
    }

    public String getService_name() {
        return service_name;
    }

    public List<Children> getChildren() {
        return children;
    }
}
