package com.lanmero.yhzx.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanmero.yhzx.common.Constants;

/**
 * Keeps the push client's settings in the client_preferences file, beside the XMPP user and
 * password that login stores there, and starts NotificationService. The push server's host, port
 * and api key are the app's settings (manifest meta-data xmpp_host, xmpp_port, push_api_key); the
 * activity that starts push is the callback activity, opened for a message that names no screen.
 */
public class ServiceManager {

	private final Context context;
	private final SharedPreferences sharedPrefs;

	public ServiceManager(Context context) {
		this.context = context;
		sharedPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		Bundle meta;
		try {
			meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(Constants.API_KEY, meta.getString("push_api_key"));
		editor.putString(Constants.XMPP_HOST, meta.getString("xmpp_host"));
		editor.putInt(Constants.XMPP_PORT, meta.getInt("xmpp_port"));
		if (context instanceof Activity) {
			editor.putString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, context.getPackageName());
			editor.putString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, context.getClass().getName());
		}
		editor.commit();
	}

	public void setNotificationIcon(int iconId) {
		sharedPrefs.edit().putInt(Constants.NOTIFICATION_ICON, iconId).commit();
	}

	public void startService() {
		context.startService(new Intent(context, NotificationService.class));
	}
}
