/*
 * A CommonAdapter subclass whose convert fills each row from a FocusInfo. BitmapUtils loads
 * img_url into the image view, showing default_found while loading and when loading fails, and the
 * title goes to the TextView.
 */
package com.lanmero.yhzx.found;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.FocusInfo;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * Rows of the Found tab (found_list_item): the item's picture and title, over the fragment's own list.
 */
public class FoundListAdapter extends CommonAdapter<FocusInfo> {

	private BitmapUtils mBitmapUtils;

	public FoundListAdapter(Context context, List<FocusInfo> list) {
		super(context, list, R.layout.found_list_item);
		// One BitmapUtils per adapter, built with Constants.IMG_CACHE_PATH as its path.
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_found);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_found);
	}

	@Override
	public void convert(ViewHolder helper, FocusInfo info) {
		// Runs for every row shown, so a recycled row always has its image and title overwritten.
		mBitmapUtils.display(helper.getView(R.id.image), info.getImg_url());
		((TextView) helper.getView(R.id.title)).setText(info.getTitle());
	}
}
