/*
 * Holds one page of cash coupons: a total count, an int has_next_page value and the CashCoupon
 * entries.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class MyCashCouponList {


    private int total_num;
    private int has_next_page;
    private List<CashCoupon> list;

    public int getTotal_num() {
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

    /**
     * Returns the list reference stored by setList, or null if setList was never called.
     */
    public List<CashCoupon> getList() {
        return list;
    }

    public void setList(List<CashCoupon> list) {
        this.list = list;
    }

    public int getHas_next_page() {
        return has_next_page;
    }

    public void setHas_next_page(int has_next_page) {
        this.has_next_page = has_next_page;
    }


}
