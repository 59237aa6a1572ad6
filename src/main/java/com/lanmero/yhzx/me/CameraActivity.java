/*
 * Reads every image path from the media store, newest first, and groups the file names by parent
 * folder. showDir gives the grid one folder through a new adapter, and every adapter shares
 * mSelectedImage, so picks from several folders add up. chooseDir opens a popup list of folders
 * whose taps call showDir. The adapter reports its count through setNum, which adds the caller's
 * count for the "/9" label, and complete returns a copy of the picked list.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Picks photos from the device's images, one folder at a time. With the key_image_size photos the
 * caller already holds, at most 9; the chosen paths go back with 258 as key_image_list.
 */
@ContentView(R.layout.activity_camera)
public class CameraActivity extends BaseActivity {

	@ViewInject(R.id.id_gridView)
	private GridView mGridView;
	@ViewInject(R.id.id_choose_dir)
	private TextView mChooseDirView;
	@ViewInject(R.id.id_total_count)
	private TextView mTotalCountView;
	@ViewInject(R.id.tv_title_right)
	private TextView mCompleteView;

	/**
	 * Photos the caller already holds, added into the counter; 0 when the extra is absent.
	 */
	private int mImageSize;
	/** Each folder's image names, newest first; the folder of the newest image comes first. */
	private Map<String, List<String>> mDirs = new LinkedHashMap<String, List<String>>();
	/** Handed to the adapter of every folder, so the picks of all folders count together. */
	private List<String> mSelectedImage = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.albums);
		mImageSize = getIntent().getIntExtra("key_image_size", 0);
		// Runs before the query so the label reads, for example, "(3/9)" at once when the caller
		// holds 3.
		setNum(0);
		// Only the DATA column is read; the descending DATE_MODIFIED order decides which folder is
		// inserted into the map first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				File file = new File(cursor.getString(0));
				// A folder's list is created with its first image, so every list in mDirs has at
				// least one name.
				if (!mDirs.containsKey(file.getParent())) {
					mDirs.put(file.getParent(), new ArrayList<String>());
				}
				mDirs.get(file.getParent()).add(file.getName());
			}
			cursor.close();
		}
		// With no images the grid gets no adapter, and the folder popup in chooseDir is empty.
		if (mDirs.isEmpty()) {
			ToastUtils.show(this, R.string.not_find_photo);
		} else {
			showDir(mDirs.keySet().iterator().next());
		}
	}

	private void showDir(String dir) {
		MyAdapter adapter = new MyAdapter(this, mDirs.get(dir), R.layout.grid_item, dir, mImageSize);
		// Set after construction so this adapter uses the activity's list instead of one of its
		// own.
		adapter.mSelectedImage = mSelectedImage;
		mGridView.setAdapter(adapter);
		mChooseDirView.setText(new File(dir).getName());
		mTotalCountView.setText(mDirs.get(dir).size() + "张");
	}

	/** Called by MyAdapter with the number picked here. */
	public void setNum(int num) {
		// With 3 held and 2 picked here the label reads "(5/9)".
		mCompleteView.setText(getString(R.string.complete) + "(" + (mImageSize + num) + "/9)");
	}

	/** 选择文件夹 */
	@OnClick(R.id.id_choose_dir)
	public void chooseDir(View v) {
		final List<String> dirs = new ArrayList<String>(mDirs.keySet());
		View view = LayoutInflater.from(this).inflate(R.layout.list_dir, null);
		ListView listView = (ListView) view.findViewById(R.id.id_list_dir);
		listView.setAdapter(new CommonAdapter<String>(this, dirs, R.layout.list_dir_item) {

			@Override
			public void convert(ViewHolder helper, String item) {
				// The cover is the folder's first name, its newest image; get(0) holds because no
				// list is empty.
				helper.setImageByUrl(R.id.id_dir_item_image, item + "/" + mDirs.get(item).get(0));
				TextView name = helper.getView(R.id.id_dir_item_name);
				name.setText(new File(item).getName());
				TextView count = helper.getView(R.id.id_dir_item_count);
				count.setText(mDirs.get(item).size() + "张");
			}
		});
		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Without a background the window is not closed by a touch outside it.
		popup.setBackgroundDrawable(new ColorDrawable(0));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				showDir(dirs.get(position));
			}
		});
		// Anchored to the window's bottom and lifted by the tapped view's height.
		popup.showAtLocation(v, Gravity.BOTTOM, 0, v.getHeight());
	}

	/** 完成 */
	@OnClick(R.id.tv_title_right)
	public void complete(View v) {
		Intent intent = new Intent();
		// Copied into an ArrayList, the type the extra needs, so the result does not share the
		// adapters' list.
		intent.putStringArrayListExtra("key_image_list", new ArrayList<String>(mSelectedImage));
		setResult(IntentResult.CLOSE, intent);
		finish();
	}
}
