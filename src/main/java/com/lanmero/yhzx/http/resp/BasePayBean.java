/*
 * Holds the pricing terms that PayBill and UserPayBean inherit: a description, a minimum amount, a
 * flat discount amount, a maximum discount, a discount figure and an int mode. Each field has a
 * plain getter and setter that store values without checks. Implementing Serializable lets these
 * fields, and those of subclasses, travel with the object.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

/**
 * The money fields are plain doubles, so amounts such as 0.1 are held as binary approximations,
 * and sums built from them may drift by tiny fractions.
 */
public class BasePayBean implements Serializable {


    /**
     * 服务说明
     */
    private String sale_desc;
    /**
     * 最低使用金额
     */
    private double min_pay_price;
    /**
     * 优惠金额
     */
    private double sale_price;
    /**
     * 最高优惠金额
     */
    private double max_sale_price;
    /**
     * 优惠折额
     */
    private double sale_discount;
    /**
     * 结算方式
     */
    private int pay_mode;

    public String getSale_desc() {
        return sale_desc;
    }

    public void setSale_desc(String sale_desc) {
        this.sale_desc = sale_desc;
    }

    public double getMin_pay_price() {
        return min_pay_price;
    }

    public void setMin_pay_price(double min_pay_price) {
        this.min_pay_price = min_pay_price;
    }

    public double getSale_price() {
        return sale_price;
    }

    public void setSale_price(double sale_price) {
        this.sale_price = sale_price;
    }

    public double getMax_sale_price() {
        return max_sale_price;
    }

    public void setMax_sale_price(double max_sale_price) {
        this.max_sale_price = max_sale_price;
    }

    public double getSale_discount() {
        return sale_discount;
    }

    public void setSale_discount(double sale_discount) {
        this.sale_discount = sale_discount;
    }

    public int getPay_mode() {
        return pay_mode;
    }

    public void setPay_mode(int pay_mode) {
        this.pay_mode = pay_mode;
    }


}
