/*
 * Pages through pictures, one URL per page. Each picture is loaded with a disk-cached bitmap
 * loader that shows a placeholder while it loads and when loading fails.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.Images;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of full-size pictures, one url per page.
 */
public class PictureDetailAdapter extends PagerAdapter {

	private Context mContext;
	private List<String> mUrls;
	private BitmapUtils mBitmapUtils;

	/**
	 * Collects each image's URL into a new list, then behaves like the URL constructor.
	 */
	public PictureDetailAdapter(Context context, ArrayList<Images> images) {
		this(context, new ArrayList<String>());
		for (Images image : images) {
			mUrls.add(image.getUrl());
		}
	}

	/**
	 * Keeps the list as given; getCount reads it on each call.
	 */
	PictureDetailAdapter(Context context, List<String> urls) {
		mContext = context;
		mUrls = urls;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDiskCacheEnabled(true);
	}

	@Override
	public int getCount() {
		return mUrls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page key is the page's own view, since instantiateItem returns it.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_picture_detail, container, false);
		mBitmapUtils.display((ImageView) view.findViewById(R.id.image), mUrls.get(position));
		// Adding the view to the container here pairs with its removal in destroyItem, as
		// PagerAdapter expects.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
