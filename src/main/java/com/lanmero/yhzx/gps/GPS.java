package com.lanmero.yhzx.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.lanmero.yhzx.log.Logger;

import java.util.ArrayList;

/**
 * Singleton that wraps one LocationClient. It keeps the last known location in _last_loc, saves it
 * to shared preferences in updateLocationByServer, and passes each result to every registered
 * listener.
 */
public class GPS implements BDLocationListener {
	private static GPS _inst = null;

	private String _cached_loc_key = "cached_location";

	private String _cached_loc_filename = "android.os.Parcelable.cached_loc_filename";

	private boolean _req_token = true; // Request GPS only when true

	private long _last_update_ts = 0L; // The timestamp of the last
										// gps message received.

	private int location_refresh_interval = 500;

	private int gps_req_once_timeout = 10000; // ms

	private int location_delay = 600; // seconds between repeated requests

	private int location_req_min_interval = 3; // The minimum query interval,
												// seconds

	private MyLocation _last_loc = null;

	private SharedPreferences _prf = null;

	private Context _cxt = null;

	private LocationClient _lc = null;

	private ArrayList<MyLocationListener> _listener_list = new ArrayList<MyLocationListener>();

	private Logger log = Logger.getLogger();

	private long _req_ts_start = System.currentTimeMillis()
			/ 1000L;
	private boolean _is_fast = false;

	public interface MyLocationListener {
		public void onReceiveLocation(MyLocation loc);
	}

	private GPS() {

	}

	public static GPS getInstance() {

		if (_inst == null) {
			_inst = new GPS();
		}

		return _inst;
	}

	public void init(Context cxt) {

		this._cxt = cxt; // save the context
		this._lc = new LocationClient(_cxt); // init LocationClient

		this._prf = _cxt.getSharedPreferences(_cached_loc_filename,
				Context.MODE_PRIVATE); // init shared preferences

		// try to get the cached location
		String cached_location_str = _prf.getString(_cached_loc_key, "");

		if (cached_location_str != "") {
			Gson gson = new Gson();
			// A cached string that fails to parse falls back to the zero default below.
			try {
				_last_loc = gson.fromJson(cached_location_str,
						MyLocation.class);
			} catch (Exception e) {
				_last_loc = null;
			}
		}

		// If no cached location
		if (_last_loc == null) {
			// set default value of _last_loc
			_last_loc = new MyLocation();
			// Zero coordinates mark the location as empty. onReceiveLocation copies a fix into
			// _last_loc only while latitude or longitude is within 0.01 of zero.
			_last_loc.getBdLoc().setLatitude(0);
			_last_loc.getBdLoc().setLongitude(0);
			_last_loc.getBdLoc().setLocType(161);
		}

		// register the default listener
		this._lc.registerLocationListener(this);
		// init options
		setOptions(
				com.baidu.location.LocationClientOption.LocationMode.Hight_Accuracy,
				location_refresh_interval);
	}

	/**
	 * A running client is stopped first so the new options apply when it is next started.
	 */
	private void setOptions(
			com.baidu.location.LocationClientOption.LocationMode mode, int span) {
		if (_lc != null) {

			if (_lc.isStarted()) {
				_lc.stop();
			}

			LocationClientOption option = new LocationClientOption();

			option.setLocationMode(mode);

			option.setIsNeedAddress(true);
			option.setIgnoreKillProcess(true);
			option.SetIgnoreCacheException(true);
			option.setCoorType("bd09ll");
			option.setTimeOut(5000);

			_lc.setLocOption(option);
		}
	}

	/**
	 * A null listener clears all listeners and stops the client. Otherwise only that listener is
	 * removed and the client keeps running.
	 */
	public void stopLocation(MyLocationListener myListener) {
		if (myListener == null) {

			this.messageHandler.removeCallbacksAndMessages(null);
			this._req_token = true;

			if (this._listener_list != null) {
				this._listener_list.clear();
			}

			if (this._lc != null) {
				if (this._lc.isStarted()) {
					this._lc.stop();
				}
			}
		}

		else {
			this.removeListener(myListener); // Stop the listener by removing it
												// from the list of listeners.
		}

	}

	public MyLocation syncRequestLocation() {
		return _last_loc;
	}

	public void requestLocation(MyLocationListener myListener, boolean isfast) {

		this.addListener(myListener);// Register the listener
		// Within 3 s of the last result the cached location is returned at once. With the last
		// update at 100 s, a request at 102 s is served from the cache and one at 103 s starts a
		// new request. The listener stays registered either way and also gets later results.
		long current = System.currentTimeMillis() / 1000L;

		// If the interval since the last update is less than the
		// minimum threshold
		if ((current - _last_update_ts) < location_req_min_interval) {
			if (myListener != null) {
				myListener.onReceiveLocation(_last_loc);
			}
		} else {
			if (this._lc == null) {
				log.e("remember to call init() first");
			} else {
				if (!this._lc.isStarted()) // If GPS is not working
				{
					this._lc.start();
				}

				// if the request token is available.
				if (_req_token) {

					this._is_fast = isfast;

					// Check if the location service is available.
					if (!is_gps_open()) {
						this._is_fast = true; // If not, no need to query
												// again.
					}

					// Take the token
					this._req_ts_start = System.currentTimeMillis()
							/ 1000L;
					// Taking the token blocks further requests until onReceiveLocation stops the
					// client and returns it. Requests made meanwhile only register their listener.
					this._req_token = false;

					this._lc.requestLocation();
					log.i("Start new gps request");
				} else {
					log.i("no token gps request cancelled");
				}
			}
		}
	}

	// Get the current position
	@Override
	public void onReceiveLocation(BDLocation location) {

		log.i("onReceiveLocation");
		// A result arrived, so the pending fallback (message 1) is no longer needed.
		messageHandler.removeMessages(1);
		// Only a GPS or network fix replaces the stored location; a null or invalid result keeps it.
		if (location != null && (location.getLocType() == 61 || location.getLocType() == 161)) {
			this._last_loc.setBdLoc(location);
		}

		// A slow request whose result is null or not a network fix, within 3 s of its start, asks
		// once more right away (message 0). It also arms a fallback after gps_req_once_timeout (10
		// s) that reports the stored location. The token stays taken meanwhile.
		if (_is_fast == false) { // If this is not a fast query.
			long current = System.currentTimeMillis()
					/ 1000L;
			if (location != null) {
				// If the result is not a network location and the request
				// started only moments ago, query again
				if (location.getLocType() != 161
						&& (current - _req_ts_start) <= 3) {
					messageHandler
							.sendEmptyMessage(0);
					messageHandler.sendEmptyMessageDelayed(
							1,
							gps_req_once_timeout);
					return;
				}
			} else {
				if ((current - _req_ts_start) <= 3) {
					messageHandler
							.sendEmptyMessage(0);
					messageHandler.sendEmptyMessageDelayed(
							1,
							gps_req_once_timeout);
					return;
				}
			}
		}

		// stop gps.

		this._lc.stop();

		// return the request token
		this._req_token = true;

		if (location != null) {
			final int ecode = location.getLocType();
			log.i("gps ecode|lat|lng" + ecode + "|" + location.getLatitude()
					+ "|" + location.getLongitude() + " | " + is_gps_open());

			this._last_update_ts = System.currentTimeMillis()
					/ 1000L;

			switch (ecode) {

			case 61: // gps result

				// copy only when the last location is empty
				if (Math.abs(_last_loc.getBdLoc().getLatitude()) < 0.01
						|| Math.abs(_last_loc.getBdLoc().getLongitude()) < 0.01) {
					// copy all data
					this._last_loc.getBdLoc().setLatitude(
							location.getLatitude());
					this._last_loc.getBdLoc().setLongitude(
							location.getLongitude());
					this._last_loc.getBdLoc().setSatelliteNumber(
							location.getSatelliteNumber());
					this._last_loc.getBdLoc().setLocType(
							location.getLocType());
				}

				break;

			case 62:
			case 63:
			case 65:
			case 66:
			case 67:
			case 68:
				log.i("Invalid result, ignored");
				break;

			case 161: // network result

				// copy only when the last location is empty
				if (Math.abs(_last_loc.getBdLoc().getLatitude()) < 0.01
						|| Math.abs(_last_loc.getBdLoc().getLongitude()) < 0.01) {
					// copy all data
					this._last_loc.getBdLoc().setLatitude(
							location.getLatitude());
					this._last_loc.getBdLoc().setLongitude(
							location.getLongitude());
					this._last_loc.getBdLoc().setLocType(
							location.getLocType());

					this._last_loc.setProvince(location.getProvince());
					this._last_loc.setCity(location.getCity());
					this._last_loc.setDistrict(location.getDistrict());
					this._last_loc.setStreet(location.getStreet());


				}

				break;

			default:
				log.i("Server error");
				break;
			}
		} else {
			log.i("LOCATION IS NULL");
		}



		// Build location object
		MyLocation myLoc;

		// Listeners get a fresh object only for types 61 or 161 whose latitude and longitude are
		// both at least 0.01 away from 0 and from 1. A latitude of 1.005, for example, falls back
		// to _last_loc.
		if (location != null
				&& (location.getLocType() == 161 || location
						.getLocType() == 61)
				&& !(Math.abs(location.getLatitude()) < 0.01)
				&& !(Math.abs(location.getLatitude() - 1.0) < 0.01)
				&& !(Math.abs(location.getLongitude()) < 0.01)
				&& !(Math.abs(location.getLongitude() - 1.0) < 0.01)) {

			myLoc = new MyLocation();
			myLoc.setIs_gps_open(is_gps_open());
			myLoc.setProvince(location.getProvince());
			myLoc.setCity(location.getCity());
			myLoc.setDistrict(location.getDistrict());
			myLoc.setStreet(location.getStreet());
			myLoc.setBdLoc(location);

		} else {
			// If not provide valid data
			myLoc = _last_loc; // Just return the old data.
		}

		for (int i = 0; i < this._listener_list.size(); i++) {
			this._listener_list.get(i).onReceiveLocation(myLoc);
		}

		// Only one repeat is ever pending. Every result schedules a new slow request after
		// location_delay seconds, so 600 gives 600000 ms.
		this.messageHandler
				.removeMessages(2);
		this.messageHandler.sendEmptyMessageDelayed(
				2, location_delay * 1000);
	}

	private boolean is_gps_open() {
		return true;
	}

	/**
	 * Adding a listener that is already registered (by equals) does nothing, so repeated
	 * requestLocation calls do not duplicate callbacks.
	 */
	private void addListener(MyLocationListener lis) {
		if (lis != null) {
			for (int i = 0; i < this._listener_list.size(); i++) {
				if (lis.equals(this._listener_list.get(i))) {
					return;
				}
			}

			this._listener_list.add(lis);
		}
	}

	private void removeListener(MyLocationListener lis) {
		if (lis != null) {
			for (int i = 0; i < this._listener_list.size(); i++) {
				if (lis.equals(this._listener_list.get(i))) {
					this._listener_list.remove(i);
					return;
				}
			}
		}
	}

	/** Message handler: 0 requests once, 1 reports the last location, 2 starts a new request */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log.i("gps handle: msg " + msg.what);
			switch (msg.what) {
			case 0:
				log.i("requestLocation");
				GPS.this._lc.requestLocation();
				break;

			case 1:
				GPS.this.onReceiveLocation(_last_loc.getBdLoc());
				break;
			case 2:
				GPS.this.requestLocation(null, false);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Seconds; used the next time a repeat is scheduled.
	 */
	public void setLocationDelay(int delay) {
		this.location_delay = delay;
	}

	/**
	 * latlng is "lat:lng" and addr is "province:city:district:street", for example "31.2:121.5".
	 * Both coordinates parse before either is set. Address parts are set in order, so a two-part
	 * addr sets province and city before failing. The cache is written even when both arguments
	 * are empty.
	 */
	public void updateLocationByServer(String latlng, String addr) {
		if (latlng != null && !"".equals(latlng)) {
			try {
				String[] LatlngArr = latlng.split(":");
				double lat = Double.parseDouble(LatlngArr[0]);
				double lng = Double.parseDouble(LatlngArr[1]);

				this._last_loc.getBdLoc().setLatitude(lat);
				this._last_loc.getBdLoc().setLongitude(lng);
			} catch (Exception e) {
				Logger.getLogger().e(e.toString());
			}
		}

		if (addr != null && !"".equals(addr)) {
			try {
				String[] addrArr = addr.split(":");
				this._last_loc.setProvince(addrArr[0]);
				this._last_loc.setCity(addrArr[1]);
				this._last_loc.setDistrict(addrArr[2]);
				this._last_loc.setStreet(addrArr[3]);
			} catch (Exception e) {
				Logger.getLogger().e(e.toString());
			}
		}

		try {
			String cached_loc_str = new Gson().toJson(_last_loc);
			_prf.edit().putString(_cached_loc_key, cached_loc_str).commit();
		} catch (Exception e) {
			Logger.getLogger().e(e.toString());
		}
	}
}
