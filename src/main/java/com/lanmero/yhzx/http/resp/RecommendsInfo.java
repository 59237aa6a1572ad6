/*
 * Pairs a list of FocusInfo entries with a list of ServicesInfo entries; each is null until its
 * setter stores the given reference.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class RecommendsInfo {


    private List<FocusInfo> focus_info;
    private List<ServicesInfo> services_info;

    public List<FocusInfo> getFocus_info() {
        return focus_info;
    }

    public void setFocus_info(List<FocusInfo> focus_info) {
        this.focus_info = focus_info;
    }

    public List<ServicesInfo> getServices_info() {
        return services_info;
    }

    public void setServices_info(List<ServicesInfo> services_info) {
        this.services_info = services_info;
    }


}
