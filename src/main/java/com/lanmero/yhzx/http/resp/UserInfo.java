/*
 * The user's profile: ids, nickname, portrait, sex, area code, memo, XMPP login and cars. Only
 * user_id and cars have setters, so those are the two fields that client code can change after
 * deserialization.
 */
package com.lanmero.yhzx.http.resp;

import java.util.List;

public class UserInfo {

    private int user_id;
    private long mt;
    private String nickname;
    private String portrait;
    private int sex;
    private int area_code;
    private String memo;
    private String xmpp_user;
    private String xmpp_pwd;
    /**
     * Null when the key is absent. setCars keeps the given list itself, not a copy, so later
     * changes to that list show here too.
     */
    private List<CarInfo> cars;

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public long getMt() {
        return mt;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPortrait() {
        return portrait;
    }

    public int getSex() {
        return sex;
    }

    public int getArea_code() {
        return area_code;
    }

    public String getMemo() {
        return memo;
    }

    public String getXmpp_user() {
        return xmpp_user;
    }

    public String getXmpp_pwd() {
        return xmpp_pwd;
    }

    public List<CarInfo> getCars() {
        return cars;
    }

    public void setCars(List<CarInfo> cars) {
        this.cars = cars;
    }
}
