/*
 * Holds app-wide constants: a query service address, database name and version, page size,
 * external-storage cache paths, and keys and action strings for the client_preferences store and
 * notifications. The three path constants are computed once, when the class is first loaded.
 */
package com.lanmero.yhzx.common;

import android.os.Environment;

import com.lanmero.yhzx.AppLoader;

import java.io.File;

/**
 * 常量定义
 */
public class Constants {

    public static final String VIOLATION_QUERIES_URL = "http://m.cheshouye.com/api/weizhang/";

    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";

    /**
     * Declared as Object, so the int 1 is autoboxed to an Integer and callers get an Object, not
     * an int.
     */
    public static final Object APP_ID = 1;

    public static final int DB_VERSION = 4;
    public static final String DB_NAME = "yhzx.db";
    public static final int PAGE_SIZE = 10;

    public static final String SD_CARD = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Built from AppLoader.packageName as it stands at class load. With package p and storage root
     * /sdcard, the result is /sdcard/Android/data/p/cache, with no trailing separator.
     */
    public static final String CACHE_PATH = SD_CARD.concat(File.separator+"Android/data"+File.separator+ AppLoader.packageName+ File.separator+"cache");
    /**
     * Unlike CACHE_PATH, this ends in a separator, for example /sdcard/Android/data/p/cache/imgs/,
     * so a file name can be appended directly.
     */
    public static final String IMG_CACHE_PATH = CACHE_PATH.concat(File.separator+"imgs"+File.separator);

    public static final String WEIXIN_LOGIN_STATE = "wechat_login_state";


    /**
     * startPush in the activity base reads XMPP_USERNAME and XMPP_PASSWORD from the preferences
     * store with this name.
     */
    public static final String SHARED_PREFERENCE_NAME = "client_preferences";

    public static final String API_KEY = "API_KEY";
    public static final String VERSION = "VERSION";
    public static final String XMPP_HOST = "XMPP_HOST";
    public static final String XMPP_PORT = "XMPP_PORT";
    public static final String XMPP_USERNAME = "XMPP_USERNAME";
    public static final String XMPP_PASSWORD = "XMPP_PASSWORD";
    public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
    public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";
    public static final String SERVICE_NAME = "SERVICE_NAME";

    /** Notification title. */
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";

    /** Notification message. */
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";

    /** Notification icon. */
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";

    /** Notification id */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";

    public static final String NOTIFICATION_URI = "NOTIFICATION_URI";

    public static final String SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";

    public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";

    public static final String SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";

    public static final String SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";

    /**
     * These three action strings use a dotted form, which sets them apart from the bare key names
     * above.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.SHOW_NOTIFICATION";

    public static final String ACTION_NOTIFICATION_CLICKED = "org.androidpn.client.NOTIFICATION_CLICKED";

    public static final String ACTION_NOTIFICATION_CLEARED = "org.androidpn.client.NOTIFICATION_CLEARED";

}
