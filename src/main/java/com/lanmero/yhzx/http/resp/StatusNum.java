/*
 * A status value paired with a count.
 */
package com.lanmero.yhzx.http.resp;

public class StatusNum {

    private int status;
    private int num;

    public int getStatus() {
        return status;
    }

    public int getNum() {
        return num;
    }
}
