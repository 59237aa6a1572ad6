/*
 * Shows a list of image URLs as thumbnails loaded through a BitmapUtils that has disk caching, a
 * 100 by 100 size cap and one placeholder for both loading and failure. Tapping a thumbnail opens
 * CommentsPictureDetailActivity with the whole list and the tapped index.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.widget.MyImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentsImagesAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mList;
	private BitmapUtils mBitmapUtils;

	public CommentsImagesAdapter(Context context, List<String> list) {
		mContext = context;
		mList = list;
		mBitmapUtils = new BitmapUtils(context,Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.scan_mask);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.scan_mask);
		mBitmapUtils.configDefaultBitmapMaxSize(100,100);
		mBitmapUtils.configDiskCacheEnabled(true);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyImageView image = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_comments_image_list, null);
			// The image view itself is the row tag, so recycled rows skip the lookup.
			image = (MyImageView) convertView.findViewById(R.id.image);
			convertView.setTag(image);
		} else {
			image = (MyImageView) convertView.getTag();
		}
		String images = mList.get(position);
		mBitmapUtils.display(image, images);
		// The listener is replaced on every bind, so it captures the position of this call rather
		// than the position the row was first built for.
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CommentsPictureDetailActivity.class);
				intent.putStringArrayListExtra("key_images", (ArrayList<String>)mList);
				intent.putExtra("key_index", position);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

}
