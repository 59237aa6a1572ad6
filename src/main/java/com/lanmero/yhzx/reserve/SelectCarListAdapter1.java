/*
 * Lists a user's cars with icon and name and lets each one be deleted on the server and locally.
 * getView binds each row and wires its delete icon to a confirmation dialog; confirming calls
 * deleteCars, which posts the car IDs to the delCar endpoint, and a success response then calls
 * deleteToDatabase and removes the car from the list. mList is the caller's own list, so removals
 * show up there too. The progress dialog is shared across requests, and a failed request shows a
 * dialog that leads to the Wi-Fi settings.
 */
package com.lanmero.yhzx.reserve;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.DbUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.DbHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SelectCarListAdapter1 extends BaseAdapter {
	private Context mContext;
	private List<Car> mList;
	private ProgressDialog mPrgDialog;
	private BitmapUtils mBitmapUtils;
	/**
	 * Sent as user_id with every delete request.
	 */
	private int mUid;

	public SelectCarListAdapter1(Context context, List<Car> list, int uid) {
		mContext = context;
		mList = list;
		mUid = uid;
		mPrgDialog = new CustomProgressDialog(context);
		// Icons go through the image cache directory, with a placeholder shown while loading and
		// on failure, decoded at most 100 by 100.
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// Rows are inflated once and then recycled; the holder keeps the child views so a reused
		// row skips the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.select_car_list_item, null);
			holder = new ViewHolder();
			holder.car_name = (TextView) convertView
					.findViewById(R.id.car_name);
			holder.car_icon = (ImageView) convertView
					.findViewById(R.id.car_icon);
			holder.delete_car = (ImageView) convertView
					.findViewById(R.id.delete_car);
			holder.car_layout = (RelativeLayout) convertView
					.findViewById(R.id.car_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Car car = mList.get(position);
		holder.car_name.setText(car.getBrandName() + car.getSeriesName());

		mBitmapUtils.display(holder.car_icon, car.getIcon());

		// A new listener is set on every bind, so a recycled row deletes the car at its current
		// position and not the one it first showed.
		holder.delete_car.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation message is formatted with the size of this list, which here is
				// always 1.
				final List<Car> cars = new ArrayList<Car>();
				Car car = mList.get(position);
				cars.add(car);
				CustomDialog dialog = new CustomDialog.Builder(mContext)
						.setTitle(R.string.car_delete)
						.setMessage(
								mContext.getString(R.string.ask_delete_car,
										cars.size()))
						.setPositiveButton(R.string.certain,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										deleteCars(cars);

									}
								}).setNegativeButton(R.string.cancel, null)
						.create();
				dialog.show();
			}
		});

		// Only the last row, or a lone row, gets the bottom background; every other row gets the
		// center one.
		if (mList.size() > 1) {
			if (position == mList.size() - 1) {
				holder.car_layout
						.setBackgroundResource(R.drawable.car_list_item_bottom_bg_selector);
			} else {
				holder.car_layout
						.setBackgroundResource(R.drawable.car_list_item_center_bg_selector);
			}
		} else {
			holder.car_layout
					.setBackgroundResource(R.drawable.car_list_item_bottom_bg_selector);
		}
		return convertView;
	}

	private void deleteCars(final List<Car> cars) {
		List<String> carIds = new ArrayList<String>();
		for (Car car : cars) {
			// The model ID is sent when present, else the series ID; e.g. a car with an empty
			// model ID and series ID "12" is sent as "12".
			carIds.add(TextUtils.isEmpty(car.getModelId()) ? car.getSeriesId()
					: car.getModelId());
		}
		JSONArray idsJson = new JSONArray(carIds);

		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUid);
		params.addBizParam("car_ids", idsJson);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("delCar"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// The shared progress dialog stays up until onSuccess or onFailure
						// dismisses it.
						mPrgDialog
								.setMessage(mContext
										.getText(R.string.saving_your_car_info));
						mPrgDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<String> resp = Parser.toRespEntity(responseInfo,
								String.class);
						// Code 0 means success, and only then are local rows and list rows
						// removed. Other codes show the server's message and keep local data.
						if (resp.getCode() == 0) {
							// A database failure there is only printed, so the car still leaves
							// the list and the success toast still shows.
							deleteToDatabase(cars);
							mList.removeAll(cars);
							notifyDataSetChanged();
							ToastUtils.show(mContext, R.string.delete_success);
						} else {
							ToastUtils.show(mContext, resp.getMsg());
						}

					}

					@Override
					public void onFailure(HttpException e, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("delCar", msg, e);
						showNetworkErrorDialog();
					}
				});
	}

	private void deleteToDatabase(List<Car> cars) {
		try {
			// A database handle is created for this call and closed after the delete.
			DbUtils db = DbUtils.create(DbHelper.getDaoConfig(mContext));
			db.deleteAll(cars);
			db.close();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	class ViewHolder {
		public RelativeLayout car_layout;
		public TextView car_name;
		public ImageView car_icon;
		public ImageView delete_car;
	}

	/**
	 * Shown when the request itself fails; the positive button dismisses the dialog and opens the
	 * system Wi-Fi settings, the negative one only closes it.
	 */
	protected void showNetworkErrorDialog() {
		CustomDialog dialog = new CustomDialog.Builder(mContext).setTitle(
				R.string.network_error_title).setMessage(
				R.string.network_error_msg).setPositiveButton(
				R.string.setting_network,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent wifiSettingsIntent = new Intent(
								"android.settings.WIFI_SETTINGS");
						mContext.startActivity(wifiSettingsIntent);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
	}

}
