/*
 * Carries one int value, is_followed, which reads 0 until it is set.
 */
package com.lanmero.yhzx.http.resp;

public class Followe {

    private int is_followed;

    public int getIs_followed() {
        return is_followed;
    }

    public void setIs_followed(int is_followed) {
        this.is_followed = is_followed;
    }
}
