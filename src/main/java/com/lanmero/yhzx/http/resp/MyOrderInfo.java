/*
 * Full order record: numbers and names, booking date and time, contact, prices, status codes,
 * payment mode, service, verification data and timestamps, with the store, the product and any
 * coupons nested inside. It is Serializable, so a whole order can go into an Intent extra.
 * Serializing it also writes the nested Stores, Products and Coupons objects, which implement
 * Serializable as well.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;
import java.util.List;

public class MyOrderInfo implements Serializable {

    private int id;
    private String order_no;
    private String order_name;
    private String order_date;
    private String order_time;
    private String product_name;
    private String product_detail;
    private String store_name;
    private String car_name;
    private String user_mobile;
    private String remark;
    /**
     * The amounts are doubles, so values such as 0.1 + 0.2 carry binary rounding. Format them for
     * display instead of comparing with ==.
     */
    private double actual_price;
    private double coins;
    private double rate;
    /**
     * These codes stay 0 when a key is absent, and that cannot be told apart from a 0 that was
     * actually sent.
     */
    private int status;
    private int is_comments;
    private int payment_mode;
    /**
     * long, as sent in the "key_service" extra.
     */
    private long service;
    private String service_code;
    private String verify_fail_reason;
    private String create_time;
    private String finish_time;
    /**
     * Null, not empty, when the key is missing, so a loop over it needs a check first.
     */
    private List<Coupons> coupons;
    /**
     * Kept apart from the flat store_name and product_name above. Nothing keeps the nested objects
     * and those strings in step.
     */
    private Stores store;
    private Products product;

    public int getId() {
        return id;
    }

    public String getOrder_no() {
        return order_no;
    }

    public String getOrder_name() {
        return order_name;
    }

    public String getOrder_date() {
        return order_date;
    }

    public String getOrder_time() {
        return order_time;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_detail() {
        return product_detail;
    }

    public String getStore_name() {
        return store_name;
    }

    public String getCar_name() {
        return car_name;
    }

    public String getUser_mobile() {
        return user_mobile;
    }

    public String getRemark() {
        return remark;
    }

    public double getActual_price() {
        return actual_price;
    }

    public double getCoins() {
        return coins;
    }

    public double getRate() {
        return rate;
    }

    public int getStatus() {
        return status;
    }

    public int getIs_comments() {
        return is_comments;
    }

    public int getPayment_mode() {
        return payment_mode;
    }

    public long getService() {
        return service;
    }

    public String getService_code() {
        return service_code;
    }

    public String getVerify_fail_reason() {
        return verify_fail_reason;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getFinish_time() {
        return finish_time;
    }

    public List<Coupons> getCoupons() {
        return coupons;
    }

    public Stores getStore() {
        return store;
    }

    public Products getProduct() {
        return product;
    }
}
