/*
 * notify reads the display flags, may toast the text, and posts a notification keyed by the
 * message id. A tap on it broadcasts a copy of the incoming intent back to this receiver. open
 * maps the message's open type to a target screen and its extras, falls back to the stored
 * callback activity, and starts it in a new task.
 */
package com.lanmero.yhzx.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.lanmero.yhzx.CommonWebViewActivity;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.health.FavoriteActivity;
import com.lanmero.yhzx.http.resp.MyMessageInfo;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.CoinsActivity;
import com.lanmero.yhzx.me.MyFollowStoreListActivity;
import com.lanmero.yhzx.me.MyOrderDetailActivity;
import com.lanmero.yhzx.me.MyOrderListActivity;
import com.lanmero.yhzx.me.MyVouchersListActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.ToastUtils;

/**
 * ACTION_SHOW_NOTIFICATION: posts the pushed message as a notification, as the SETTINGS_* flags in
 * client_preferences allow. ACTION_NOTIFICATION_CLICKED: opens the screen that
 * MyMessageListActivity opens for the message (the notification's uri is the message as
 * getMyMessage lists it), telling it to mark the message read.
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (Constants.ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
			notify(context, intent);
		} else if (Constants.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
			// The uri extra holds the message as JSON, parsed with Gson.
			open(context, new Gson().fromJson(intent.getStringExtra(Constants.NOTIFICATION_URI), MyMessageInfo.class));
		}
	}

	private void notify(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String message = intent.getStringExtra(Constants.NOTIFICATION_MESSAGE);
		// Toasts are off unless enabled, while notification, sound and vibration are on unless
		// disabled.
		if (prefs.getBoolean(Constants.SETTINGS_TOAST_ENABLED, false)) {
			ToastUtils.show(context, message);
		}
		if (!prefs.getBoolean(Constants.SETTINGS_NOTIFICATION_ENABLED, true)) {
			return;
		}
		// With sound and vibration both on, defaults is DEFAULT_SOUND | DEFAULT_VIBRATE; with both
		// off it stays 0.
		int defaults = 0;
		if (prefs.getBoolean(Constants.SETTINGS_SOUND_ENABLED, true)) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (prefs.getBoolean(Constants.SETTINGS_VIBRATE_ENABLED, true)) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		// A value that is not a number throws NumberFormatException, and no notification is
		// posted.
		int id = Integer.parseInt(intent.getStringExtra(Constants.NOTIFICATION_ID));
		// The copy keeps every extra, including the message JSON, and changes only the action, so
		// the tap lands in onReceive's second branch.
		Intent clicked = new Intent(intent).setAction(Constants.ACTION_NOTIFICATION_CLICKED);
		// The message id is both the request code and the notification id. With a repeated id,
		// FLAG_UPDATE_CURRENT replaces the extras, and the new notification replaces the old one.
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(prefs.getInt(Constants.NOTIFICATION_ICON, 0))
				.setContentTitle(intent.getStringExtra(Constants.NOTIFICATION_TITLE)).setContentText(message)
				.setDefaults(defaults).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getBroadcast(context, id, clicked, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private void open(Context context, MyMessageInfo msg) {
		Intent intent = new Intent();
		Class<?> screen;
		// Type 2 opens a link in another app. The other listed types pick a screen, and some of
		// them add an extra. Any unlisted type falls to the stored callback activity.
		switch (msg.getOpen_type()) {
		case 1:
			screen = CommonWebViewActivity.class;
			// Passed as plain text with every tag removed, so "<p>Hi</p>" becomes "Hi".
			intent.putExtra("key_message_content", msg.getContent().replaceAll("<[^>]+>", ""));
			break;
		case 2:
			// Returns here, so this case adds no read flag or message id.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.getUrl().trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return;
		case 3:
			screen = StoreDetailActivity.class;
			intent.putExtra("key_store_id", msg.getTarget_id());
			break;
		case 4:
			// A null json_content counts as not an activity, so such messages go to
			// CouponsDetailActivity.
			boolean activity = msg.getJson_content() != null && msg.getJson_content().getIs_activity() == 1;
			screen = activity ? DealsDetailActivity.class : CouponsDetailActivity.class;
			intent.putExtra("key_coupon_id", msg.getTarget_id());
			break;
		case 5:
			screen = MyOrderDetailActivity.class;
			intent.putExtra("key_order_id", msg.getTarget_id());
			break;
		case 1001:
			screen = MyVouchersListActivity.class;
			break;
		case 1002:
			screen = MyOrderListActivity.class;
			break;
		case 1003:
			screen = MyFollowStoreListActivity.class;
			break;
		case 1004:
			screen = FavoriteActivity.class;
			break;
		case 1005:
			screen = MainActivity.class;
			intent.putExtra("key_msg_type", 1);
			break;
		case 1006:
			screen = CoinsActivity.class;
			break;
		default:
			screen = null;
		}
		SharedPreferences prefs = context.getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (screen == null) {
			// Without a stored package this app's own is used; the class name defaults to an empty
			// string.
			intent.setClassName(prefs.getString(Constants.CALLBACK_ACTIVITY_PACKAGE_NAME, context.getPackageName()),
					prefs.getString(Constants.CALLBACK_ACTIVITY_CLASS_NAME, ""));
		} else {
			intent.setClass(context, screen);
		}
		intent.putExtra("key_notifier_read", true);
		intent.putExtra("key_message_id", msg.getId());
		// Needed because a receiver's context is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
