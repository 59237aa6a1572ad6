package com.lanmero.yhzx.health;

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
import com.lanmero.yhzx.http.resp.Publish;

import java.util.List;

/**
 * Article rows (item_health): picture, title and summary, over the screen's own list.
 */
public class HealthAdapter extends BaseAdapter {

	private Context mContext;
	private List<Publish> mList;
	private BitmapUtils mBitmapUtils;

	public HealthAdapter(Context context, List<Publish> list) {
		mContext = context;
		mList = list;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_health, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imgs);
			holder.title = (TextView) convertView.findViewById(R.id.theme);
			holder.summary = (TextView) convertView.findViewById(R.id.summary);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Publish publish = mList.get(position);
		mBitmapUtils.display(holder.image, publish.getImage());
		holder.title.setText(publish.getTitle());
		holder.summary.setText(publish.getSummary());
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView summary;
	}
}
