/*
 * Publish entries with a total count, which is held apart from the list's size.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class PublishList {

    private int total_num;
    private List<Publish> list;

    public int getTotal_num() {
        return total_num;
    }

    public List<Publish> getList() {
        return list;
    }
}
