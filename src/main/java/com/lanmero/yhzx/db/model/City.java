package com.lanmero.yhzx.db.model;

/** A place from assets/locations.dat; pid is the id of its province. id is the area code. */
public class City {

	private int id;
	private String name;
	private int pid;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
