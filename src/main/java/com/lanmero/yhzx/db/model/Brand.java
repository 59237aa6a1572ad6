/*
 * Serializable bean of id, name, icon and letter; letter has a setter but no getter, so nothing
 * here reads it back.
 */
package com.lanmero.yhzx.db.model;

import java.io.Serializable;

public class Brand implements Serializable {

	private int id;
	private String name;
	private String icon;
	private String letter;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}
}
