/*
 * Favorites with their total count, which is held apart from the list's size.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class FavList {

    private int total_num;
    private List<Favorite> list;

    public int getTotal_num() {
        return total_num;
    }

    public List<Favorite> getList() {
        return list;
    }
}
