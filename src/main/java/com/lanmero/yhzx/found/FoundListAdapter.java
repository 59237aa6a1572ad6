package com.lanmero.yhzx.found;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.FocusInfo;

import java.util.List;

/**
 * Rows of the Found tab (found_list_item): the item's picture and title, over the fragment's own list.
 */
public class FoundListAdapter extends BaseAdapter {

	private Context mContext;
	private List<FocusInfo> mList;
	private BitmapUtils mBitmapUtils;

	public FoundListAdapter(Context context, List<FocusInfo> list) {
		mContext = context;
		mList = list;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_found);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_found);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.found_list_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FocusInfo info = mList.get(position);
		mBitmapUtils.display(holder.image, info.getImg_url());
		holder.title.setText(info.getTitle());
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
	}
}
