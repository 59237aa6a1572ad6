package com.lanmero.yhzx.http.resp;

import java.io.Serializable;

/**
 * A single image URL, Serializable like the Stores that lists it.
 */
public class Images implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }
}
