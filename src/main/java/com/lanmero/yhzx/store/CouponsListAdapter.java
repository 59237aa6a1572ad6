package com.lanmero.yhzx.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.CashCoupon;

import java.util.List;

/**
 * A store's coupons: name, summary and price. The callers open the coupon with the source they
 * pass here.
 */
public class CouponsListAdapter extends BaseAdapter {

	private Context mContext;
	private List<CashCoupon> mList;

	public CouponsListAdapter(Context context, List<CashCoupon> list, int source) {
		mContext = context;
		mList = list;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_coupons, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.summary = (TextView) convertView.findViewById(R.id.summary);
			holder.price = (TextView) convertView.findViewById(R.id.price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CashCoupon coupon = mList.get(position);
		holder.name.setText(coupon.getName());
		holder.summary.setText(coupon.getSummary());
		holder.price.setText("￥" + coupon.getPrice());
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView summary;
		TextView price;
	}
}
