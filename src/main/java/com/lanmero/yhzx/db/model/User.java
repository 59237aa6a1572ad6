/*
 * Bean for the local user row: id has only a getter, while sex and areaCode have only setters, so
 * nothing here reads them back.
 */
package com.lanmero.yhzx.db.model;

/** The signed-in user, saved locally (one row: the last user who signed in). */
public class User {

	private int id;
	/**
	 * AppLoader.loadUser looks this up against the stored key_user_id, and findFirst returns the
	 * first row with that uid when several match.
	 */
	private int uid;
	private String mobile;
	private String nickname;
	private String portrait;
	private int sex;
	private int areaCode;
	private String summary;

	public int getId() {
		return id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
