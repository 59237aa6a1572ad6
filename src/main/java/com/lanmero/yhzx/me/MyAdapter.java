/*
 * Runs a grid of image thumbnails from one folder where the user can tick pictures for upload;
 * each tap toggles the picture in the shared mSelectedImage list, updates the checkmark and dim
 * overlay, and reports the new count to the hosting CameraActivity. Selected pictures are stored
 * as full paths, mDirPath + "/" + item, so the same key is used for adding, removing and
 * redrawing. Selection stops when mImageSize plus the current selections reaches 9.
 */
package com.lanmero.yhzx.me;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.utils.CommonAdapter;
import com.lanmero.yhzx.utils.ViewHolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyAdapter extends CommonAdapter<String> {
	/**
	 * Full paths of the ticked pictures in tap order; kept across convert calls so redrawn cells
	 * can show their selected state.
	 */
	public List<String> mSelectedImage = new LinkedList<String>();

	/**
	 * 文件夹路径
	 */
	private String mDirPath;
	private Context mContext;
	/**
	 * Counts against the 9-picture limit together with mSelectedImage.
	 */
	private int mImageSize; //缓存的图片数量

	public MyAdapter(Context context, List<String> mDatas, int itemLayoutId,
			String dirPath, int imagesize) {
		super(context, mDatas, itemLayoutId);
		this.mDirPath = dirPath;
		this.mContext = context;
		this.mImageSize=imagesize;

	}

	@Override
	public void convert(final ViewHolder helper, final String item) {

		// 设置no_pic
		helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
		// 设置no_selected
		helper.setImageResource(R.id.id_item_select,
				R.drawable.picture_unselected);
		// 设置图片
		helper.setImageByUrl(R.id.id_item_image, mDirPath + "/" + item);

		final ImageView mImageView = helper.getView(R.id.id_item_image);
		final ImageView mSelect = helper.getView(R.id.id_item_select);

		mImageView.setColorFilter(null);
		// 设置ImageView的点击事件
		mImageView.setOnClickListener(new View.OnClickListener() {
			// 选择，则移除
			@Override
			public void onClick(View v) {

				if (mSelectedImage.contains(mDirPath + "/" + item)) {
					mSelectedImage.remove(mDirPath + "/" + item);
					// The context must be a CameraActivity, or this cast throws.
					CameraActivity c= (CameraActivity) mContext;
					c.setNum(mSelectedImage.size());
					mSelect.setImageResource(R.drawable.picture_unselected);
					mImageView.setColorFilter(null);
				} else
				// 未选择，则添加
				{
					// For example, mImageSize 3 with 6 already selected gives 9, so the tap is
					// refused with a toast.
					if (mImageSize + mSelectedImage.size() >= 9) {
						Toast.makeText(mContext, "你最多只能选择9张照片",
								Toast.LENGTH_SHORT).show();
					} else {
						CameraActivity c= (CameraActivity) mContext;
						mSelectedImage.add(mDirPath + "/" + item);
						c.setNum(mSelectedImage.size());
						mSelect.setImageResource(R.drawable.pictures_selected);
						mImageView.setColorFilter(Color
								.parseColor("#77000000"));
					}
				}
			}
		});
		/**
		 * 已经选择过的图片，显示出选择过的效果
		 */
		if (mSelectedImage.contains(mDirPath + "/" + item)) {
			mSelect.setImageResource(R.drawable.pictures_selected);
			mImageView.setColorFilter(Color.parseColor("#77000000"));
		}

	}

	public List<String> getSelectItems() {
		//创建新的集合
		List<String> strings=new ArrayList<String>();
		//把选中的图片放到新的集合里面 
		strings.addAll(mSelectedImage);
		return strings;
	}

}
