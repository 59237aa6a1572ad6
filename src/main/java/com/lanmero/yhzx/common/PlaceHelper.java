/*
 * Seeds the province, city and district tables from the locations.dat asset. The constructor opens
 * a DbUtils handle. initLocationsIfNotExist parses the asset's JSON into the Places holder with
 * Gson, saves the three lists and then closes the handle.
 */
package com.lanmero.yhzx.common;

import android.content.Context;

import com.google.gson.Gson;
import com.lanmero.api.DbUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.City;
import com.lanmero.yhzx.db.model.District;
import com.lanmero.yhzx.db.model.Province;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.AssetUtils;

import java.util.List;

public class PlaceHelper {

    private DbUtils db;
    private Context context;

    public PlaceHelper(Context context) {
        this.context = context;
        db = com.lanmero.api.DbUtils.create(DbHelper.getDaoConfig(context));
    }

    public void initLocationsIfNotExist() {
        try {
            // The import runs only when none of the three tables exists; if any one exists, for
            // example Province alone, nothing is loaded.
            if (!db.tableIsExist(Province.class) && !db.tableIsExist(City.class) && !db.tableIsExist(District.class)) {
                db.configAllowTransaction(true);
                StringBuilder sb = AssetUtils.readFile(context, "locations.dat");
                Gson gson = new Gson();
                // Gson fills fields by name, so the JSON needs top-level arrays named provinces,
                // cities and districts; a missing array leaves its list null.
                Places locations = gson.fromJson(sb.toString(), Places.class);
                Logger.getLogger().d("province's count is:" + locations.getProvinces().size());
                Logger.getLogger().d("city's count is:" + locations.getCities().size());
                Logger.getLogger().d("districts count is:" + locations.getDistricts().size());
                db.saveAll(locations.getProvinces());
                db.saveAll(locations.getCities());
                db.saveAll(locations.getDistricts());
            }
        } catch (DbException e) {
            // Only DbException is caught here, and close below still runs after it. An exception
            // of any other type leaves the method before close.
            e.printStackTrace();
        }
        db.close();
    }


    /**
     * Gson target that mirrors the asset's top-level JSON object.
     */
    class Places {
        private List<Province> provinces;
        private List<City> cities;
        private List<District> districts;

        public List<Province> getProvinces() {
            return provinces;
        }

        public void setProvinces(List<Province> provinces) {
            this.provinces = provinces;
        }

        public List<City> getCities() {
            return cities;
        }

        public void setCities(List<City> cities) {
            this.cities = cities;
        }

        public List<District> getDistricts() {
            return districts;
        }

        public void setDistricts(List<District> districts) {
            this.districts = districts;
        }
    }

}
