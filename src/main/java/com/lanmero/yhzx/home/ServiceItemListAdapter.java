/*
 * An adapter whose count is the list size plus one: positions below the size show a service name,
 * and the last one shows the more string.
 */
package com.lanmero.yhzx.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.ServicesInfo;

import java.util.List;

/**
 * The home page's service grid: one cell per service, then a "more" cell. setData copies into the
 * list the fragment gave, which its grid clicks read.
 */
public class ServiceItemListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<ServicesInfo> mList;

	public ServiceItemListAdapter(Context context, List<ServicesInfo> list)
	{
		mContext = context;
		mList = list;
	}

	public void setData(List<ServicesInfo> list)
	{
		// Refills the same list object rather than replacing it, so the fragment's reference sees
		// the new items; it does not notify the view itself.
		mList.clear();
		mList.addAll(list);
	}

	@Override
	public int getCount()
	{
		return mList.size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		// The extra last position has no item and yields null; with an empty list, position 0 is
		// the more cell.
		return position < mList.size() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// A single layout serves both kinds of cell, so any recycled view fits any position.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_service_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.desc);
		if (position < mList.size())
		{
			name.setText(mList.get(position).getService_name());
		}
		else
		{
			name.setText(R.string.more);
		}
		return convertView;
	}
}
