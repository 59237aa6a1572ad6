/*
 * One user message: ids, status, an open type, title, text, link, target id and creation time,
 * with json_content typed as FocusInfo.JsonContent. All fields are read-only.
 */
package com.lanmero.yhzx.http.resp;

/**
 * Unlike FocusInfo, json_content arrives here as a JSON object; only is_activity is read.
 */
public class MyMessageInfo {

    /**
     * mid is a long and id is an int. They are separate values, and neither is derived from the
     * other.
     */
    private long mid;
    private int id;
    private int status;
    private int open_type;
    private String title;
    private String content;
    private String url;
    private int target_id;
    /**
     * Null when the response omits the object, so check it before calling getIs_activity().
     */
    private FocusInfo.JsonContent json_content;
    private String create_time;

    public long getMid() {
        return mid;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getOpen_type() {
        return open_type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public int getTarget_id() {
        return target_id;
    }

    public FocusInfo.JsonContent getJson_content() {
        return json_content;
    }

    public String getCreate_time() {
        return create_time;
    }
}
