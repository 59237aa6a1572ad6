/*
 * One store: contact and text fields, position, distance, grade, a type code and payment flags,
 * plus images, coupons, products, comments and a pay bill. It is Serializable, so a store and its
 * nested lists can be passed in an Intent extra. Images, CashCoupon and Products implement
 * Serializable as well.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;
import java.util.List;

public class Stores implements Serializable {

    private int id;
    private String name;
    private String addr;
    private String tel;
    private String icon;
    /**
     * The getter uses the same spelling as the field, so callers must use getDescroption.
     */
    private String descroption;
    private String summary;
    private String office_hours;
    /**
     * lat and lng are float because they are sent as Intent extras read back with getFloatExtra.
     */
    private float lat;
    /**
     * A float keeps about 7 significant digits, so a coordinate such as 113.123456 comes back as
     * about 113.12346.
     */
    private float lng;
    private double distance;
    private double grade;
    private int store_type;
    /**
     * Int flags that read 0 both when sent as 0 and when the key is absent.
     */
    private int is_has_bill;
    private int is_online_pay;
    private List<Images> images;
    /**
     * CashCoupon lists Stores in turn, so the nesting can run store to coupon to store.
     */
    private List<CashCoupon> coupons;
    private List<Products> products;
    private Comments comments;
    private PayBill pay_bill;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }

    public String getTel() {
        return tel;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescroption() {
        return descroption;
    }

    public String getSummary() {
        return summary;
    }

    public String getOffice_hours() {
        return office_hours;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public double getDistance() {
        return distance;
    }

    public double getGrade() {
        return grade;
    }

    public int getStore_type() {
        return store_type;
    }

    public int getIs_has_bill() {
        return is_has_bill;
    }

    public int getIs_online_pay() {
        return is_online_pay;
    }

    public List<Images> getImages() {
        return images;
    }

    public List<CashCoupon> getCoupons() {
        return coupons;
    }

    public List<Products> getProducts() {
        return products;
    }

    public Comments getComments() {
        return comments;
    }

    public PayBill getPay_bill() {
        return pay_bill;
    }
}
