/*
 * Wrapper for a list of PayRecord entries. It has no count field.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class PayRecordList {

    private List<PayRecord> list;

    public List<PayRecord> getList() {
        return list;
    }
}
