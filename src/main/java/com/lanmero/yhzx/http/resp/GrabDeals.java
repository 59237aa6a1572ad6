/*
 * Coupons with a total count, which is held apart from the list's size.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class GrabDeals {

    private int total_num;
    private List<CashCoupon> list;

    public int getTotal_num() {
        return total_num;
    }

    public List<CashCoupon> getList() {
        return list;
    }
}
