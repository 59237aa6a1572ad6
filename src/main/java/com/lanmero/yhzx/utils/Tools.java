package com.lanmero.yhzx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class Tools {

	/** The longer side of a photo prepared for upload, in pixels. */
	private static final int UPLOAD_MAX_SIDE = 1280;
	/** The service grids have four columns. */
	private static final int GRID_COLUMNS = 4;

	public static int getDeviceWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDeviceWidthBydip(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (int) (dm.widthPixels / dm.density);
	}

	/** Exact decimal arithmetic for money: a * b. */
	public static double mul(double a, double b) {
		return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
	}

	/** a / b to 2 decimals, rounded half up. */
	public static double div(double a, double b) {
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 2, RoundingMode.HALF_UP)
				.doubleValue();
	}

	public static double sub(double a, double b) {
		return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
	}

	/**
	 * Writes the photo at path, scaled down to at most UPLOAD_MAX_SIDE and compressed as JPEG at
	 * quality, into the cache directory, and returns the new file's path (null if it can't).
	 */
	public static String bitmapToString(Context context, String path, int quality) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > UPLOAD_MAX_SIDE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		File out = new File(context.getCacheDir(), "upload_" + new File(path).getName() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			bitmap.recycle();
		}
		return out.getAbsolutePath();
	}

	public static void setInputShow(boolean show, Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (show) {
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/** Makes a grid inside a scrolling list as tall as all its rows. */
	public static void setGridViewHeightBasedOnChildren(GridView gridView, Context context) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i += GRID_COLUMNS) {
			View item = adapter.getView(i, null, gridView);
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = height;
		gridView.setLayoutParams(params);
	}
}
