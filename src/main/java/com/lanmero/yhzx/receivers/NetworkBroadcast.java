package com.lanmero.yhzx.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.ToastUtils;

/**
 * Reacts to connectivity broadcasts; only the case where neither Wi-Fi nor mobile is connected
 * produces visible output.
 */
public class NetworkBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo.State wifiState = null;
		NetworkInfo.State mobileState = null;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 检查网络状态
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo returns null for a network type the device does not support. A null Wi-Fi
		// state then skips the first two branches; a null mobile state counts as not connected.
		if (info != null) {
			wifiState = info.getState();
		}
		Logger.getLogger().d("wifiState: " + wifiState);
		info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		Logger.getLogger().d("networkInfo: " + info);
		if (info != null) {
			mobileState = info.getState();
		}
		Logger.getLogger().d("mobileState: " + mobileState);
		if (wifiState != null && mobileState != null
				&& NetworkInfo.State.CONNECTED != wifiState
				&& NetworkInfo.State.CONNECTED == mobileState) {
			// 手机网络连接成功
		} else if (wifiState != null
				&& NetworkInfo.State.CONNECTED != wifiState
				&& NetworkInfo.State.CONNECTED != mobileState) {
			// 手机没有任何的网络
			if (null != AppLoader.getInstance()) {
				// Any exception here only prints a stack trace and no toast appears. This includes
				// no running task being returned.
				try {
					ActivityManager am = (ActivityManager) AppLoader
							.getInstance()
							.getSystemService(Context.ACTIVITY_SERVICE);
					List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(2);
					ComponentName cn = tasks.get(0).topActivity;
					ComponentName cn1 = tasks.size() > 1 ? tasks.get(1).topActivity : cn;
					// The toast appears only when this app's package is at the top of one of the
					// two most recent tasks.
					if (cn.getPackageName().equals("com.lanmero.yhzx")
							|| cn1.getPackageName().equals("com.lanmero.yhzx")) {
						ToastUtils.show(context,
								context.getString(R.string.network_not_conn)); // 用户看到的提示信息
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
			// 无线网络连接成功

		}
	}

}
