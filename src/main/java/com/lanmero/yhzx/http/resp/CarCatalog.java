package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

/**
 * id is a String: it is stored as a Car series/model id and parsed with Integer.parseInt for
 * a brand id.
 */
public class CarCatalog implements Serializable {

    private String id;
    private String name;
    private String letter;
    private String icon;
    private int has_children;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLetter() {
        return letter;
    }

    public String getIcon() {
        return icon;
    }

    public int getHas_children() {
        return has_children;
    }
}
