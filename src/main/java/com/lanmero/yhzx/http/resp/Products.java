/*
 * One product: name, image, two prices, text blocks, a long service value, and a nested store, its
 * comments and the cars it fits. It is Serializable together with those nested types, so it can be
 * written inside MyOrderInfo or within Stores.getProducts().
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;
import java.util.List;

public class Products implements Serializable {

    private int id;
    private String name;
    private String image;
    private double price;
    private double original_price;
    private String detail;
    private String restitution;
    private String notice;
    /**
     * long, as passed to getOrderTime(int, long).
     */
    private long services;
    /**
     * Stores lists products in turn, so a product and its store can refer to each other. Java
     * serialization handles such cycles, but code that walks them by hand must stop.
     */
    private Stores store;
    private Comments comments;
    private List<Cars> cars;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public double getPrice() {
        return price;
    }

    public double getOriginal_price() {
        return original_price;
    }

    public String getDetail() {
        return detail;
    }

    public String getRestitution() {
        return restitution;
    }

    public String getNotice() {
        return notice;
    }

    public long getServices() {
        return services;
    }

    public Stores getStore() {
        return store;
    }

    public Comments getComments() {
        return comments;
    }

    public List<Cars> getCars() {
        return cars;
    }
}
