/*
 * Shows the signed-in user's cars in a list, kept in step between a server API and a local SQLite
 * table of Car rows. On create, the user's cars are fetched, the local table is replaced with
 * them, and the list is rebuilt from rows matching mUser's uid. Adding, setting a default and
 * deleting all follow the same path: a POST to the server, then, only if the response code is 0, a
 * matching local write and a reload through loadCarList. mCars is the list the adapter wraps, and
 * mSelectItems holds one checkbox flag per index of it. mIsEditModel decides whether rows show
 * checkboxes and whether row clicks toggle selection.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.db.sqlite.WhereBuilder;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.http.resp.CarInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@ContentView(R.layout.activity_car_info)
public class CarInfoMgrActivity extends BaseActivity {

	/**
	 * Passed to MobclickAgent.onPageStart and onPageEnd in onResume and onPause, so both must use
	 * the same value.
	 */
	private final String mPageName = "CarInfoMgrActivity";
	
	@ViewInject(R.id.listView_carInfo)
	private ListView mCarListView;
	
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_control)
	private LinearLayout mControlLayout;
	@ViewInject(R.id.imgBtn_addCar)
	private ImageButton mAddButton;

	@ViewInject(R.id.tv_title_right)
	private TextView mEditView;

	private CarListAdapter mAdapter;

	private ProgressDialog mPrgDialog;
	private BitmapUtils mBitmapUtils;
	private User mUser;
	private List<Car> mCars;
	/**
	 * Indexed like mCars. It is created all false by the adapter constructor and again on every
	 * reload after the first, and it is read by the checkbox listener, row clicks and
	 * deleteCarClick.
	 */
	private boolean[] mSelectItems;
	// 默认不是编辑模式
	private boolean mIsEditModel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);

		setTitleText(R.string.car_info);
		showBackButton();

		mEditView.setVisibility(View.VISIBLE);
		mEditView.setText(R.string.manager);

		mCarListView.setEmptyView(mEmptyView);
		AppLoader app = AppLoader.getInstance();
		mUser = app.getUser_2();
		// This is only the starting value; the first loadCarList call replaces it with rows read
		// from the database.
		mCars = app.getCars();
		mPrgDialog = new CustomProgressDialog(this);

		// Car icons are cached on disk, decoded to at most 100x100, and show the same placeholder
		// while loading and after a failed load.
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);

		int userId = PreferenceUtils.getInt("key_user_id");
		loadUserCars(userId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 16
				&& resultCode == IntentResult.OK) {
			Brand brand = (Brand) data.getSerializableExtra("key_brand");
			CarCatalog series = (CarCatalog) data
					.getSerializableExtra("key_series");
			CarCatalog model = (CarCatalog) data.getSerializableExtra("key_model");
			Car car = new Car();
			car.setUid(mUser.getUid());
			car.setBrandId(String.valueOf(brand.getId()));
			car.setBrandName(brand.getName());
			car.setSeriesId(series.getId());
			car.setSeriesName(series.getName());
			if (model != null) {
				car.setModelId(model.getId());
				car.setModelName(model.getName());
			}
			car.setIcon(brand.getIcon());

			try {
				DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
				// Without a model, any stored car of the same series counts as a duplicate, even
				// one with a model set.
				if (model == null) {
					if (db.count(Selector.from(Car.class)
							.where("uid", "=", mUser.getUid())
							.and(WhereBuilder.b("seriesId", "=", car.getSeriesId()))) == 0) {
						// The handle is closed before saveCar because saveCar and its callback
						// open their own connections.
						db.close();
						saveCar(car);
					} else {
						db.close();
						ToastUtils.show(this, R.string.car_exists);
					}
				} else {
					if (db.count(Selector.from(Car.class)
							.where("uid", "=", mUser.getUid())
							.and(WhereBuilder.b("seriesId", "=", car.getSeriesId()))
							.and(WhereBuilder.b("modelId", "=", car.getModelId()))) == 0) {
						db.close();
						saveCar(car);
					} else {
						db.close();
						ToastUtils.show(this, R.string.car_exists);
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Responses are cached for 5000 ms, and both the connect and socket timeouts are 5000 ms. On
	 * success the local table is rewritten before loadCarList reads it back.
	 */
	private void loadUserCars(final int userId) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5000L);
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyCars", userId),
				ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
					@Override
					public void onCancelled() {
						// No onStart is overridden for this request, so these calls only dismiss
						// the shared dialog if it is already showing.
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						if (Parser.isSuccess(responseInfo)) {
							List<CarInfo> userCars = Parser.toListEntity(responseInfo,
									CarInfo.class);
							try {
								// A database failure is only logged, and the list is still
								// reloaded from whatever rows are stored.
								saveCarInfo(userCars, userId);
							} catch (DbException e) {
								Log.e("LoginActivity", e.getMessage(), e);
							}
							loadCarList();
						} else {
							RespEntity<String> resp = Parser.toRespEntity(responseInfo,
									String.class);
							ToastUtils.show(CarInfoMgrActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("getMyCars", msg, error);
						showNetworkErrorDialog();
					}
				});
	}

	/**
	 * Replaces the whole Car table with the server's list by dropping the table and then saving
	 * every converted row. If the server list is null or empty, nothing is dropped or written, so
	 * existing local rows stay.
	 */
	private void saveCarInfo(List<CarInfo> carsFromServer, int userId) throws DbException {
		DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
		if (carsFromServer != null && carsFromServer.size() > 0) {
			List<Car> cars = new ArrayList<Car>();
			for (CarInfo carInfo : carsFromServer) {
				Car car = new Car();
				// The uid comes from the userId argument, not from mUser, so the rows match later
				// uid queries only when the two ids agree.
				car.setUid(userId);
				car.setBrandId(carInfo.getBrand_id());
				car.setBrandName(carInfo.getBrand_name());
				car.setSeriesId(carInfo.getSeries_id());
				car.setSeriesName(carInfo.getSeries_name());
				car.setModelId(carInfo.getModel_id());
				car.setModelName(carInfo.getModel_name());
				car.setIsDefault(carInfo.getIs_default());
				car.setIcon(carInfo.getIcon());
				cars.add(car);
			}

			if (db.tableIsExist(Car.class)) {
				db.dropTable(Car.class);
			}

			db.saveAll(cars);

			// This reads back every row without a uid filter and hands the list to AppLoader;
			// loadCarList then reads this user's rows from the database.
			List<Car> dbCars = db.findAll(Car.class);
			AppLoader.getInstance().setCars(dbCars);
		}

		db.close();
	}

	/**
	 * Later calls refill mCars in place rather than replacing it, because the adapter holds that
	 * same list object.
	 */
	private void loadCarList() {
		// On the first call mCars is read from the database and the adapter wraps that list.
		if (mAdapter == null) {
			mCars = getCarsFromDataBase();
			if (mCars == null) {
				mCars = new ArrayList<Car>();
			}
			mAdapter = new CarListAdapter(this, R.layout.item_my_car, mCars);
			mCarListView.setAdapter(mAdapter);
		} else {
			mCars.clear();
			List<Car> storedCars = getCarsFromDataBase();
			if (storedCars != null) {
				mCars.addAll(storedCars);
			}
			// Fresh all-false flags sized to the new list, so a flag never points at the wrong row
			// after deletes shift the indices.
			mSelectItems = new boolean[mCars.size()];
			mAdapter.notifyDataSetChanged();
			// Only this branch pushes the refreshed list to AppLoader; the first call leaves
			// AppLoader holding what saveCarInfo set.
			AppLoader.getInstance().setCars(mCars);
		}

	}

	/**
	 * A DbException is only printed, and the caller still reloads the list, so the new car would
	 * simply be missing.
	 */
	private void saveToDatabase(Car car) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			db.save(car);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void deleteToDatabase(List<Car> cars) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			db.deleteAll(cars);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the first row with isDefault 1, from any uid, and then marks this car. For example,
	 * with A as default, choosing B sets A to 0 and then B to 1.
	 */
	private void updateDefaultCarToDatabase(Car car) {
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));

			Car defCar = db.findFirst(Selector.from(Car.class).where("isDefault", "=", 1));
			if (defCar != null) {
				defCar.setIsDefault(0);
				db.update(defCar, "isDefault");
			}

			car.setIsDefault(1);
			db.update(car, "isDefault");
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the query throws, and both branches of loadCarList treat null as an empty
	 * list.
	 */
	private List<Car> getCarsFromDataBase() {
		List<Car> carList = null;
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			carList = db.findAll(Selector.from(Car.class).where("uid", "=",
					mUser.getUid()));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}

		return carList;
	}

	/**
	 * car_id is the most specific id present: the model id, else the series id, else the brand id.
	 * For example, an empty modelId with seriesId "123" sends "123". The car is written locally
	 * only after the server answers with code 0.
	 */
	private void saveCar(final Car car) {
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", car.getUid());
		String id = "";
		if (!TextUtils.isEmpty(car.getModelId())) {
			id = car.getModelId();
		} else if (!TextUtils.isEmpty(car.getSeriesId())) {
			id = car.getSeriesId();
		} else {
			id = car.getBrandId();
		}
		params.addBizParam("car_id", id);

		params.addBizParam("brand_name", car.getBrandName());
		params.addBizParam("series_name", car.getSeriesName());
		params.addBizParam("model_name", car.getModelName());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addCar"), params.getRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.saving_your_car_info));
						mPrgDialog.show();
					}

					@Override
					public void onCancelled() {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						if (resp.getCode() == 0) {
							saveToDatabase(car);
							loadCarList();
						} else {
							ToastUtils.show(CarInfoMgrActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("addCar", msg, error);
						showNetworkErrorDialog();
					}
				});
	}

	/**
	 * Uses the same model, then series, then brand choice as saveCar, but leaves the id as "" when
	 * all three are empty. The local default changes only after code 0.
	 */
	private void setCarDefault(final int position) {
		final Car car = mCars.get(position);
		String id = "";
		if (!TextUtils.isEmpty(car.getModelId())) {
			id = car.getModelId();
		} else if (!TextUtils.isEmpty(car.getSeriesId())) {
			id = car.getSeriesId();
		} else if (!TextUtils.isEmpty(car.getBrandId())) {
			id = car.getBrandId();
		}

		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", car.getUid());
		params.addBizParam("car_id", id);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("setDefaultCar"),
				params.getRequestParams(), new RequestCallBack<String>() {
					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.saving_your_car_info));
						mPrgDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						if (resp.getCode() == 0) {
							updateDefaultCarToDatabase(car);
							loadCarList();
						} else {
							ToastUtils.show(CarInfoMgrActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("setDefaultCar", msg, error);
						showNetworkErrorDialog();
					}
				});
	}

	/**
	 * Wraps the same list object as the activity's mCars, so in-place changes followed by
	 * notifyDataSetChanged are enough to refresh it.
	 */
	class CarListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int resource;
		private List<Car> cars;

		public CarListAdapter(Context context, int textViewResourceId, List<Car> objects) {
			inflater = LayoutInflater.from(context);
			resource = textViewResourceId;
			cars = objects;
			// Creating an adapter also resets every selection to false for the current list size.
			mSelectItems = new boolean[objects.size()];
		}

		@Override
		public int getCount() {
			return cars == null ? 0 : cars.size();
		}

		@Override
		public Object getItem(int position) {
			return cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows get fresh listeners and fresh state on each bind, so nothing from a
			// row's previous position carries over.
			final Car car = (Car) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
			}

			TextView carNameView = (TextView) convertView.findViewById(R.id.tv_carName);
			ImageView carIconView = (ImageView) convertView.findViewById(R.id.img_carIcon);
			final CheckBox chkBox = (CheckBox) convertView.findViewById(R.id.chk_carSelector);
			ImageView iconDefault = (ImageView) convertView.findViewById(R.id.icon_default);

			mBitmapUtils.display(carIconView, car.getIcon());

			// For example, "BrandX S3 2.0T", or "BrandX S3" when no model name is set.
			if (!TextUtils.isEmpty(car.getModelName())) {
				carNameView.setText(car.getBrandName() + " " + car.getSeriesName() + " "
						+ car.getModelName());
			} else {
				carNameView.setText(car.getBrandName() + " " + car.getSeriesName());
			}

			if (car.getIsDefault() == 1) {
				iconDefault.setImageResource(R.drawable.icon_default);
			} else {
				iconDefault.setImageResource(R.drawable.icon_undefault);
			}

			final int p = position;
			// This is attached before setChecked below, so restoring the state writes the same
			// value back into mSelectItems.
			chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mSelectItems[p] = isChecked;
				}
			});

			iconDefault.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the icon of a car that is already default sends no request.
					if (cars != null && cars.size() > p && cars.get(p).getIsDefault() == 0) {
						setCarDefault(p);
					}
				}
			});

			// The checkbox is set from mSelectItems, not from the recycled view, so checks follow
			// the data as rows scroll.
			if (mIsEditModel) {
				chkBox.setVisibility(View.VISIBLE);
				chkBox.setChecked(mSelectItems[p]);
			} else {
				chkBox.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	@OnClick(R.id.imgBtn_addCar)
	public void addCarClick(View view) {
		Intent intent = new Intent(this, CarBrandActivity.class);
		intent.putExtra("key_is_need_series", true);
		this.startActivityForResult(intent, 16);
	}

	@OnClick(R.id.tv_title_right)
	public void editManagerClick(View view) {
		if (mAdapter == null) {
			if (mCars == null) {
				mCars = new ArrayList<Car>();
			}
			mAdapter = new CarListAdapter(this, R.layout.item_my_car, mCars);
			mCarListView.setAdapter(mAdapter);
		}
		// Leaving edit mode does not clear mSelectItems, so entering it again shows the same
		// checks.
		if (mIsEditModel) {
			// 正在编辑中，点“完成”按钮时
			mEditView.setText(R.string.manager);
			mControlLayout.setVisibility(View.GONE);
			mAddButton.setVisibility(View.VISIBLE);
			mIsEditModel = false;
			mAdapter.notifyDataSetChanged();
		} else {
			// 没有编辑，点“管理”按钮时
			mEditView.setText(R.string.complete);
			mControlLayout.setVisibility(View.VISIBLE);
			mAddButton.setVisibility(View.GONE);
			mIsEditModel = true;
			mAdapter.notifyDataSetChanged();
		}
	}

	@OnItemClick(R.id.listView_carInfo)
	public void onCarInfoItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mIsEditModel) {
			mSelectItems[position] = !mSelectItems[position];
			mAdapter.notifyDataSetChanged();
		}
	}

	@OnClick(R.id.btn_delete)
	public void deleteCarClick(View view) {
		final List<Car> cars = new ArrayList<Car>();
		int num = 0;
		for (int i = 0; i < mSelectItems.length; i++) {
			if (mSelectItems[i]) {
				if (mCars.get(i).getIsDefault() == 1) {
					final CustomDialog dialog = new CustomDialog.Builder(this)
							.setTitle(R.string.delete_fail).setMessage(R.string.delete_car_fail_info)
							.setPositiveButton(R.string.certain, null)
							.setNegativeButton(R.string.cancel, null).create();
					dialog.show();
					return;
				}

				cars.add(mCars.get(i));
				num++;
			}
		}
		// This check runs even when nothing is selected, and only an empty list makes it fail in
		// that case.
		if (num >= mCars.size()) {
			final CustomDialog dialog2 = new CustomDialog.Builder(this)
					.setTitle(R.string.delete_fail).setMessage(R.string.delete_fail_info)
					.setPositiveButton(R.string.certain, null)
					.setNegativeButton(R.string.cancel, null).create();
			dialog2.show();
			return;
		}
		if (cars.size() > 0) {
			final CustomDialog dialog = new CustomDialog.Builder(this)
					.setTitle(R.string.car_delete)
					.setMessage(getString(R.string.ask_delete_car, cars.size()))
					.setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							deleteCars(cars);
						}
					}).setNegativeButton(R.string.cancel, null).create();
			dialog.show();
		}
	}

	/**
	 * Sends the chosen ids as a JSON array, such as ["m1","s2"], using the same model, series,
	 * brand order as saveCar. Local rows are deleted only on code 0, and then the reload resets
	 * all selections while edit mode stays on.
	 */
	private void deleteCars(final List<Car> cars) {
		List<String> carIds = new ArrayList<String>();
		for (Car car : cars) {
			String id = "";
			if (!TextUtils.isEmpty(car.getModelId())) {
				id = car.getModelId();
			} else if (!TextUtils.isEmpty(car.getSeriesId())) {
				id = car.getSeriesId();
			} else if (!TextUtils.isEmpty(car.getBrandId())) {
				id = car.getBrandId();
			}
			carIds.add(id);
		}

		// 转成JSON
		JSONArray idsJson = new JSONArray(carIds);

		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		params.addBizParam("car_ids", idsJson);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delCar"),
				params.getRequestParams(), new RequestCallBack<String>() {
					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.saving_your_car_info));
						mPrgDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						if (resp.getCode() == 0) {
							deleteToDatabase(cars);
							ToastUtils.show(CarInfoMgrActivity.this, R.string.delete_success);
							loadCarList();
						} else {
							ToastUtils.show(CarInfoMgrActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("delCar", msg, error);
						showNetworkErrorDialog();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

}
