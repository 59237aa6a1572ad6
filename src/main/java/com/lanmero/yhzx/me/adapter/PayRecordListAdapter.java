/*
 * Shows a list of PayRecord entries, each row giving the store name, creation time and price. New
 * rows inflate the given layout once and cache their three TextViews in a Holdr tag; recycled rows
 * reuse it.
 */
package com.lanmero.yhzx.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.PayRecord;

import java.util.List;

public class PayRecordListAdapter extends BaseAdapter {

	private Context context;
	private List<PayRecord> data;
	private int resource;

	public PayRecordListAdapter(Context context, int resource,
			List<PayRecord> data) {
		super();
		this.context = context;
		this.resource = resource;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PayRecord payRecord = (PayRecord) getItem(position);
		Holdr holdr;
		// Only new rows are inflated; a recycled convertView already carries its Holdr.
		if (convertView == null) {
			holdr = new Holdr();
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holdr.storeName = (TextView) convertView
					.findViewById(R.id.tv_storeName);
			holdr.time = (TextView) convertView.findViewById(R.id.tv_time);
			holdr.price = (TextView) convertView.findViewById(R.id.tv_price);
			convertView.setTag(holdr);
		} else {
			holdr = (com.lanmero.yhzx.me.adapter.PayRecordListAdapter.Holdr) convertView
					.getTag();
		}

		holdr.storeName.setText(payRecord.getStore_name());
		holdr.time.setText(payRecord.getCreate_time());
		// A space follows the yuan sign, so 12.5 shows as "￥ 12.5".
		holdr.price.setText("￥ " + payRecord.getActual_price());
		return convertView;
	}

	class Holdr {
		TextView storeName;
		TextView time;
		TextView price;
	}
}
