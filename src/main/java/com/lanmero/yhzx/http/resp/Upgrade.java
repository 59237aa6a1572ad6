/*
 * Upgrade notice: a link, a summary text and an int upgrade type whose values this class does not
 * interpret.
 */
package com.lanmero.yhzx.http.resp;

public class Upgrade {

    private String url;
    private String summary;
    private int upgrade_type;

    public String getUrl() {
        return url;
    }

    public String getSummary() {
        return summary;
    }

    public int getUpgrade_type() {
        return upgrade_type;
    }
}
