package com.lanmero.yhzx.store;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;

import java.util.List;

/**
 * A store's service packages: name, price and the struck-through original price. The callers
 * handle the row taps with the car, store and source they pass here.
 */
public class PackListAdapter extends BaseAdapter {

	private List<Products> mList;
	private Context mContext;

	public PackListAdapter(List<Products> list, Context context, boolean isStore, Car car,
			Stores store, int source) {
		mList = list;
		mContext = context;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pack_list, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.original_price = (TextView) convertView.findViewById(R.id.original_price);
			holder.original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Products products = mList.get(position);
		holder.name.setText(products.getName());
		holder.price.setText("￥" + products.getPrice());
		double original_price = products.getOriginal_price();
		if (original_price > 0) {
			holder.original_price.setVisibility(View.VISIBLE);
			holder.original_price.setText("￥" + original_price);
		} else {
			holder.original_price.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView price;
		TextView original_price;
	}
}
