/*
 * Runs the splash screen: onCreate sets up the image loader and the push service, then posts
 * message 0 to mHandler, which drives a fixed sequence of stages. A worker thread seeds location
 * data (0). A two-second fade-in then starts and fetches the splash image URL (1). An optional
 * countdown shows that image (2). Finally the seller preferences are reset and jump2Activity picks
 * the next screen (3). isInsertSuccess and isGetDataSuccess must both be true before a jump2*
 * method starts an activity. getBasicInfo and getSnOwener write the same seller preferences and
 * call the same jump.
 */
package com.lanmero.yhzx.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.baidu.mapapi.SDKInitializer;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.common.PlaceHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.launch.resp.LaunchResp;
import com.lanmero.yhzx.launch.resp.ShopInfo;
import com.lanmero.yhzx.launch.resp.SnShopInfo;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.user.PerfectActivity;
import com.lanmero.yhzx.navigation.NavigationActivity;
import com.lanmero.yhzx.push.ServiceManager;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LaunchActivity extends Activity {

	/**
	 * Set when message 1 arrives, after location seeding, and checked by every jump2* method.
	 */
	private boolean isInsertSuccess = false;

	/**
	 * Set by each path that writes the seller preferences, right before it calls jump2Activity; it
	 * is the second gate of the jump2* methods.
	 */
	private boolean isGetDataSuccess = false;

	private BitmapUtils mBitmapUtils;

	/**
	 * Page name that onResume and onPause report to MobclickAgent.
	 */
	private final String mPageName = "LaunchActivity";

	@ViewInject(R.id.image)
	private ImageView mImage;

	/**
	 * Splash image URL taken from the "index_pic" entry of the config response; when it is empty,
	 * message 2 skips straight to message 3.
	 */
	private String value = "";;

	/**
	 * Countdown length in seconds while the fetched image is shown.
	 */
	private int defaultTimeDuration = 2;

	/**
	 * Seconds left in the countdown; 0 means none has started, so message 2 starts one, otherwise
	 * message 2 jumps at once.
	 */
	private int currentRestTime = 0;

	/**
	 * Set when the config request fails; its failure callback then posts message 2 itself, so the
	 * animation end must not post it again.
	 */
	private boolean isGetImageFail = false;
	
	/**
	 * Keeps jump2Main from starting MainActivity twice.
	 */
	private boolean isJump2Main = false;
	
	private boolean isJump2Activity = false;

	/**
	 * Built on the main thread in a field initializer, so it binds to the main looper; worker
	 * threads post here so that view and jump work runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// init db
			case 0:
				new Thread(new Runnable() {
					@Override
					public void run() {
						initDatabaseTable();
					}
				}).start();
				break;
			// get image
			case 1:
				// Marks seeding as done so that later jumps can pass their first gate.
				isInsertSuccess = true;
				AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
				aa.setDuration(2000);
				mImage.startAnimation(aa);
				// The config request starts as the fade begins, giving it the 2000 ms fade in
				// which to set value before message 2 reads it.
				aa.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						getLaunchImage();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						System.out.println("onAnimationEnd");
						// A failed fetch has already posted 2 from onFailure, so only the other
						// cases post it here.
						if(!isGetImageFail){
							mHandler.sendEmptyMessage(2);
						}
					}
				});
				break;
			// start rest
			case 2:
				// Example with value set and defaultTimeDuration 2: the thread sleeps 1 s and
				// counts down to 1, sleeps again to reach 0, leaves the loop and posts 3 about two
				// seconds after display starts.
				if (!TextUtils.isEmpty(value)) {
					if (currentRestTime == 0) {
						currentRestTime = defaultTimeDuration;
						new Thread(new Runnable() {
							@Override
							public void run() {
								do {
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
										mHandler.sendEmptyMessage(3);
									}
									currentRestTime--;
									Logger.getLogger().d(currentRestTime);
								} while (currentRestTime > 0);
								if (mHandler != null) {
									Message msg = mHandler.obtainMessage();
									msg.what = 3;
									mHandler.sendMessage(msg);
								}
							}
						}).start();
					} else {
						// A countdown already under way means message 2 came again, so the code
						// jumps now.
						mHandler.sendEmptyMessage(3);
					}
					// Display runs alongside the countdown; the launch drawable set in onCreate
					// shows while the image loads or if it fails.
					mBitmapUtils.display(mImage, value);
				} else {
					mHandler.sendEmptyMessage(3);
				}
				break;
			// reset store binding and jump
			case 3:
				// Clears the seller binding (store site closed, seller id 0), the same reset that
				// the failure paths use.
				PreferenceUtils.put("key_is_store_site_open", false);
				PreferenceUtils.put("key_seller_id", 0);
				isGetDataSuccess = true;
				jump2Activity();
				break;
			default:
				break;
			}
		}
	};
	
	private void startTiming(){
	}
	
	/**
	 * GET with 2000 ms timeouts; on success it scans the list and keeps in value the val of the
	 * matching entry. A non-success response or a null list leaves value unchanged, so the image
	 * stage later skips to the jump.
	 */
	private void getLaunchImage(){
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(2000);
		http.configSoTimeout(2000);
		http.configTimeout(2000);
		String url = UrlUtils.getUrl("getConfig", "001");
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (Parser.isSuccess(responseInfo)) {
							System.out.println(responseInfo.result);
							List<LaunchResp> list = Parser.toListEntity(responseInfo, LaunchResp.class);
							if (list !=null) {
								for (int i = 0; i < list.size(); i++) {
									LaunchResp launchResp = list.get(i);
									if (launchResp != null) {
										String name = launchResp.getName();
										// Each match overwrites value, so with duplicate entries
										// the last one wins.
										if (!TextUtils.isEmpty(name) && name.equals("index_pic")) {
											value = launchResp.getVal();
										}
									}
								}
								System.out.println("value: "+value);
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("getLaunchImage onFailure");
						// The flag is set first so that the animation's end listener does not post
						// a second message 2.
						isGetImageFail = true;
						mHandler.sendEmptyMessage(2);
					}

					@Override
					public void onCancelled() {
						ToastUtils.show(LaunchActivity.this, "Cancelled");
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);
		ViewUtils.inject(LaunchActivity.this);
		// Automatic duration tracking is off; onResume and onPause report the page by mPageName
		// instead.
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(LaunchActivity.this);
		mBitmapUtils = new BitmapUtils(LaunchActivity.this,
				Constants.IMG_CACHE_PATH);
		// The local launch drawable covers both the loading and the failed state, so the splash
		// always has an image.
		mBitmapUtils.configDefaultLoadingImage(R.drawable.launch);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.launch);
		mBitmapUtils.configDefaultConnectTimeout(2 * 1000);
		mBitmapUtils.configDefaultReadTimeout(2 * 1000);
		mBitmapUtils.configDiskCacheEnabled(true);
		// Cleared on each launch, before any seller lookup.
		PreferenceUtils.put("key_is_store_site_open", false);
		// Starts the stage sequence handled by mHandler.
		mHandler.sendEmptyMessage(0);
		startPush();
	}

	/**
	 * Starts the push service only when both XMPP credentials are already stored in
	 * client_preferences.
	 */
	private void startPush() {
		SharedPreferences sharedPrefs = getSharedPreferences("client_preferences", MODE_PRIVATE);
		String username = sharedPrefs.getString("XMPP_USERNAME", "");
		String password = sharedPrefs.getString("XMPP_PASSWORD", "");
		if( !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) ){
			ServiceManager serviceManager = new ServiceManager(LaunchActivity.this);
			serviceManager.setNotificationIcon(R.drawable.ic_launcher);
			serviceManager.startService();
		}		
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart(mPageName);
		com.umeng.analytics.MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(mPageName);
		com.umeng.analytics.MobclickAgent.onPause(this);
	}

	/**
	 * Runs on the worker thread from message 0; posting 1 hands control back to the main thread
	 * after seeding.
	 */
	public void initDatabaseTable() {
		PlaceHelper pHelper = new PlaceHelper(LaunchActivity.this);
	    pHelper.initLocationsIfNotExist();
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * 获取基本信息
	 */
	private void getBasicInfo() {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(2000);
		http.configSoTimeout(2000);
		http.configTimeout(2000);
		String url = "http://auth.example/v1/auth/create_auth";
		RequestParams params = new RequestParams();
		// The body is JSON with clientMac and clientIp; the IP comes from the network interfaces
		// first and falls back to the Wi-Fi connection info when they yield none.
		String macAddress = getLocalMacAddress();
		try {
			String ipAddress = getLocalIpAddress();
			if (TextUtils.isEmpty(ipAddress)) {
				ipAddress = getWIFILocalIpAdress(LaunchActivity.this);
			}
			JSONObject object = new JSONObject();
			object.put("clientMac", macAddress);
			object.put("clientIp", ipAddress);
			params.setBodyEntity(new StringEntity(object.toString()));
		} catch (Exception e) {
			// If building the body throws, the seller preferences are reset and the jump runs.
			e.printStackTrace();
			System.out.println("Exception 1");
			PreferenceUtils.put("key_is_store_site_open", false);
			PreferenceUtils.put("key_seller_id", 0);
			isGetDataSuccess = true;
			jump2Activity();
		}
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				System.out.println("onStart");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				System.out.println("onSuccess");
				try {
					// A sellerid of 0 or more opens the store site with that id. A negative one
					// with a non-empty snCode defers to getSnOwener. A non-success response, or
					// any exception while parsing, resets the preferences to closed and 0.
					if (Parser.isSuccess(responseInfo)) {
						Logger.getLogger().d(
								"LaunchActivity getBasicInfo onSuccess");
						ShopInfo shopInfo = Parser.toDataEntity(
								responseInfo, ShopInfo.class);
						int sellerid = shopInfo.getSellerId();
						String snCode = shopInfo.getSnCode();
						if (sellerid < 0) {
							if (!TextUtils.isEmpty(snCode)) {
								getSnOwener(snCode);
							}
						} else {
							PreferenceUtils.put("key_is_store_site_open",
									true);
							PreferenceUtils.put("key_seller_id",
									sellerid);
							isGetDataSuccess = true;
							jump2Activity();
						}
					} else {
						PreferenceUtils.put("key_is_store_site_open", false);
						PreferenceUtils.put("key_seller_id", 0);
						isGetDataSuccess = true;
						jump2Activity();
					}
				} catch (Exception e) {
					System.out.println("Exception 2");
					Log.e("Log", e.getMessage(), e);
					PreferenceUtils.put("key_is_store_site_open", false);
					PreferenceUtils.put("key_seller_id", 0);
					isGetDataSuccess = true;
					jump2Activity();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.println("onFailure");
				Logger.getLogger().d(
						"LaunchActivity getBasicInfo onFailure" + msg);
				PreferenceUtils.put("key_is_store_site_open", false);
				PreferenceUtils.put("key_seller_id", 0);
				isGetDataSuccess = true;
				jump2Activity();
			}

			@Override
			public void onCancelled() {
				ToastUtils.show(LaunchActivity.this, "Cancelled");
			}
		});
	}

	/**
	 * Looks up the store that owns the SN code, with 5000 ms timeouts. Success stores store_id as
	 * the seller id with the site open; a non-success response or a failure resets to closed and
	 * 0. Each case then calls jump2Activity.
	 */
	private void getSnOwener(String snCode) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5000);
		http.configSoTimeout(5000);
		http.configTimeout(5000);
		String url = UrlUtils.getUrl("getSnOwener", snCode);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (Parser.isSuccess(responseInfo)) {
							SnShopInfo snShopInfo = Parser.toDataEntity(responseInfo, SnShopInfo.class);
							int sellerId = snShopInfo.getStore_id();
							PreferenceUtils.put("key_is_store_site_open", true);
							PreferenceUtils.put("key_seller_id", sellerId);
							isGetDataSuccess = true;
							jump2Activity();
						} else {
							PreferenceUtils.put("key_is_store_site_open", false);
							PreferenceUtils.put("key_seller_id", 0);
							isGetDataSuccess = true;
							jump2Activity();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Logger.getLogger().d("LaunchActivity getSnOwener onFailure" + msg);
						PreferenceUtils.put("key_is_store_site_open",
								false);
						PreferenceUtils.put("key_seller_id",
								0);
						isGetDataSuccess = true;
						jump2Activity();
					}
				});
	}

	/**
	 * Returns whatever WifiInfo reports as the MAC address.
	 */
	private String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	private String getWIFILocalIpAdress(Context mContext) {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开启
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Android gives the IPv4 address as an int; formatIpAddress turns it into dotted text.
		int ipAddress = wifiInfo.getIpAddress();
		String ip = formatIpAddress(ipAddress);
		return ip;
	}

	/**
	 * Returns whether Wi-Fi is enabled; if the service call throws, it resets the seller
	 * preferences, runs the jump and returns false.
	 */
	private boolean getIsWifi() {
		boolean isWifi = false;
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			isWifi = wifiManager.isWifiEnabled();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getIsWifi Exception");
			PreferenceUtils.put("key_is_store_site_open", false);
			PreferenceUtils.put("key_seller_id", 0);
			isGetDataSuccess = true;
			jump2Activity();
		}
		return isWifi;
	}

	private String formatIpAddress(int ipAdress) {
		return (ipAdress & 0xFF) + "." + ((ipAdress >> 8) & 0xFF) + "."
				+ ((ipAdress >> 16) & 0xFF) + "." + (ipAdress >> 24 & 0xFF);
	}

	/**
	 * Walks every interface and returns the host address of the first one that is neither loopback
	 * nor link-local, which may be IPv4 or IPv6; returns null when none qualifies.
	 */
	private String getLocalIpAddress() throws Exception {
		String ipaddress = null;
		for (Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
					.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()
						&& !inetAddress.isLinkLocalAddress()) {
					ipaddress = inetAddress.getHostAddress().toString();
					return ipaddress;
				}
			}
		}
		return ipaddress;
	}

	/**
	 * Chosen when key_is_first is false; unlike jump2Main it has no once flag of its own and
	 * relies on the one in jump2Activity.
	 */
	private void jump2Navigation() {
		if (isInsertSuccess && isGetDataSuccess) {
			// The map SDK is initialized with the application context before the next screen
			// starts.
			SDKInitializer.initialize(getApplicationContext());
			Intent intent = new Intent(LaunchActivity.this,
					NavigationActivity.class);
			startActivity(intent);
			LaunchActivity.this.finish();
		}
	}

	private void jump2Main() {
		if (isInsertSuccess && isGetDataSuccess && !isJump2Main) {
			isJump2Main = true;
			SDKInitializer.initialize(getApplicationContext());
			Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
			startActivity(intent);
			LaunchActivity.this.finish();
		}
	}

	/**
	 * Runs its body at most once, and not once the splash is left, so repeated message 3s or late
	 * callbacks are harmless. Order: first launch goes to NavigationActivity. No user goes to Main.
	 * A user with a non-zero key_user_id and no cars goes to PerfectActivity. Otherwise it goes to
	 * Main.
	 */
	private void jump2Activity() {
		if (!isJump2Activity && !isFinishing()) {
			isJump2Activity = true;
			boolean isFirst = PreferenceUtils.getBoolean("key_is_first");
			if (!isFirst) {
				jump2Navigation();
			} else {
				// userId and the AppLoader user are checked separately, so a user object with a
				// userId of 0 still goes to Main.
				int userId = PreferenceUtils.getInt("key_user_id");
				AppLoader appLoader = AppLoader.getInstance();
				User user = appLoader.getUser_2();
				if(user == null) {
					jump2Main();
				} else {
					List<Car> cars = appLoader.getCars();
					if(userId != 0){
						if (cars != null && cars.size() > 0) {
							jump2Main();
						} else {
							System.out.println("启动页面没有获取到车辆信息，跳转到完善信息界面");
							jump2Perfect();
						}
					} else {
						jump2Main();
					}
				}			
				
			}
		}		
	}
	
	/**
	 * Opens PerfectActivity with key_activity_type 1 and key_name "LaunchActivity" as extras,
	 * under the same two gates as the other jumps, then finishes the splash.
	 */
	private void jump2Perfect() {
		if (isInsertSuccess && isGetDataSuccess) {
			SDKInitializer.initialize(getApplicationContext());
			Intent intent = new Intent(LaunchActivity.this,
					PerfectActivity.class);
			intent.putExtra("key_activity_type", 1);
			intent.putExtra("key_name", "LaunchActivity");
			startActivity(intent);
			LaunchActivity.this.finish();
		}
	}
	

}
