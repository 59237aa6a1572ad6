/*
 * Read-only coupon record, listed by GrabDeals and Stores.getCoupons(). Besides display text and
 * prices, it carries issue and claim counts, a per-user limit, time windows kept as strings, and
 * the stores and cars it applies to. The public isUse flag is the only field callers can change.
 * The class is Serializable, so a whole coupon, nested lists included, can be put in an Intent
 * extra.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;
import java.util.List;

public class CashCoupon implements Serializable {

    /**
     * Selection flag set in VouchersActivity. Not transient: it must survive the Intent back to
     * ReserveActivity, which reads it.
     */
    public boolean isUse;

    private int id;
    private String name;
    private String no;
    private String summary;
    private String head_pic;
    private String content;
    /**
     * Both prices are doubles, so compare them with a tolerance or format them rather than test
     * them with ==.
     */
    private double price;
    private double original_price;
    private int status;
    private int publish_type;
    private int store_id;
    private String store_name;
    private double distance;
    /**
     * Java serialization of a coupon also writes each element of these lists, so Stores and Cars
     * must stay Serializable. When a key is missing the list is null, not empty.
     */
    private List<Stores> stores;
    private List<Cars> cars;
    /**
     * long, like every other "key_service" extra (read with getLongExtra).
     */
    private long service_power;
    private int is_activity;
    /**
     * These counts are independent ints. Nothing here checks get_num against publish_num or
     * get_num_limit.
     */
    private int publish_num;
    private int get_num;
    private int get_num_limit;
    private int user_receive_num;
    /**
     * All five times are plain strings. Nothing here parses or orders them, so any window check is
     * left to the caller.
     */
    private String gain_start_time;
    private String gain_end_time;
    private String current_time;
    private String start_time;
    private String end_time;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNo() {
        return no;
    }

    public String getSummary() {
        return summary;
    }

    public String getHead_pic() {
        return head_pic;
    }

    public String getContent() {
        return content;
    }

    public double getPrice() {
        return price;
    }

    public double getOriginal_price() {
        return original_price;
    }

    public int getStatus() {
        return status;
    }

    public int getPublish_type() {
        return publish_type;
    }

    public int getStore_id() {
        return store_id;
    }

    public String getStore_name() {
        return store_name;
    }

    public double getDistance() {
        return distance;
    }

    public List<Stores> getStores() {
        return stores;
    }

    public List<Cars> getCars() {
        return cars;
    }

    public long getService_power() {
        return service_power;
    }

    public int getIs_activity() {
        return is_activity;
    }

    public int getPublish_num() {
        return publish_num;
    }

    public int getGet_num() {
        return get_num;
    }

    public int getGet_num_limit() {
        return get_num_limit;
    }

    public int getUser_receive_num() {
        return user_receive_num;
    }

    public String getGain_start_time() {
        return gain_start_time;
    }

    public String getGain_end_time() {
        return gain_end_time;
    }

    public String getCurrent_time() {
        return current_time;
    }

    public String getStart_time() {
        return start_time;
    }

    public String getEnd_time() {
        return end_time;
    }
}
