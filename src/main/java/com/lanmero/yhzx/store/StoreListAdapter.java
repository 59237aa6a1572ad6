/*
 * Binds one row per store: icon, name, address, distance in kilometres, a star rating derived from
 * the grade, and a nested list of the store's products. The nested list first shows at most two
 * products. The more and collapse rows switch between the full list and the first two by building
 * a new PackListAdapter each time. Tapping a product opens PackDetailActivity with the product id,
 * the current mCar and the store. mProductsList and mAdapter are overwritten on every bind and
 * toggle, so they only hold the most recently built values.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.widget.NoScrollListView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ArrayList;
import java.util.List;

public class StoreListAdapter extends BaseAdapter {

	private List<Stores> mList;
	private Context mContext;
	private BitmapUtils mBitmapUtils;

	private PackListAdapter mAdapter;
	protected static final int REQUEST_CODE_1 = 16;
	private List<Products> mProductsList;

	private Car mCar;

	/**
	 * Icons are loaded with a 100x100 maximum size and cached on disk under
	 * Constants.IMG_CACHE_PATH.
	 */
	public StoreListAdapter(Context context, List<Stores> list, Car car) {
		mContext = context;
		this.mList = list;
		this.mCar = car;

		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	/**
	 * Product adapters created afterwards, and product clicks, read mCar at that time, so rows
	 * bound or clicked later get the new car.
	 */
	public void setCar(Car car) {
		this.mCar = car;
	}

	/**
	 * This constructor does not assign mCar, so it stays null until setCar is called.
	 */
	public StoreListAdapter(Context context, List<Stores> list, Car car,
			int service, String remark) {
		super();
		this.mContext = context;
		this.mList = list;

		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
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

		ViewHolder holder = null;
		// A new row looks up all of its child views once and caches them in a ViewHolder tag.
		// Recycled rows reuse that holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_store_list, null);
			holder = new ViewHolder();

			holder.store_image = (ImageView) convertView
					.findViewById(R.id.store_image);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.star = (RatingBar) convertView.findViewById(R.id.star);
			holder.pack_list = (NoScrollListView) convertView
					.findViewById(R.id.pack_list);
			holder.more_layout = (LinearLayout) convertView
					.findViewById(R.id.more_layout);
			holder.more_item = (TextView) convertView
					.findViewById(R.id.more_item);
			holder.collapse_layout = (LinearLayout) convertView
					.findViewById(R.id.collapse_layout);
			holder.collapse_item = (TextView) convertView
					.findViewById(R.id.collapse_item);
			holder.line = convertView.findViewById(R.id.line);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listeners below capture this row's store.
		final Stores store = (Stores) getItem(position);
		mBitmapUtils.display(holder.store_image, store.getIcon());
		holder.name.setText(store.getName());
		double distance = mList.get(position).getDistance();
		// The value is divided by 1000 and shown with two decimals, for example 1534 becomes
		// "1.53km". Zero or negative values show nothing.
		if (distance > 0) {
			distance = distance / 1000;
			holder.distance.setText(String.format("%.2f", distance) + "km");
		} else {
			holder.distance.setText("");
		}
		holder.address.setText(store.getAddr());
		double grade = store.getGrade();

		// US symbols make the decimal separator a dot so Double.valueOf can parse it. For example,
		// a grade of 7.456 becomes "7.46" and then 3.73 stars. A grade of 0 formats as ".00",
		// which still parses to 0.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		String gradeStr = df.format(grade);
		holder.star.setRating((float) (Double.valueOf(gradeStr) / 2.0));

		final List<Products> productsList = store.getProducts();

		mProductsList = new ArrayList<Products>();

		// With more than two products only the first two are shown, and the more row reports the
		// rest, for example 5 products give 3.
		if (productsList != null && productsList.size() > 2) {
			for (int i = 0; i < 2; i++) {
				mProductsList.add(productsList.get(i));
			}
			holder.more_layout.setVisibility(View.VISIBLE);
			holder.collapse_layout.setVisibility(View.GONE);
			holder.more_item.setText(String.format(
					mContext.getString(R.string.more_pack),
					productsList.size() - 2));
		} else {
			// With zero to two products everything is shown and neither toggle appears.
			if (productsList != null)
				mProductsList.addAll(productsList);
			holder.more_layout.setVisibility(View.GONE);
			holder.collapse_layout.setVisibility(View.GONE);
		}

		// Visibility and the separator colour are set on every bind because recycled rows keep
		// whatever state the previous store left.
		if (productsList != null && productsList.size() > 0) {
			holder.pack_list.setVisibility(View.VISIBLE);
			holder.line.setBackgroundResource(R.color.line_color);
			mAdapter = new PackListAdapter(mProductsList, mContext, true, mCar,
					store, 0);
			holder.pack_list.setAdapter(mAdapter);
		} else {
			// With no products the separator turns transparent and the list and both toggles are
			// hidden.
			holder.line.setBackgroundResource(android.R.color.transparent);
			holder.pack_list.setVisibility(View.GONE);
			holder.more_layout.setVisibility(View.GONE);
			holder.collapse_layout.setVisibility(View.GONE);
		}

		// Captured as finals so the listeners, which are replaced on every bind, act on this row's
		// views.
		final LinearLayout moreLayout = holder.more_layout;
		final TextView moreItem = holder.more_item;
		final LinearLayout collapseLayout = holder.collapse_layout;
		final ListView listView = holder.pack_list;

		holder.collapse_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsing rebuilds the two-item prefix and restores the same more text as the
				// initial bind.
				mProductsList = new ArrayList<Products>();
				if (productsList != null && productsList.size() > 2) {
					for (int i = 0; i < 2; i++) {
						mProductsList.add(productsList.get(i));
					}
				}
				moreLayout.setVisibility(View.VISIBLE);
				if (productsList != null)
					moreItem.setText(String
							.format(mContext.getString(R.string.more_pack),
									productsList.size() - 2));
				collapseLayout.setVisibility(View.GONE);
				mAdapter = new PackListAdapter(mProductsList, mContext, true,
						mCar, store, 0);
				listView.setAdapter(mAdapter);
			}
		});

		holder.more_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				moreLayout.setVisibility(View.GONE);
				collapseLayout.setVisibility(View.VISIBLE);
				// Expanding shows the store's own product list object, not a copy.
				if (productsList != null)
					mProductsList = productsList;
				mAdapter = new PackListAdapter(mProductsList, mContext, true,
						mCar, store, 0);
				listView.setAdapter(mAdapter);
			}
		});

		holder.pack_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the full list. The collapsed view shows a prefix of it, so
				// the index maps to the same product in both states.
				if (productsList != null && productsList.size() > 0) {
					if (position < productsList.size()) {
						Products products = productsList.get(position);
						Intent intent = new Intent(mContext,
								PackDetailActivity.class);
						intent.putExtra("key_product_id",
								products.getId());
						intent.putExtra("key_car", mCar);
						intent.putExtra("key_store", store);
						mContext.startActivity(intent);
					}
				}

			}

		});

		return convertView;
	}

	/**
	 * Caches child views of one row. It is attached as the row's tag.
	 */
	class ViewHolder {
		ImageView store_image;

		TextView name;
		TextView address;

		TextView distance;

		TextView more_item;
		LinearLayout more_layout;
		LinearLayout collapse_layout;
		TextView collapse_item;

		RatingBar star;
		NoScrollListView pack_list;
		View line;

	}

}
