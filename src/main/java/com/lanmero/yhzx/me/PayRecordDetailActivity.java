/*
 * Loads one payment order for the current user, shows its details, and lets the user ask for a
 * refund. onCreate reads the order id from the intent, may report a notification message as read,
 * then calls loadPayDetail. That GET switches among the loading, failure and content panels, and
 * setupViews fills in the fields from the returned record. refundClick sends a cancel request
 * behind a progress dialog, and reload repeats the detail fetch.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.PayRecord;
import com.lanmero.yhzx.http.resp.UserInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.LoadingView;

public class PayRecordDetailActivity extends BaseActivity {

	@ViewInject(R.id.layout_content)
	private LinearLayout mContentLayout;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_promotion)
	private RelativeLayout mLayoutPromotion;
	@ViewInject(R.id.tv_actual_price)
	private TextView mTvAutualPrice;
	@ViewInject(R.id.tv_price)
	private TextView mTvPrice;
	@ViewInject(R.id.tv_promotion)
	private TextView mTvPromotion;
	@ViewInject(R.id.tv_storeName)
	private TextView mTvStoreName;
	@ViewInject(R.id.layout_status)
	private RelativeLayout mLayoutStatus;
	@ViewInject(R.id.tv_status)
	private TextView mTvStatus;
	@ViewInject(R.id.btn_refund)
	private Button mBtnRefund;
	@ViewInject(R.id.tv_orderTime)
	private TextView mTvOrderTime;
	@ViewInject(R.id.tv_orderNo)
	private TextView mTvOrderNo;

	/**
	 * Replaced on each successful detail load.
	 */
	private PayRecord mPayRecord;

	/**
	 * Taken from the launching intent, 0 when the extra is missing; both the detail fetch and the
	 * refund request send it.
	 */
	private int mOrderId;

	private User mUser;

	/**
	 * Created once in onCreate and reused by every refund request.
	 */
	private ProgressDialog mPrgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_record_detail);
		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(R.string.pay_record);

		mUser = AppLoader.getInstance().getUser_2();
		mOrderId = getIntent().getIntExtra("key_order_id", 0);
		mPrgDialog = new CustomProgressDialog(this);

		boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
		if (isNotifierRead) {
			int messageId = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(messageId);
		}

		loadPayDetail();
	}

	/**
	 * Fire-and-forget POST marking a notification message as read; uid comes from preferences and
	 * the result is only logged.
	 */
	private void readMyMessage(int messageId) {
		int uid = PreferenceUtils.getInt("key_user_id");
		ParamUtils params = new ParamUtils();
		params.addBizParam("uid", uid);
		params.addBizParam("mid", messageId);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params.getRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e("readMyMessage", "success");
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("readMyMessage", msg, error);
			}
		});
	}

	/**
	 * 加载订单详情
	 */
	private void loadPayDetail() {
		HttpUtils http = new HttpUtils();
		// The order is addressed by the current user's uid plus mOrderId, so mUser must be
		// non-null.
		String url = UrlUtils.getUrl("payOrder", mUser.getUid(), mOrderId);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// Every fetch, including a reload, starts by hiding the content and showing the
				// loading panel.
				showLoadingView();
			}

			@Override
			public void onCancelled() {
				showLoadFailView();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (Parser.isSuccess(responseInfo)) {
					Logger.getLogger().d(responseInfo.result);
					// The content panel is shown before the fields are filled, so a parse failure
					// in setupViews leaves the panel visible.
					showContentView();
					mPayRecord = Parser.toDataEntity(responseInfo, PayRecord.class);
					setupViews(mPayRecord);
				} else {
					showLoadFailView();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				showLoadFailView();
				Log.e("payOrder", msg, error);
			}
		});
	}

	private void setupViews(PayRecord payRecord) {
		// Amounts are shown as returned, prefixed with the yuan sign, without formatting.
		mTvAutualPrice.setText("￥" + payRecord.getActual_price());
		mTvPrice.setText("￥" + payRecord.getPrice());
		String sale_desc = payRecord.getSale_desc();
		// The promotion row is only ever made visible here; when sale_desc is empty it keeps
		// whatever visibility it already had.
		if (!TextUtils.isEmpty(sale_desc)) {
			mLayoutPromotion.setVisibility(View.VISIBLE);
			mTvPromotion.setText(payRecord.getSale_desc());
		}
		mTvStoreName.setText(payRecord.getStore_name());
		int status = payRecord.getStatus();
		// Each listed status code selects one label string; any other code hides the whole status
		// row. Example: 12 gives R.string.payments, while 30 hides the row.
		switch (status) {
		case 10:
			mTvStatus.setText(R.string.to_paid);
			break;
		case 11:
			mTvStatus.setText(R.string.pay_failure);
			break;
		case 12:
			mTvStatus.setText(R.string.payments);
			break;
		case 20:
			mTvStatus.setText(R.string.initiate_refund);
			break;
		case 21:
			mTvStatus.setText(R.string.refund_audit);
			break;
		case 22:
			mTvStatus.setText(R.string.return_money);
			break;
		case 23:
			mTvStatus.setText(R.string.refund_failure);
			break;
		case 50:
			mTvStatus.setText(R.string.pay_success);
			break;
		case 51:
			mTvStatus.setText(R.string.user_canceled);
			break;
		case 52:
			mTvStatus.setText(R.string.refund_audit_failure);
			break;
		case 53:
			mTvStatus.setText(R.string.refund_complete);
			break;
		default:
			mLayoutStatus.setVisibility(View.GONE);
			break;
		}
		// The refund button appears only when is_refund_able is exactly 1; any other value, such
		// as 0 or 2, hides it.
		if (payRecord.getIs_refund_able() == 1) {
			mBtnRefund.setVisibility(View.VISIBLE);
		} else {
			mBtnRefund.setVisibility(View.GONE);
		}
		mTvOrderTime.setText(payRecord.getCreate_time());
		mTvOrderNo.setText(payRecord.getOrder_no());
	}

	private void showLoadingView() {
		mContentLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
	}

	private void showLoadFailView() {
		mContentLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	private void showContentView() {
		mContentLayout.setVisibility(View.VISIBLE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
	}

	@OnClick(R.id.btn_refund)
	public void refundClick(View v) {
		HttpUtils http = new HttpUtils();
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		ParamUtils params = new ParamUtils();
		params.addBizParam("order_id", mOrderId);
		params.addBizParam("uid", mUser.getUid());
		params.setSecret(true);
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("cancelPaybillOrder"), params.getRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				mPrgDialog.setMessage(getResources().getString(R.string.canceling));
				mPrgDialog.show();
			}

			@Override
			public void onCancelled() {
				// Dismissal is checked with isShowing because the dialog may already be closed
				// when a callback arrives.
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Logger.getLogger().d(responseInfo.result);
				// Only the code and message of this response are read; the UserInfo payload goes
				// unused.
				RespEntity<UserInfo> resp = Parser.toRespEntity(responseInfo, UserInfo.class);

				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				if (resp.getCode() == 0) {
					ToastUtils.show(PayRecordDetailActivity.this, resp.getMsg());
				} else {
					ToastUtils.show(PayRecordDetailActivity.this, resp.getMsg());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}

				Log.e("cancelPaybillOrder", msg, error);
				showNetworkErrorDialog();
			}
		});
	}

	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		loadPayDetail();
	}
}
