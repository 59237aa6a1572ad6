package com.lanmero.yhzx.launch.resp;

/**
 * The store that owns a device's sn code.
 */
public class SnShopInfo {

	private int store_id;

	public int getStore_id() {
		return store_id;
	}
}
