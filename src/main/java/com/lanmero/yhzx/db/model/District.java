package com.lanmero.yhzx.db.model;

/** A place from assets/locations.dat; pid is the id of its city. */
public class District {

	private int id;
	private String name;
	private int pid;
}
