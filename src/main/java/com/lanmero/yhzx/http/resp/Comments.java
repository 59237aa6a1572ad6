/*
 * Comments for a store or product: a total count and the entries. total_num is stored apart from
 * the list's size, and nothing here ties the two together.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;
import java.util.List;

public class Comments implements Serializable {

    private int total_num;
    private List<CommentsList> list;

    public int getTotal_num() {
        return total_num;
    }

    public List<CommentsList> getList() {
        return list;
    }
}
