/*
 * Lets the user rate a finished order with stars and text, optionally add photos, and post the
 * comment to the server. onCreate fills the order summary from the "key_order" extra and wires the
 * rating and text listeners so that submit is enabled only when both are set, and the grid's add
 * cell opens CameraActivity, whose chosen paths are appended to mSelectItems. submit shows a
 * delayed progress dialog, then either calls submitComment at once or posts COMPRSSION to the
 * handler, which compresses each photo and uploads them in parallel. Each upload reply bumps
 * mUploadReplies, and the last one triggers submitComment with the URLs collected in mStringList.
 * The comment reply dismisses the dialog and re-enables submit.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.RequestParams;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.MyOrderInfo;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.UploadInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.me.adapter.GridPhotoAdapter;
import com.lanmero.yhzx.utils.MD5;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.NoScrollGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** 评价订单 */
public class EluationOrderActivity extends BaseActivity {

	@ViewInject(R.id.tv_time)
	private TextView mTvTime;
	@ViewInject(R.id.tv_status)
	private TextView mStatusView;
	@ViewInject(R.id.tv_productName)
	private TextView mTvProductName;
	@ViewInject(R.id.tv_productDetail)
	private TextView mTvProductDetail;
	@ViewInject(R.id.e_eluation_ratingbar)
	private RatingBar mRatingBar;
	@ViewInject(R.id.submit)
	private Button mSubmit;
	@ViewInject(R.id.content)
	private EditText mContent;
	@ViewInject(R.id.grid_camera)
	private NoScrollGridView mGridCamera;
	@ViewInject(R.id.product_layout)
	private LinearLayout mProductLayout;

	private User mUser;
	private MyOrderInfo mOrderInfo;
	/**
	 * Holds twice the star value, so 3.5 stars is stored as 7.0, and this doubled figure is sent
	 * as "grade". It stays 0 until the bar first changes, which keeps submit disabled.
	 */
	private float mRating;
	private GridPhotoAdapter mAdapter;
	private ProgressDialog mPrgDialog;

	/**
	 * Local paths of the chosen photos, shared with the grid adapter; the adapter's add cell sits
	 * at index size(), one past the last photo.
	 */
	private List<String> mSelectItems = new ArrayList<String>();

	/**
	 * Server URLs of the photos uploaded in the current submit, sent as the "images" array; the
	 * handler clears it before each upload round.
	 */
	private List<String> mStringList = new ArrayList<String>();
	/** Upload replies (or failures) received in the current submit. */
	private int mUploadReplies;
	/**
	 * Message codes for the handler: show the dialog, dismiss it, or compress and upload the
	 * photos.
	 */
	public static final int PROGRESS_SHOW = 1;
	public static final int PROGRESS_DISSMISS = 2;
	public static final int COMPRSSION = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eluation_order);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.evaluate_order);
		// The caller must pass the order under "key_order"; it is dereferenced just below without
		// a null check.
		mOrderInfo = (MyOrderInfo) getIntent().getSerializableExtra(
				"key_order");
		// This user's uid is sent as "user_id" by submitComment.
		mUser = AppLoader.getInstance().getUser_2();
		mTvTime.setText(String.format(getString(R.string.finish_time),
				mOrderInfo.getFinish_time()));
		mStatusView.setText(R.string.ended);
		Products product = mOrderInfo.getProduct();
		if (product == null) {
			mProductLayout.setVisibility(View.GONE);
		} else {
			mProductLayout.setVisibility(View.VISIBLE);
			mTvProductName.setText(product.getName());
			mTvProductDetail.setText(product.getDetail());
		}
		mAdapter = new GridPhotoAdapter(this, mSelectItems, mGridCamera);
		mGridCamera.setAdapter(mAdapter);
		mGridCamera.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (position == mSelectItems.size()) { // 最后一个 添加按钮
					Intent intent = new Intent(EluationOrderActivity.this,
							CameraActivity.class);
					// The camera screen receives the number of photos already chosen, and its
					// reply comes back to onActivityResult under request code 16.
					intent.putExtra("key_image_size", mSelectItems.size());
					startActivityForResult(intent, 16);
				}
			}
		});
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Submit needs both a non-zero rating and non-empty text; this listener and the
				// text watcher below test the same pair, each reading the other's latest value.
				if (rating > 0 && mContent.getText().length() > 0) {
					mSubmit.setEnabled(true);
				} else {
					mSubmit.setEnabled(false);
				}

				// For example, 4 stars becomes 8.
				mRating = (rating * 2);
				mRatingBar.setRating(rating);
			}
		});
		mContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// This reads mRating rather than the bar, so it agrees with the last value the
				// rating listener stored.
				if (mRating > 0 && mContent.getText().length() > 0) {
					mSubmit.setEnabled(true);
				} else {
					mSubmit.setEnabled(false);
				}
			}
		});
		// Created once and reused by the handler for every submit; a touch outside does not close
		// it.
		mPrgDialog = new CustomProgressDialog(this);
		mPrgDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the camera screen's CLOSE result is handled. New paths are appended, so earlier
		// photos are kept, and the adapter is refreshed even when nothing was added.
		if (requestCode == 16 && resultCode == IntentResult.CLOSE) {
			ArrayList<String> listString = data
					.getStringArrayListExtra("key_image_list");
			if (listString != null && listString.size() > 0) {
				mSelectItems.addAll(listString);
			}
			mAdapter.setData(mSelectItems);
			mAdapter.notifyDataSetChanged();
		}
	}

	@OnClick(R.id.submit)
	public void submit(View v) {
		// The dialog appears 50 ms later through the handler, and the button stays disabled until
		// the comment request answers.
		handler.sendEmptyMessageDelayed(PROGRESS_SHOW, 50);
		mSubmit.setEnabled(false);
		// With photos, compression and upload run from a handler message; without photos, the
		// comment is sent directly.
		if (mSelectItems != null && mSelectItems.size() > 0) {
			handler.sendEmptyMessage(COMPRSSION);
		} else {
			submitComment();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PROGRESS_SHOW) {
				mPrgDialog.setMessage(getText(R.string.uploading_comment));
				mPrgDialog.show();
			} else if (msg.what == PROGRESS_DISSMISS) {
				// A send answered within the 50 ms leaves no dialog to show afterwards.
				removeMessages(PROGRESS_SHOW);
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
			} else if (msg.what == COMPRSSION) {
				// The reply counter and URL list are reset before one upload per photo is started,
				// so each submit counts from 0 again.
				List<String> list = getSelectImg();
				mUploadReplies = 0;
				mStringList.clear();
				for (int i = 0; i < list.size(); i++) {
					uploadImage(list.get(i), i);
				}
			}
		};
	};

	/**
	 * Returns one string per chosen photo, in the same order and number as mSelectItems, from
	 * Tools.bitmapToString called with 40; uploadImage opens each one as a file path.
	 */
	private List<String> getSelectImg() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < mSelectItems.size(); i++) {
			list.add(Tools.bitmapToString(this, mSelectItems.get(i),
					40));
		}
		return list;
	}

	private void uploadImage(String imageFile, final int indx) {
		// The same timestamp is sent as "t" and used in the signature, which is the MD5 of the
		// user id, secret and timestamp formatted into signSrc.
		long timestamp = System.currentTimeMillis();
		String signSrc = "UserID=%1$s&PSW=%2$s&Timestamp=%3$s&ID=comment_pic";
		String uploadUrl = UrlUtils.getUploadCommentPic();
		RequestParams params = new RequestParams();
		params.addBodyParameter("u", UrlUtils.getUserId());
		params.addBodyParameter("s", MD5.encrypt(String.format(signSrc,
				UrlUtils.getUserId(), UrlUtils.getSecret(), String.valueOf(timestamp))));
		params.addBodyParameter("t", String.valueOf(timestamp));
		File file = new File(imageFile);
		params.addBodyParameter("file", file);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadUrl, params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Gson gson = new Gson();
						UploadInfo upload = gson.fromJson(responseInfo.result,
								UploadInfo.class);
						// Only state 1 contributes a URL, but every reply still counts toward
						// mUploadReplies.
						if (upload.getState() == 1) {
							mStringList.add(upload.getUrl());
							// The uploads run in parallel: the last reply to arrive sends the
							// comment. A photo the server refuses adds no URL.
							if (++mUploadReplies == mSelectItems.size()) {
								submitComment();
							}
						} else if (++mUploadReplies == mSelectItems.size()) {
							submitComment();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failed upload that is the last reply still sends the comment, just
						// without that image.
						if (++mUploadReplies == mSelectItems.size()) {
							submitComment();
						}
						// The network error dialog appears for each failed upload, even when the
						// comment is still sent.
						showNetworkErrorDialog();

					}
				});
	}

	/**
	 * Sends the user id, order id, doubled grade and text, plus the image URLs as a JSON array
	 * when at least one upload succeeded; the URLs follow the order in which the replies arrived,
	 * not the order of selection.
	 */
	private void submitComment() {
		ParamUtils params = new ParamUtils();
		params.addBizParam("user_id", mUser.getUid());
		params.addBizParam("order_id", mOrderInfo.getId());
		params.addBizParam("grade", mRating);// 星级评分乘以2后的分值
		params.addBizParam("content", mContent.getText().toString());
		if (mStringList.size() > 0) {
			JSONArray images = new JSONArray(mStringList);
			params.addBizParam("images", images);
		}
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addComment"),
				params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Every reply path re-enables submit and dismisses the dialog through the
						// handler.
						mSubmit.setEnabled(true);
						handler.sendEmptyMessage(PROGRESS_DISSMISS);
						RespEntity<String> resp = Parser.toRespEntity(responseInfo,
								String.class);
						// Code 0 means success: the app-wide update flag is set and the screen
						// closes. Otherwise the server's message is shown and the screen stays
						// open, so the user can submit again.
						if (resp.getCode() == 0) {
							AppLoader.getInstance().setUpdateStatus(true);
							ToastUtils.show(EluationOrderActivity.this, "评论成功");
							finish();
						} else {
							ToastUtils.show(EluationOrderActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onCancelled() {
						mSubmit.setEnabled(true);
						handler.sendEmptyMessage(PROGRESS_DISSMISS);
						ToastUtils.show(EluationOrderActivity.this, R.string.cancel);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mSubmit.setEnabled(true);
						handler.sendEmptyMessage(PROGRESS_DISSMISS);
						showNetworkErrorDialog();

					}
				});
	}
}
