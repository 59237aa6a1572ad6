/* Stand-in for the Baidu location SDK: one location fix, as LocationClient reports it. */
package com.baidu.location;

import android.text.TextUtils;

public class BDLocation {
    double latitude;
    double longitude;
    int locType;
    int satelliteNumber;
    String province;
    String city;
    String district;
    String street;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** 61 for a GPS fix, 161 for a network fix, 62 to 68 for no fix. */
    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    /** The whole address: province, city (when it is not the province itself), district and street. */
    public String getAddrStr() {
        StringBuilder sb = new StringBuilder();
        String cityPart = TextUtils.equals(city, province) ? null : city;
        for (String part : new String[] { province, cityPart, district, street }) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
