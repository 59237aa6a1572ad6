/*
 * Price-only coupon entry, as listed in MyOrderInfo.getCoupons().
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

public class Coupons implements Serializable {

    private double price;

    public double getPrice() {
        return price;
    }
}
