/*
 * Order id and order number pair, both read-only.
 */
package com.lanmero.yhzx.http.resp;

public class Order {

    private int order_id;
    private String order_no;

    public int getOrder_id() {
        return order_id;
    }

    public String getOrder_no() {
        return order_no;
    }
}
