/*
 * Fills each item_favorite row in convert from a Favorite and, in edit mode, shows a CheckBox tied
 * to that Favorite's isChoose field. setEdit only changes the flag; a row picks the change up the
 * next time convert runs for it, such as when the list is redrawn.
 */
package com.lanmero.yhzx.health;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.resp.Favorite;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.List;

/**
 * Favourite rows (item_favorite): picture, title and summary; in edit mode a tick box marks the
 * favourite (isChoose) for deletion.
 */
public class FavoriteAdapter extends CommonAdapter<Favorite> {

	private boolean mEdit;
	private BitmapUtils mBitmapUtils;

	public FavoriteAdapter(Context context, List<Favorite> list, boolean edit) {
		super(context, list, R.layout.item_favorite);
		mEdit = edit;
		mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
	}

	public void setEdit(boolean edit) {
		mEdit = edit;
	}

	@Override
	public void convert(ViewHolder helper, final Favorite favorite) {
		mBitmapUtils.display(helper.getView(R.id.imgs), favorite.getImage());
		((TextView) helper.getView(R.id.theme)).setText(favorite.getTitle());
		((TextView) helper.getView(R.id.summary)).setText(favorite.getSummary());
		CheckBox check = helper.getView(R.id.check);
		// GONE rather than INVISIBLE, so the box takes no room outside edit mode.
		check.setVisibility(mEdit ? View.VISIBLE : View.GONE);
		// Set on every bind because rows are recycled; without it a reused row would show the
		// previous favourite's tick.
		check.setChecked(favorite.isChoose);
		// A click listener, unlike a checked-change one, does not fire on the setChecked above, so
		// binding never writes into isChoose; only a user tap does.
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				favorite.isChoose = ((CheckBox) v).isChecked();
			}
		});
	}
}
