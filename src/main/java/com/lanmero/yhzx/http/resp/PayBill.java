/*
 * Adds an int store_enable value to the pricing terms inherited from BasePayBean, and stays
 * Serializable.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

public class PayBill extends BasePayBean implements Serializable {

    private int store_enable;

    public int getStore_enable() {
        return store_enable;
    }

    public void setStore_enable(int store_enable) {
        this.store_enable = store_enable;
    }


}
