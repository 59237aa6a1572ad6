/*
 * Adds an int is_valid value, 0 by default, to the BasePayBean terms; it is Serializable through
 * its parent.
 */
package com.lanmero.yhzx.http.resp;

public class UserPayBean extends BasePayBean {


    private int is_valid;


    public int getIs_valid() {
        return is_valid;
    }

    public void setIs_valid(int is_valid) {
        this.is_valid = is_valid;
    }


}
