package com.lanmero.yhzx.launch.resp;

/**
 * The store whose Wi-Fi the phone is on: its seller id, or its device's sn code.
 */
public class ShopInfo {

	private int sellerId;
	private String snCode;

	public int getSellerId() {
		return sellerId;
	}

	public String getSnCode() {
		return snCode;
	}
}
