/*
 * Lists a store's service items by name, one text row each.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Children;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * The service items a store offers, by name.
 */
public class SelectItemAdapter extends CommonAdapter<Children> {

	public SelectItemAdapter(Context context, List<Children> list) {
		super(context, list, R.layout.item_select_item);
	}

	public void setList(List<Children> list) {
		// Replaces the list reference only; rows update after the caller notifies the adapter.
		mDatas = list;
	}

	@Override
	public void convert(ViewHolder helper, Children item) {
		TextView name = helper.getView(R.id.name);
		name.setText(item.getService_name());
	}
}
