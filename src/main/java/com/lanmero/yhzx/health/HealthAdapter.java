/*
 * A CommonAdapter subclass whose convert binds each Publish to a row. BitmapUtils shows its image,
 * using default_pic_03 while loading and on failure, and the title and summary fill the two
 * TextViews.
 */
package com.lanmero.yhzx.health;

import android.content.Context;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.Publish;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * Article rows (item_health): picture, title and summary, over the screen's own list.
 */
public class HealthAdapter extends CommonAdapter<Publish> {

	private BitmapUtils mBitmapUtils;

	public HealthAdapter(Context context, List<Publish> list) {
		super(context, list, R.layout.item_health);
		// One BitmapUtils per adapter, built with Constants.IMG_CACHE_PATH as its path.
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
	}

	@Override
	public void convert(ViewHolder helper, Publish publish) {
		// Runs for every row shown, so a recycled row has its image, title and summary all
		// replaced.
		mBitmapUtils.display(helper.getView(R.id.imgs), publish.getImage());
		((TextView) helper.getView(R.id.theme)).setText(publish.getTitle());
		((TextView) helper.getView(R.id.summary)).setText(publish.getSummary());
	}
}
