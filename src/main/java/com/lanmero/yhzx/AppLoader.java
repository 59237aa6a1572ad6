package com.lanmero.yhzx;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.lanmero.api.DbUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.http.resp.Services;
import com.lanmero.yhzx.utils.PreferenceUtils;

import java.util.List;
import java.util.Stack;

/**
 * The application: holds the signed-in user and cars, the open activities and the app-wide
 * flags, and starts location on create.
 */
public class AppLoader extends Application {

	private static AppLoader instance;

	/** Set in onCreate before anything loads Constants, whose cache paths are built from it. */
	public static String packageName;
	public static int versionCode;
	/** The manifest's UMENG_CHANNEL meta-data. */
	public static String umengChannel;

	private Stack<Activity> activities = new Stack<Activity>();
	private User user;
	private List<Car> cars;
	private List<Services> serviceList;
	private boolean updateStatus;
	private boolean upgrade;
	private String appId;

	public static AppLoader getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		packageName = getPackageName();
		try {
			versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
			umengChannel = getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		loadUser();
		GPS.getInstance().init(this);
	}

	/** The user saved at the last sign-in, and that user's cars, while key_user_id is set. */
	private void loadUser() {
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid == 0) {
			return;
		}
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
		try {
			user = db.findFirst(Selector.from(User.class).where("uid", "=", uid));
			cars = db.findAll(Selector.from(Car.class).where("uid", "=", uid));
		} catch (DbException e) {
			e.printStackTrace();
		}
		db.close();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** The activity added last and not yet removed, or null. */
	public Activity currentActivity() {
		return activities.isEmpty() ? null : activities.lastElement();
	}

	public User getUser_2() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public List<Car> getCars() {
		return cars;
	}

	public void setCars(List<Car> cars) {
		this.cars = cars;
	}

	public List<Services> getServiceList() {
		return serviceList;
	}

	public void setServiceList(List<Services> serviceList) {
		this.serviceList = serviceList;
	}

	public boolean isUpdateStatus() {
		return updateStatus;
	}

	public void setUpdateStatus(boolean updateStatus) {
		this.updateStatus = updateStatus;
	}

	public boolean isUpgrade() {
		return upgrade;
	}

	public void setUpgrade(boolean upgrade) {
		this.upgrade = upgrade;
	}

	/** The WeChat app id of the payment under way. */
	public void setAppId(String appId) {
		this.appId = appId;
	}
}
