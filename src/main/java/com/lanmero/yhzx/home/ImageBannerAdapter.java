/*
 * Uses the same looping scheme as the focus banner, but over drawable resource ids. Each position
 * wraps onto the list by modulo, and its cell shows the resource directly, with no click handling.
 */
package com.lanmero.yhzx.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmero.yhzx.R;

import java.util.List;

public class ImageBannerAdapter extends BaseAdapter
{
	private List<Integer> mDataSource;
	private LayoutInflater mInflater;

	public ImageBannerAdapter(Context context, List<Integer> dataSource)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDataSource = dataSource;

	}

	public ImageBannerAdapter(Context context)
	{
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// One entry keeps a count of 1; more give size times 10000, e.g. 4 images give 40000; null
		// or empty gives 0.
		int count = 1;
		if (mDataSource == null || mDataSource.size() == 0)
		{
			count = 0;
		}
		else if (mDataSource.size() != 1)
		{
			count = mDataSource.size() * 10000;
		}
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		int len = mDataSource.size();
		// A negative remainder is shifted by len, e.g. -5 with len 4 gives -1 and then 3.
		int index = position % len;
		if (index < 0)
		{
			index = index + len;
		}
		return mDataSource.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView = null;
		if (convertView == null)
		{
			imageView = (ImageView) mInflater.inflate(R.layout.home_galley_item, parent, false);
		}
		else
		{
			imageView = (ImageView) convertView;
		}
		if (mDataSource != null)
		{
			int len = mDataSource.size();
			if (len > 0)
			{
				position %= len;
				if (position < 0)
				{
					position = position + len;
				}
			}
			if (position >= 0)
			{
				// The wrapped position indexes the list, e.g. 40001 over 4 images shows image 1.
				imageView.setImageResource(mDataSource.get(position));
			}
		}

		return imageView;
	}

}
