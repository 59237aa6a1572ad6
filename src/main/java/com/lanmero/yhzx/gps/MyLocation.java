/*
 * Bean pairing a Baidu BDLocation with province, city, district, street and a GPS-open flag; only
 * the BDLocation has a getter here.
 */
package com.lanmero.yhzx.gps;

import com.baidu.location.BDLocation;

/**
 * A position with its address; GPS caches it as JSON.
 */
public class MyLocation {

	/**
	 * Starts as an empty BDLocation, so getBdLoc returns an object, not null, until setBdLoc is
	 * given null.
	 */
	private BDLocation bdLoc = new BDLocation();
	private String province;
	private String city;
	private String district;
	private String street;
	private boolean is_gps_open;

	public BDLocation getBdLoc() {
		return bdLoc;
	}

	public void setBdLoc(BDLocation bdLoc) {
		this.bdLoc = bdLoc;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setIs_gps_open(boolean is_gps_open) {
		this.is_gps_open = is_gps_open;
	}
}
