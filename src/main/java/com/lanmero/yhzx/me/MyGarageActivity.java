/*
 * Shows the signed-in user's cars in a list and hands the tapped car back to the screen that
 * opened this one. onCreate reads the user and the car list cached in the AppLoader singleton,
 * sets up an image loader for the car icons, then calls loadCarList. The adapter holds the same
 * list object as mCars, so any refill must change that list in place and then notify the adapter.
 * Tapping a row puts the car into the result intent under "key_car" with IntentResult.CLOSE and
 * closes the screen.
 */
package com.lanmero.yhzx.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.db.sqlite.Selector;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_car_info)
public class MyGarageActivity extends BaseActivity{

	@ViewInject(R.id.listView_carInfo)
	private ListView mCarListView;
	
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	
	@ViewInject(R.id.imgBtn_addCar)
	private ImageButton mAddButton;
	
	private List<Car> mCars;
	private User mUser;
	private CarListAdapter mAdapter;
	private BitmapUtils mBitmapUtils;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		setTitleText(R.string.car_info);
		showBackButton();
		// The add button in the shared layout is hidden, so this screen only lets the user pick a
		// car.
		mAddButton.setVisibility(View.GONE);
		
		// The list view shows tv_empty by itself whenever the adapter count is 0, for example when
		// the cache holds no cars.
		mCarListView.setEmptyView(mEmptyView);
		
		AppLoader loader = AppLoader.getInstance();
		mUser = loader.getUser_2();
		mCars = loader.getCars();
		
		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100); // 设置默认的缩放比例
		mBitmapUtils.configDiskCacheEnabled(true);
		
		loadCarList();
	}

	private void loadCarList() {
		if (mAdapter == null) {
			// A null cache becomes an empty list so the adapter and the click handler always work
			// on a non-null list; this new list is not written back to AppLoader in this branch.
			if (mCars == null) {
				mCars = new ArrayList<Car>();
			}
			mAdapter = new CarListAdapter(this, R.layout.item_my_car, mCars);
			mCarListView.setAdapter(mAdapter);
		} else {
			// The list is cleared and refilled rather than replaced, because the adapter keeps a
			// reference to this same object; assigning a new list would leave the rows showing the
			// old data.
			mCars.clear();
			List<Car> storedCars = getCarsFromDataBase();
			if (storedCars != null) {
				mCars.addAll(storedCars);
			}
			mAdapter.notifyDataSetChanged();

			// The refreshed list is written back to AppLoader so other screens reading the cache
			// see the same cars.
			AppLoader.getInstance().setCars(mCars);
		}
		
	}

	/**
	 * Queries the Car rows whose uid equals the current user's uid, ordered on the isDefault
	 * column with the true flag; a DbException is printed and gives null, which the caller treats
	 * as no cars.
	 */
	private List<Car> getCarsFromDataBase() {
		List<Car> cars = null;
		try {
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(this));
			cars = db.findAll(
					Selector.from(Car.class)
							.where("uid", "=", mUser.getUid())
							.orderBy("isDefault", true));
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		return cars;
	}
	
	@OnItemClick({R.id.listView_carInfo})
	public void onCarInfoItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Intent intent = new Intent();
		// The position indexes mCars directly, because this list view gets no header view in this
		// code.
		Car car = mCars.get(position);
		intent.putExtra("key_car", car);
		setResult(IntentResult.CLOSE, intent);
		finish();
	}
	
	/**
	 * Adapter over the shared car list; each row shows the car icon and a name built from brand,
	 * series and model.
	 */
	class CarListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private int resource;
		private List<Car> cars;

		public CarListAdapter(Context context, int resource,
				List<Car> cars) {
			this.inflater = LayoutInflater.from(context);
			this.resource = resource;
			this.cars = cars;
		}

		@Override
		public int getCount() {
			// A null list counts as 0 rows, so the empty view shows instead of a crash.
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Car car = (Car)getItem(position);
			// Recycled rows are reused as they are, and a new row is inflated only when none is
			// offered.
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
			}
			
			TextView carNameView = (TextView)convertView.findViewById(R.id.tv_carName);
			ImageView carIconView = (ImageView)convertView.findViewById(R.id.img_carIcon);
			ImageView icon_default = (ImageView)convertView.findViewById(R.id.icon_default);
			// The icon loads through mBitmapUtils, which shows the placeholder set in onCreate
			// while loading or on failure and scales the image to at most 100 by 100.
			mBitmapUtils.display(carIconView, car.getIcon());
			
			// Parts are joined with no separator and a null series or model adds nothing, so brand
			// "A", series null, model "X" gives "AX"; getBrandName() is called on directly, so a
			// car must have a brand name.
			String carName = car.getBrandName()
					.concat(car.getSeriesName() == null ? "" : car.getSeriesName())
					.concat(car.getModelName() == null ? "" : car.getModelName());
			carNameView.setText(carName);
			// The default-car marker is hidden on every row.
			icon_default.setVisibility(View.GONE);
			return convertView;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this page start and the session resume to Umeng analytics; onPause ends both so
		// each visit is counted.
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	private final String mPageName = "MyGarageActivity";
	
}
