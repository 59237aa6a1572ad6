/*
 * Backs a photo grid with one cell per path, loaded through BitmapUtils with a placeholder,
 * followed by a camera-icon cell while fewer than 9 are held.
 */
package com.lanmero.yhzx.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.widget.NoScrollGridView;

import java.util.List;

/**
 * The photos picked for a comment, by local path, then one cell that adds more. The add cell is
 * left out once 9 are picked.
 */
public class GridPhotoAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mList;
	private BitmapUtils mBitmapUtils;

	public GridPhotoAdapter(Context context, List<String> list, NoScrollGridView gridView) {
		mContext = context;
		mList = list;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.pictures_no);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.pictures_no);
	}

	/**
	 * Only swaps the list; the caller must call notifyDataSetChanged for the grid to redraw.
	 */
	public void setData(List<String> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// With 4 paths the grid has 5 cells, the fifth being the add cell; with 9 it has 9 and no
		// add cell.
		return mList.size() < 9 ? mList.size() + 1 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_photo, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.img);
		// The index equal to the list size is the add cell, which exists only while fewer than 9
		// are held.
		if (position == mList.size()) {
			imageView.setImageResource(R.drawable.icon_camera);
		} else {
			// Recycled views get a fresh image each time, so an old photo or the camera icon is
			// replaced.
			mBitmapUtils.display(imageView, mList.get(position));
		}
		return convertView;
	}
}
