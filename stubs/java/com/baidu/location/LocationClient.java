/*
 * Stand-in for the Baidu location SDK's client, a device stand-in: there is no positioning here. Each
 * requestLocation() of a started client delivers, on the main thread, to every registered listener a
 * network fix (type 161) at the position set in the app's manifest meta-data: location_latitude,
 * location_longitude, location_province, location_city, location_district and location_street.
 */
package com.baidu.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    /** The options do not change the stand-in's fix. */
    public void setLocOption(LocationClientOption option) {
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public void requestLocation() {
        if (!mStarted) {
            return;
        }
        final BDLocation location = readSetPosition();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    private BDLocation readSetPosition() {
        BDLocation location = new BDLocation();
        try {
            Bundle meta = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            location.latitude = Double.parseDouble(String.valueOf(meta.get("location_latitude")));
            location.longitude = Double.parseDouble(String.valueOf(meta.get("location_longitude")));
            location.province = meta.getString("location_province");
            location.city = meta.getString("location_city");
            location.district = meta.getString("location_district");
            location.street = meta.getString("location_street");
            location.locType = 161;
        } catch (Exception e) {
            // no position set: a failed fix
            location.locType = 62;
        }
        return location;
    }
}
