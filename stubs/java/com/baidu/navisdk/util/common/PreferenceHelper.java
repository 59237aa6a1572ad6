/* Stand-in for the Baidu navigation SDK's settings: kept in a shared preferences file of its own. */
package com.baidu.navisdk.util.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    private static PreferenceHelper sInstance;

    private final SharedPreferences mPreferences;

    private PreferenceHelper(Context context) {
        mPreferences = context.getSharedPreferences("navi_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreferenceHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
