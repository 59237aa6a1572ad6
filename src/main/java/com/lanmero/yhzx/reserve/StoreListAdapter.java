/*
 * Binds a list of stores to rows showing an image, name, address, distance in kilometres and a
 * star rating. getView inflates or reuses a row, caches its child views in a ViewHolder and fills
 * them from the store at that position.
 */
package com.lanmero.yhzx.reserve;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.Stores;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class StoreListAdapter extends BaseAdapter {
	private Activity mActivity;
	private List<Stores> mList;
	private BitmapUtils mBitmapUtils;
	protected static final int REQUEST_CODE_1 = 16;

	public StoreListAdapter(Activity activity, List<Stores> list) {
		mActivity = activity;
		mList = list;
		mBitmapUtils = new BitmapUtils(activity, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		// Store images are also kept in the disk cache, with the same placeholder while loading
		// and on failure, decoded at most 100 by 100.
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return mList == null ? 0 : mList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(
					mActivity.getApplicationContext()).inflate(
					R.layout.store_list_item, null);
			holder = new ViewHolder();
			holder.store_image = (ImageView) convertView
					.findViewById(R.id.store_image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.distance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.star = (RatingBar) convertView.findViewById(R.id.star);
			convertView.setTag(holder);
		} else {
			// A recycled row carries its holder as the view tag, so no lookups are repeated.
			holder = (ViewHolder) convertView.getTag();
		}
		Stores store = (Stores) getItem(position);
		mBitmapUtils.display(holder.store_image, store.getIcon());
		holder.name.setText(store.getName());
		double distance = mList.get(position).getDistance();
		// The distance is divided by 1000 and shown with "km", e.g. 2500 becomes "2.50km". A zero
		// or negative distance clears the text.
		if (distance > 0) {
			distance = distance / 1000;
			String modifyDistance = String.format("%.2f", distance);
			holder.distance.setText(modifyDistance + "km");
		} else {
			holder.distance.setText("");
		}
		holder.address.setText(store.getAddr());
		double grade = store.getGrade();
		// The grade is rounded to two decimals with US symbols, so the decimal point is always a
		// dot and Double.valueOf can parse it back; half of it becomes the rating, e.g. grade
		// 7.456 gives "7.46" and 3.73 stars.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		String str = df.format(grade);
		holder.star.setRating((float) (Double.valueOf(str) / 2));
		return convertView;
	}

	private boolean isCertificated(long certificated_info) {
		boolean isCertificated = false;
		if (certificated_info >= 2) {
			isCertificated = true;
		}
		return isCertificated;
	}

	class ViewHolder {
		public ImageView store_image;
		public TextView name;
		public TextView distance;
		public TextView address;
		public RatingBar star;
	}
}
