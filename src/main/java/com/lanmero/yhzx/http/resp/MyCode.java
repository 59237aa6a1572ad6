/*
 * Code record: an image, a message and the code itself, plus a separate message and image for
 * sharing.
 */
package com.lanmero.yhzx.http.resp;

public class MyCode {

    private String pic;
    private String msg;
    private String code;
    private String share_msg;
    private String share_pic;

    public String getPic() {
        return pic;
    }

    public String getMsg() {
        return msg;
    }

    public String getCode() {
        return code;
    }

    public String getShare_msg() {
        return share_msg;
    }

    public String getShare_pic() {
        return share_pic;
    }
}
