/*
 * Lists the time slots, one text row per slot.
 */
package com.lanmero.yhzx.reserve;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Times;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * The free time slots of the chosen date.
 */
public class SelectTimeListAdapter extends CommonAdapter<Times> {

	public SelectTimeListAdapter(Context context, List<Times> list) {
		super(context, list, R.layout.select_time_list_item);
	}

	public void setData(List<Times> list) {
		// Only swaps the list reference; the rows change once the caller notifies the adapter.
		mDatas = list;
	}

	@Override
	public void convert(ViewHolder helper, Times item) {
		TextView time = helper.getView(R.id.time);
		time.setText(item.getTime());
	}
}
