/*
 * Groups a total order count, per-status counts held as StatusNum entries and the MyOrderInfo
 * entries; the class only holds them side by side.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class MyOrderList {


    private int total_num;
    private List<StatusNum> status_num;
    private List<MyOrderInfo> list;

    public int getTotal_num() {
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

    /**
     * Null until setStatus_num runs, because the setter keeps the passed reference as it is.
     */
    public List<StatusNum> getStatus_num() {
        return status_num;
    }

    public void setStatus_num(List<StatusNum> status_num) {
        this.status_num = status_num;
    }

    public List<MyOrderInfo> getList() {
        return list;
    }

    public void setList(List<MyOrderInfo> list) {
        this.list = list;
    }
}
