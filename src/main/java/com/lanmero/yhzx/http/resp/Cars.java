/*
 * Id and name pair listed by CashCoupon and Products, and Serializable like both of them.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

public class Cars implements Serializable {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
