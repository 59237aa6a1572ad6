package com.lanmero.yhzx.health;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.Favorite;

import java.util.List;

/**
 * Favourite rows (item_favorite): picture, title and summary; in edit mode a tick box marks the
 * favourite (isChoose) for deletion.
 */
public class FavoriteAdapter extends BaseAdapter {

	private Context mContext;
	private List<Favorite> mList;
	private boolean mEdit;
	private BitmapUtils mBitmapUtils;

	public FavoriteAdapter(Context context, List<Favorite> list, boolean edit) {
		mContext = context;
		mList = list;
		mEdit = edit;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
	}

	public void setEdit(boolean edit) {
		mEdit = edit;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_favorite, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imgs);
			holder.title = (TextView) convertView.findViewById(R.id.theme);
			holder.summary = (TextView) convertView.findViewById(R.id.summary);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Favorite favorite = mList.get(position);
		mBitmapUtils.display(holder.image, favorite.getImage());
		holder.title.setText(favorite.getTitle());
		holder.summary.setText(favorite.getSummary());
		holder.check.setVisibility(mEdit ? View.VISIBLE : View.GONE);
		holder.check.setChecked(favorite.isChoose);
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favorite.isChoose = ((CheckBox) v).isChecked();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView summary;
		CheckBox check;
	}
}
