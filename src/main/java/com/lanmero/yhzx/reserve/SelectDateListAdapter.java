/*
 * Date list whose rows show the date above its weekday name, with the row at the selected index
 * drawn as selected.
 */
package com.lanmero.yhzx.reserve;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.ReserveTime;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * The bookable dates with their weekday; the row at the select index is shown selected.
 */
public class SelectDateListAdapter extends CommonAdapter<ReserveTime> {

	// week_day 0 is Sunday
	private static final int[] WEEK = { R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday };

	/**
	 * -1 matches no position, so no row is selected until setSelectIndex is called.
	 */
	private int mSelectIndex = -1;

	public SelectDateListAdapter(Context context, List<ReserveTime> list) {
		super(context, list, R.layout.select_date_list_item);
	}

	public void setSelectIndex(int index) {
		// Takes effect on the next getView, e.g. after the caller notifies the adapter of a
		// change.
		mSelectIndex = index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set on every bind, recycled rows included, so a reused row drops an old selection.
		view.setSelected(position == mSelectIndex);
		return view;
	}

	@Override
	public void convert(ViewHolder helper, ReserveTime item) {
		TextView date = helper.getView(R.id.date);
		// week_day indexes WEEK, so it must be 0 to 6; e.g. 3 shows the Wednesday string.
		date.setText(item.getDate() + "\n" + mContext.getString(WEEK[item.getWeek_day()]));
	}
}
