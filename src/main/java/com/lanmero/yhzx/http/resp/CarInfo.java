/*
 * Read-only record for one car in UserInfo.getCars(): brand, series and model, each as an id and a
 * display name, plus a default flag and an icon. No constructor or setter assigns the fields, so
 * they hold only what deserialization put there.
 */
package com.lanmero.yhzx.http.resp;

public class CarInfo {

    private String brand_id;
    private String brand_name;
    private String series_id;
    private String series_name;
    private String model_id;
    private String model_name;
    /**
     * An int flag rather than a boolean; it reads 0 when the key was absent.
     */
    private int is_default;
    private String icon;

    public String getBrand_id() {
        return brand_id;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public String getSeries_id() {
        return series_id;
    }

    public String getSeries_name() {
        return series_name;
    }

    public String getModel_id() {
        return model_id;
    }

    public String getModel_name() {
        return model_name;
    }

    public int getIs_default() {
        return is_default;
    }

    public String getIcon() {
        return icon;
    }
}
