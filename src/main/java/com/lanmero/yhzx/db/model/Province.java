package com.lanmero.yhzx.db.model;

/** A place from assets/locations.dat. */
public class Province {

	private int id;
	private String name;
}
