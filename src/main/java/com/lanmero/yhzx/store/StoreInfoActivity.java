/*
 * Shows one store's description as HTML text above a list of its images. onCreate takes the Stores
 * object from the intent, renders its description into a non-selectable list header, and fills the
 * list through ImageAdapter. Images inside the HTML are resolved by mImageGetter from files in
 * Constants.IMG_CACHE_PATH. When a file is missing, the getter starts a download, and on success
 * the whole description is rendered again so the getter can now find the file. Page start and end
 * are reported to MobclickAgent in onResume and onPause.
 */
package com.lanmero.yhzx.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.DbException;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.dl.DownloadManager;
import com.lanmero.yhzx.http.resp.Images;
import com.lanmero.yhzx.http.resp.Stores;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoreInfoActivity extends BaseActivity {

	/**
	 * Page name reported to analytics when the page starts and ends.
	 */
	private final String mPageName = "StoreInfoActivity";

	/** 门店信息 */
	private Stores mStores;
	@ViewInject(R.id.imagelist)
	private ListView mListView;

	private TextView mSummary;
	/**
	 * Kept so the download callback can render the same HTML again.
	 */
	private String mDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_info);

		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.store_info);

		// If this extra is missing, mStores is null and the next call throws.
		mStores = (Stores) getIntent().getSerializableExtra(
				"key_descroption");

		String desc = mStores.getDescroption();
		mDesc = desc;

		// The header and mSummary exist only when there is a description, and the getter is only
		// invoked from inside this branch.
		if (!TextUtils.isEmpty(desc)) {
			initHeader();
			mSummary.setText(Html.fromHtml(desc, mImageGetter, null));
		}

		// Falls back to an empty list so the adapter's getCount never sees null.
		List<Images> images = new ArrayList<Images>();
		if (mStores.getImages() != null && mStores.getImages().size() > 0) {
			images = mStores.getImages();
		}

		ImageAdapter adapter = new ImageAdapter(this, images);
		mListView.setAdapter(adapter);
	}

	private void initHeader() {
		View header = LayoutInflater.from(this).inflate(
				R.layout.item_storeinfo_header, null);
		mSummary = (TextView) header.findViewById(R.id.summary);
		// The header must be added before the adapter is set in onCreate. Passing false keeps it
		// from being selected.
		mListView.addHeaderView(header, null, false);
	}

	class ImageAdapter extends BaseAdapter {

		private Context context;
		private List<Images> list;
		private BitmapUtils mBitmapUtils;

		public ImageAdapter(Context context, List<Images> list) {
			this.context = context;
			this.list = list;

			// Uses the same cache directory that mImageGetter searches for embedded description
			// images.
			mBitmapUtils = new BitmapUtils(context, Constants.IMG_CACHE_PATH);
			mBitmapUtils.configDefaultLoadingImage(R.drawable.ad_default2);
			mBitmapUtils.configDefaultLoadFailedImage(R.drawable.ad_default2);
			mBitmapUtils.configDiskCacheEnabled(true);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img = null;

			// The ImageView is stored as the row's tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_images, null);
				img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(img);
			} else {
				img = (ImageView) convertView.getTag();
			}

			mBitmapUtils.display(img, list.get(position).getUrl());

			return convertView;
		}

	}

	final Html.ImageGetter mImageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			Drawable drawable = null;

			// The file name is the part after the last slash, for example "img/pic.png" gives
			// "pic.png". With no slash, lastIndexOf returns -1 and the whole source is kept.
			String strImgName = source.substring(
					source.lastIndexOf("/") + 1, source.length());			
			String fileString = Constants.IMG_CACHE_PATH + strImgName;

			Log.i("DEBUG", "" + fileString);
			Log.i("DEBUG", "" + source);

			File file = new File(fileString);

			if (file.exists()) {
				Log.i("DEBUG", fileString + "  eixts");
				drawable = Drawable.createFromPath(fileString);
				if (drawable != null) {
					// Without bounds the drawable has zero size and would not show in the text.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
				}
			} else {
				Log.i("DEBUG", fileString + " Do not eixts");
				// Returns null for now. The download writes to the exact path checked above.
				DownloadManager manager = new DownloadManager(StoreInfoActivity.this);
				String bitmapCache = Constants.IMG_CACHE_PATH + strImgName;
				try {
					manager.addNewDownload(source, bitmapCache,
							strImgName, false, false,
							new RequestCallBack<File>() {
								@Override
								public void onSuccess(
										ResponseInfo<File> responseInfo) {
									// Re-rendering calls the getter for every image again, so the
									// newly cached file is now loaded from disk.
									mSummary.setText(Html.fromHtml(mDesc,
											mImageGetter, null));
								}

								// Failures are ignored, so the image stays unresolved.
								@Override
								public void onFailure(HttpException error,
										String msg) {
								}
							});
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			return drawable;
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

}
