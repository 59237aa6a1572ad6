/*
 * Holds eleven string fields and two int fields for a payment pre-order: app, partner, prepay and
 * seller identifiers, two key strings, a notify URL, an order number and prefix, a sign type and a
 * WAP pay URL, plus timeout and pay_type. Every field has a getter and setter that assign without
 * checks. Instances start empty and are filled field by field.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

public class PreOrderInfo implements Serializable {

    private String app_id;
    private String partner_id;
    private String prepay_id;
    private String app_pub_secret;
    private String app_pri_secret;
    private String seller_id;
    private String notify_url;
    private String pay_order_no;
    private String sign_type;
    private String wap_pay_url;
    private String order_prefix;
    private int timeout;
    private int pay_type;

    /**
     * The explicit no-argument constructor leaves every string null and both ints 0, so callers
     * must fill the fields through the setters afterward.
     */
    public PreOrderInfo() {

    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getPartner_id() {
        return partner_id;
    }

    public void setPartner_id(String partner_id) {
        this.partner_id = partner_id;
    }

    public String getPrepay_id() {
        return prepay_id;
    }

    public void setPrepay_id(String prepay_id) {
        this.prepay_id = prepay_id;
    }

    public String getApp_pub_secret() {
        return app_pub_secret;
    }

    public void setApp_pub_secret(String app_pub_secret) {
        this.app_pub_secret = app_pub_secret;
    }

    public String getApp_pri_secret() {
        return app_pri_secret;
    }

    public void setApp_pri_secret(String app_pri_secret) {
        this.app_pri_secret = app_pri_secret;
    }

    public String getSeller_id() {
        return seller_id;
    }

    public void setSeller_id(String seller_id) {
        this.seller_id = seller_id;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * This static accessor reads the version constant declared at the end of the class; Java
     * permits that because the constant belongs to the class, not to an instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public int getPay_type() {
        return pay_type;
    }

    public void setPay_type(int pay_type) {
        this.pay_type = pay_type;
    }

    public String getOrder_prefix() {
        return order_prefix;
    }

    public void setOrder_prefix(String order_prefix) {
        this.order_prefix = order_prefix;
    }

    public String getWap_pay_url() {
        return wap_pay_url;
    }

    public void setWap_pay_url(String wap_pay_url) {
        this.wap_pay_url = wap_pay_url;
    }

    public String getSign_type() {
        return sign_type;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public String getPay_order_no() {
        return pay_order_no;
    }

    public void setPay_order_no(String pay_order_no) {
        this.pay_order_no = pay_order_no;
    }

    /**
     * Java serialization uses this fixed version number to match stored and loaded forms; if it
     * changes, earlier serialized instances fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 1924602503067454137L;
}
