/*
 * One payment record: order number, store, time, listed and actual price, a sale description, a
 * status code and a refund flag, all read-only.
 */
package com.lanmero.yhzx.http.resp;

public class PayRecord {

    private int id;
    private String order_no;
    private String store_name;
    private String create_time;
    /**
     * Both prices are kept as sent. Any discount between them is not computed here.
     */
    private double price;
    private double actual_price;
    private String sale_desc;
    private int status;
    /**
     * An int flag rather than a boolean, and it also reads 0 when the key is missing.
     */
    private int is_refund_able;

    public int getId() {
        return id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getStore_name() {
        return store_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public double getPrice() {
        return price;
    }

    public double getActual_price() {
        return actual_price;
    }

    public String getSale_desc() {
        return sale_desc;
    }

    public int getStatus() {
        return status;
    }

    public int getIs_refund_able() {
        return is_refund_able;
    }
}
