/*
 * One date with its weekday number and the Times entries listed for it.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class ReserveTime {

    private String date;
    private int week_day;
    private List<Times> times;

    public String getDate() {
        return date;
    }

    public int getWeek_day() {
        return week_day;
    }

    public List<Times> getTimes() {
        return times;
    }
}
