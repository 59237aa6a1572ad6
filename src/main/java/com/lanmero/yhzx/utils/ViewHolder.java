/*
 * Caches a row's inflated view and its child views by id. With no view to reuse, get makes a
 * holder and stores it in the new view's tag; otherwise it returns the holder from the reused
 * view's tag. getView looks each id up once and then serves it from the cache.
 */
package com.lanmero.yhzx.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.yhzx.common.Constants;

/**
 * One row's view and the child views looked up in it, kept in the row's tag.
 */
public class ViewHolder {

	private SparseArray<View> views = new SparseArray<View>();
	private View convertView;
	private BitmapUtils bitmapUtils;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		// Each holder gets its own loader over the image cache path.
		bitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is how get finds this holder when the view comes back for reuse.
		convertView.setTag(this);
	}

	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId);
		}
		// layoutId is used only when inflating, so a reused view keeps the layout it was made
		// with.
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return convertView;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = convertView.findViewById(viewId);
			// Caches the result of the first findViewById for that id.
			views.put(viewId, view);
		}
		// Unchecked cast: asking for the wrong view type fails with ClassCastException where the
		// result is assigned.
		return (T) view;
	}

	public ViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		// Returns this so calls can be chained.
		return this;
	}

	/** Shows the image at a local path or URL. */
	public ViewHolder setImageByUrl(int viewId, String url) {
		// The loader resolves the view's type from the call site, so the id must name an
		// ImageView.
		bitmapUtils.display(getView(viewId), url);
		return this;
	}
}
