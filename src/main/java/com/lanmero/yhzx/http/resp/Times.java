/*
 * A single time entry held as a string, listed by ReserveTime.
 */
package com.lanmero.yhzx.http.resp;

public class Times {

    private String time;

    public String getTime() {
        return time;
    }
}
