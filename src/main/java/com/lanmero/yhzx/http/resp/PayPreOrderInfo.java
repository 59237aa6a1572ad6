/*
 * A PreOrderInfo with one more field: the order id as an int.
 */
package com.lanmero.yhzx.http.resp;

public class PayPreOrderInfo extends PreOrderInfo {

    private int order_id;

    public int getOrder_id() {
        return order_id;
    }
}
