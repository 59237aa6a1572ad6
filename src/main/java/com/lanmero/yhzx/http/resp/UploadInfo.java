/*
 * Upload result: an int state and the resulting URL.
 */
package com.lanmero.yhzx.http.resp;

public class UploadInfo {

    private int state;
    private String url;

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }
}
