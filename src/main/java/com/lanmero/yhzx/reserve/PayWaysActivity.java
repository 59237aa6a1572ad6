/*
 * Lets the user pay either an existing order or a free-form bill at a store, then reports the
 * outcome to the server. onCreate reads the intent. Without the "pay_bill" flag it takes the order
 * id, price and product name. With it, it shows the bill area and fetches the store's discount
 * settings, after which a text watcher recomputes the discount and the amount due on each edit.
 * Submitting asks the server for a prepay record; the reply's pay_type picks either Alipay, whose
 * result comes back through mHandler, or WeChat, whose result comes back through the registered
 * observer. Either result is reported through payNOtifiy or setPayBillNotify, and mOrderId,
 * mPayType, mPrice and mAcual_price carry state between these asynchronous steps.
 */
package com.lanmero.yhzx.reserve;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.alipay.PayResult;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.PayPreOrderInfo;
import com.lanmero.yhzx.http.resp.PreOrderInfo;
import com.lanmero.yhzx.http.resp.UserPayBean;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.MyOrderListActivity;
import com.lanmero.yhzx.me.PayRecordDetailActivity;
import com.lanmero.yhzx.observer.MessageObserver;
import com.lanmero.yhzx.observer.Observer;
import com.lanmero.yhzx.observer.ObserverFilter;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

@ContentView(R.layout.activity_payways)
public class PayWaysActivity extends BaseActivity {
	@ViewInject(R.id.tv_storename)
	private TextView mStoreName;

	@ViewInject(R.id.tv_discount)
	private TextView mDiscountView; // 优惠信息
	@ViewInject(R.id.tv_discountnum)
	private TextView mDiscountNumView; // 优惠金额
	/**
	 * Bill amount typed by the user; its watcher clamps it to between 1 and MAX_VALUE and to at
	 * most two decimals.
	 */
	@ViewInject(R.id.tv_cost)
	private EditText mCostEText;
	@ViewInject(R.id.tv_pay)
	private TextView mPayView; // 实际支付金额

	@ViewInject(R.id.submit)
	private Button mSubmit;

	@ViewInject(R.id.weixinimg)
	private ImageView mWeixinimg;
	@ViewInject(R.id.alipayimg)
	private ImageView mAlipayImg;
	@ViewInject(R.id.cardimg)
	private ImageView mCardimg;

	@ViewInject(R.id.paybilllayout)
	private LinearLayout mPayLayout;
	@ViewInject(R.id.scroolview)
	private ScrollView mScrollView;

	/**
	 * Discount settings from get_pay_setting. They stay null until that request succeeds, and the
	 * text watcher that reads them is only attached after they are set.
	 */
	private UserPayBean mPayBill;

	private String mStore;
	/**
	 * Chooses between the order path and the bill path in submit, in pay, in the WeChat observer
	 * and in the Alipay handler.
	 */
	private boolean isPaybill;// 买单界面进入支付
	private int mStore_id;

	/**
	 * Only computed in bill mode, by getInputData; sent as actual_price and used as the Alipay
	 * amount for bills.
	 */
	private double mAcual_price; // 实际支付金额
	/**
	 * In order mode this comes from the intent's "price". In bill mode it is the typed amount
	 * rounded to two decimals, and it is reset to 0 on empty, invalid or over-limit input;
	 * setPayBill refuses to submit while it is 0.
	 */
	private double mPrice; // 支付金额（折扣前）
	private ProgressDialog mPrgDialog;

	/**
	 * Comes from the intent in order mode. In bill mode it is replaced by the id in the pay_bill
	 * reply before payment starts, so the notify call and the detail screen use the server's id.
	 */
	private int mOrderId;

	/**
	 * Value of Message.what that marks an Alipay result posted to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private int mPayType = 1; // 付款方式（1：支付宝、2：微信、3：刷卡）
	private int mTradeType = 3; // 交易类型

	public static final int MAX_VALUE = 20000; // 支付最大值
	private PayReq req;
	/**
	 * WeChat API handle created at field initialisation with this activity as context. It is used
	 * for the install and version checks, for opening the app, for registering the app id and for
	 * sending the request.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	/**
	 * A new buffer is handed to WXPayTools for each WeChat request.
	 */
	private StringBuffer sb;

	private String mProductName;
	/**
	 * When true, leaving this screen first opens MyOrderListActivity. It is only read from the
	 * intent in order mode, so it stays false for bills.
	 */
	private boolean mFromReserve;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any injected view is touched; mPayLayout is used a few lines below.
		ViewUtils.inject(this);

		Intent intent = getIntent();
		isPaybill = intent.getBooleanExtra("pay_bill", false);

		mStore = intent.getStringExtra("key_store_name");
		if (!isPaybill) {
			setTitleText("选择支付方式");
			// Falls back to 0 when the extra is absent.
			mOrderId = intent.getIntExtra("key_order_id", 0);
			mPayLayout.setVisibility(View.GONE);
			mPrice = intent.getDoubleExtra("price", 0);
			mProductName = intent.getStringExtra("key_product_name");

			mFromReserve = intent.getBooleanExtra("key_pay_from", false);
		} else {
			mPayLayout.setVisibility(View.VISIBLE);
			mStore_id = intent.getIntExtra("key_store_id", 0);
			setTitleText("买单");
			// Asynchronous: the amount field is not watched until the settings reply arrives.
			getPaySetting();
		}

		showBackButton();
		// Shared by the progress callbacks of both prepay requests.
		mPrgDialog = new CustomProgressDialog(this);
	}

	@OnClick(R.id.back)
	public void onback(View view) {
		jumpActivity();
	}

	/**
	 * Shows the store name and the first line of sale_desc as the discount label, greyed when
	 * is_valid is 0, and resets both amount labels before wiring the input watcher.
	 */
	private void initPayBill() {
		mStoreName.setText(mStore);
		// If sale_desc has no newline, str[0] is the whole string.
		String[] str = mPayBill.getSale_desc().split("\n");
		if (mPayBill.getIs_valid() == 0) {
			mDiscountView.setTextColor(Color.parseColor("#cacaca"));
			mDiscountNumView.setTextColor(Color.parseColor("#cacaca"));
		}
		mDiscountView.setText(str[0]);
		mDiscountNumView.setText("-￥0");
		mPayView.setText("￥0");

		mCostEText.addTextChangedListener(new TextWatcher() {

			// Each setText here re-enters this watcher with the new text, so the clamps settle on
			// a valid value. Typing 25000 resets the field to "20000", which then passes every
			// check. "0.5" or "0" parse below 1 and are replaced by "1".
			@Override
			public void onTextChanged(CharSequence s, int start, int arg2,
					int arg3) {
				String str = s.toString();
				// 首位不允许为点
				if (!str.trim().equals(".")) {
					try {
						float num = Float.parseFloat(str);
						if (num > MAX_VALUE) {
							ToastUtils.show(getApplicationContext(), "超过最大交易额度" + MAX_VALUE);
							mCostEText.setText(String.valueOf(MAX_VALUE));
							mCostEText.setSelection(String.valueOf(MAX_VALUE)
									.length());
							return;
						}
						if (num < 1) {
							ToastUtils.show(getApplicationContext(), "最小金额为一元");
							mCostEText.setText(String.valueOf(1));
							mCostEText.setSelection(String.valueOf(1).length());
							return;
						}
					} catch (Exception e) {
						return;
					}
					if (s.toString().contains(".")) {
						// For "12.345" the length is 6 and the dot is at 2, so 6 - 1 - 2 = 3
						// digits follow the dot, and the text is cut to "12.34".
						if (s.length() - 1 - s.toString().indexOf(".") > 2) {
							s = s.toString().subSequence(0,
									s.toString().indexOf(".") + 3);
							mCostEText.setText(s);
							mCostEText.setSelection(s.length());
						}
					}

					if (s.toString().trim().substring(0).equals(".")) {
						s = "0" + s;
						mCostEText.setText(s);
						mCostEText.setSelection(2);
					}

					// A leading zero that is not followed by a dot is cut back to "0". For "05"
					// that gives "0", which re-enters and is raised to "1".
					if (s.toString().startsWith("0")
							&& s.toString().trim().length() > 1) {
						if (!s.toString().substring(1, 2).equals(".")) {
							mCostEText.setText(s.subSequence(0, 1));
							mCostEText.setSelection(1);
							return;
						}
					}
				} else {
					mCostEText.setText("");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Reads the field after the edits above so that getInputData sees the final text.
				String str = mCostEText.getText().toString();
				getInputData(str);
			}
		});

	}

	/**
	 * Recomputes mPrice, mAcual_price and both labels. pay_mode 1 is a percentage discount capped
	 * by max_sale_price when that is above 0: 100 at sale_discount 0.9 gives 10 off, or 5 off if
	 * the cap is 5, so 95 is due. pay_mode 2 subtracts sale_price once mPrice reaches
	 * min_pay_price: 100 with a minimum of 50 and 10 off gives 90. Any other mode, or is_valid not
	 * 1, gives no discount.
	 */
	private void getInputData(String str) {
		try {
			if (!TextUtils.isEmpty(str)) {
				float num = Float.parseFloat(str);
				if (num <= MAX_VALUE && num >= 0) {
					// new BigDecimal(float) keeps the float's binary value, so the rounding to two
					// places half-up is what yields a clean amount.
					BigDecimal b = new BigDecimal(num);
					mPrice = b.setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					if (mPayBill.getIs_valid() == 1) {
						if (mPayBill.getPay_mode() == 1) {
							double discount = Tools.mul(num,
									1 - mPayBill.getSale_discount());
							if (discount >= mPayBill.getMax_sale_price()
									&& mPayBill.getMax_sale_price() > 0)
								discount = mPayBill.getMax_sale_price();
							discount = new BigDecimal(discount).setScale(2,
									BigDecimal.ROUND_HALF_UP).doubleValue();
							mDiscountNumView.setText("-￥" + discount);
							mAcual_price = new BigDecimal(Tools.sub(num,
									discount)).setScale(2,
									BigDecimal.ROUND_HALF_UP).doubleValue();
						} else if (mPayBill.getPay_mode() == 2) {
							if (mPrice >= mPayBill.getMin_pay_price()) {
								mAcual_price = new BigDecimal(Tools.sub(mPrice,
										mPayBill.getSale_price())).setScale(2,
										BigDecimal.ROUND_HALF_UP).doubleValue();
								mDiscountNumView.setText("-￥"
										+ mPayBill.getSale_price());
							} else {
								mAcual_price = b.setScale(2,
										BigDecimal.ROUND_HALF_UP).doubleValue();
								mDiscountNumView.setText("-￥0");
							}
						} else {
							mAcual_price = b.setScale(2,
									BigDecimal.ROUND_HALF_UP).doubleValue();
							mDiscountNumView.setText("-￥0");
						}
					} else {
						mAcual_price = b.setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						mDiscountNumView.setText("-￥0");
					}
					mPayView.setText("￥" + mAcual_price);
				} else if (num > MAX_VALUE) {
					mPrice = 0;
					mAcual_price = 0;
				} else {
					mPrice = 0;
					mAcual_price = 0;
					ToastUtils.show(getApplicationContext(), "输入正确的支付额度");
				}
			} else {
				mPrice = 0;
				mAcual_price = 0;
				mDiscountNumView.setText("-￥0");
				mPayView.setText("￥0");
			}
		} catch (Exception e) {
			mPrice = 0;
			mAcual_price = 0;
			mDiscountNumView.setText("-￥0");
			mPayView.setText("￥0");
		}
	}

	/**
	 * Each of the three method handlers sets mPayType and marks only its own icon as selected.
	 */
	@OnClick(R.id.weixinlayout)
	public void payWeixin(View view) {
		mPayType = 2;
		mWeixinimg.setImageResource(R.drawable.sub_order_selector);
		mAlipayImg.setImageResource(R.drawable.sub_order_normal);
		mCardimg.setImageResource(R.drawable.sub_order_normal);
	}

	@OnClick(R.id.alipaylayout)
	public void payAlipay(View view) {
		mPayType = 1;
		mWeixinimg.setImageResource(R.drawable.sub_order_normal);
		mAlipayImg.setImageResource(R.drawable.sub_order_selector);
		mCardimg.setImageResource(R.drawable.sub_order_normal);
	}

	@OnClick(R.id.cardlayout)
	public void payCard(View view) {
		mPayType = 3;
		mWeixinimg.setImageResource(R.drawable.sub_order_normal);
		mAlipayImg.setImageResource(R.drawable.sub_order_normal);
		mCardimg.setImageResource(R.drawable.sub_order_selector);
	}

	/**
	 * For WeChat it checks that the app is installed and supports the API before anything is sent.
	 * The button is disabled so the order cannot be sent twice; request callbacks, or setPayBill's
	 * zero-amount branch, re-enable it.
	 */
	@OnClick(R.id.submit)
	public void submidOrder(View v) {
		if (mPayType == 2) { // 微信支付
			if (!msgApi.isWXAppInstalled()) {
				ToastUtils.show(this, "您尚未安装微信");
				return;
			}
			if (!msgApi.isWXAppSupportAPI()) {
				ToastUtils.show(this, "当前的微信版本不支持");
				return;
			}
		}

		if (mPayType == -1) {
			ToastUtils.show(this, "请选择支付方式");
		} else {
			mSubmit.setEnabled(false);
			if (!isPaybill) {
				loadData();
			} else {
				setPayBill();
			}
		}
	}

	/**
	 * Requests a prepay record for the existing order. A reply pay_type of 1 starts Alipay and 2
	 * starts WeChat; any other value does nothing once the dialog closes.
	 */
	private void loadData() {
		int userId = AppLoader.getInstance().getUser_2().getUid();
		ParamUtils params = new ParamUtils();
		params.addBizParam("order_id", mOrderId);
		params.addBizParam("pay_type", mPayType);
		params.addBizParam("user_id", userId);
		params.addBizParam("price", mPrice);
		params.addBizParam("trade_type", mTradeType);
		params.setSecret(true);
		String url = UrlUtils.getUrl("createPrepayNo");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.generate_paying));
						mPrgDialog.show();
					}

					@Override
					public void onCancelled() {
						if (mPrgDialog.isShowing())
							mPrgDialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mSubmit.setEnabled(true);
						if (mPrgDialog.isShowing())
							mPrgDialog.dismiss();
						RespEntity<PreOrderInfo> resp = Parser.toRespEntity(
								responseInfo, PreOrderInfo.class);
						PreOrderInfo orderInfo = resp.getData();
						if (resp.getCode() == 0 && orderInfo != null) {
							if (orderInfo.getPay_type() == 1) {
								pay(orderInfo);
							} else if (orderInfo.getPay_type() == 2) {
								// The app id is kept on AppLoader here and also registered with
								// the API in sendPayReq.
								AppLoader.getInstance().setAppId(
										orderInfo.getApp_id());
								msgApi.openWXApp();
								sb = new StringBuffer();
								// Builds the PayReq from app id, partner id, prepay id and app
								// secret, and keeps it in req for sendPayReq.
								req = new WXPayTools(sb)
										.genPayReq(orderInfo.getApp_id(),
												orderInfo.getPartner_id(),
												orderInfo.getPrepay_id(), orderInfo.getApp_pri_secret());
								sendPayReq(orderInfo.getApp_id());
							}
						} else {
							ToastUtils.show(getApplicationContext(),
									resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mSubmit.setEnabled(true);
						if (mPrgDialog.isShowing())
							mPrgDialog.dismiss();
					}

				});
	}

	/**
	 * Registers the app id, sends the stored request, then subscribes the observer under the
	 * "com.lanmero.zsac.weixin" filter so the WeChat result reaches it; onDestroy unsubscribes it.
	 */
	private void sendPayReq(String appid) {
		msgApi.registerApp(appid);
		msgApi.sendReq(req);

		MessageObserver.getInstance().registerObserver(observer,
				new ObserverFilter("com.lanmero.zsac.weixin"));
	}

	/**
	 * Receives the WeChat result code. A code of 0 is reported as status 1 and any other code as
	 * 0, through payNOtifiy or setPayBillNotify depending on the mode; order-mode success also
	 * sets AppLoader's update flag.
	 */
	private Observer observer = new Observer() {
		private static final long serialVersionUID = 6569221115577814823L;

		@Override
		public void notifyChanged(Object object) {
			// The payload is unboxed from Integer, so a null object would throw here.
			Integer errCode = (Integer) object;
			if (errCode == 0) {
				if (!isPaybill) {
					payNOtifiy(String.valueOf(1));
					AppLoader.getInstance().setUpdateStatus(true);
				} else {
					setPayBillNotify(1);
				}
			} else {
				if (!isPaybill) {
					payNOtifiy(String.valueOf(0));
				} else {
					setPayBillNotify(0);
				}
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageObserver.getInstance().unregisterObserver(observer);
	}

	/**
	 * Reports status "1" or "0" for mOrderId. The reply is only examined when mPayType is 2: it
	 * shows the server's message and leaves the screen on code 0. For Alipay, mHandler leaves on
	 * its own.
	 */
	private void payNOtifiy(String status) {
		int user_id = AppLoader.getInstance().getUser_2().getUid();
		ParamUtils params = new ParamUtils();
		params.addBizParam("order_id", mOrderId);
		params.addBizParam("status", status);
		params.addBizParam("user_id", user_id);
		params.addBizParam("pay_type", mPayType);
		params.setSecret(true);
		String url = UrlUtils.getUrl("payNotify");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPayType == 2) {
							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							ToastUtils.show(getApplicationContext(),
									resp.getMsg());
							if (resp.getCode() == 0) {
								jumpActivity();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showNetworkErrorDialog();
					}
				});
	}

	/**
	 * Builds the Alipay order string, using the product name and mPrice in order mode or the store
	 * name and mAcual_price in bill mode. It then signs the string, URL-encodes the signature and
	 * appends it with the sign type. PayTask.pay blocks, so it runs on a new thread and posts its
	 * result to mHandler.
	 */
	private void pay(PreOrderInfo info) {
		String orderInfo;
		if (!isPaybill) {
			orderInfo = AlipayTools.getOrderInfo(mProductName, mProductName,
					mPrice, info);
		} else {
			orderInfo = AlipayTools.getOrderInfo(mStore, mStore, mAcual_price,
					info);
		}
		String sign = AlipayTools.sign(orderInfo, info);
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ AlipayTools.getSignType();
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PayWaysActivity.this);
				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * A Handler built without a Looper binds to the thread creating the activity, the main thread,
	 * so the result is handled there. PayResult splits the raw string, and its status picks
	 * success or failure.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				String resultInfo = payResult.getResult();

				Logger.getLogger().d("resultInfo: " + resultInfo);

				String resultStatus = payResult.getResultStatus();

				// resultStatus 为“9000”表示支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					AppLoader.getInstance().setUpdateStatus(true);
					if (!isPaybill) {
						payNOtifiy(String.valueOf(1));
						// In order mode the screen closes at once, without waiting for the notify
						// reply. In bill mode setPayBillNotify opens the detail screen once the
						// server confirms.
						jumpActivity();
					} else {
						setPayBillNotify(1);
					}
				} else {
					if (!isPaybill) {
						payNOtifiy(String.valueOf(0));
					} else {
						setPayBillNotify(0);
					}
					ToastUtils.show(getApplicationContext(),
							"支付失败");
					return;
				}
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	public void onBackPressed() {
		jumpActivity();
	}

	/**
	 * Shared by the back button, system back and a confirmed WeChat order notification.
	 */
	private void jumpActivity() {
		if (mFromReserve) { // 从预订界面过来，点击返回应该进入订单列表
			Intent intent = new Intent(this, MyOrderListActivity.class);
			startActivity(intent);
		}

		finish();
	}

	/**
	 * mPrice is 0 for empty, invalid or over-limit input, so all of those are refused here.
	 * Otherwise it posts the bill with category 1, no coins and product 0, and handles the reply
	 * like loadData.
	 */
	private void setPayBill() {
		if (mPrice == 0) {
			ToastUtils.show(this, "请输入正确的买单金额");
			mSubmit.setEnabled(true);
		} else {
			int uid = AppLoader.getInstance().getUser_2().getUid();
			ParamUtils params = new ParamUtils();

			params.addBizParam("store_id", mStore_id);
			params.addBizParam("category", 1);
			params.addBizParam("price", mPrice);
			params.addBizParam("actual_price", mAcual_price);
			params.addBizParam("coins", 0);
			params.addBizParam("product_id", 0);
			params.addBizParam("pay_type", mPayType);
			params.addBizParam("trade_type", mTradeType);
			params.addBizParam("uid", uid);
			params.setSecret(true);
			String url = UrlUtils.getUrl("pay_bill");
			HttpUtils utils = new HttpUtils();
			utils.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(),
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
							mPrgDialog.setMessage(getText(R.string.generate_paying));
							mPrgDialog.show();
						}

						@Override
						public void onCancelled() {
							if (mPrgDialog.isShowing())
								mPrgDialog.dismiss();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							mSubmit.setEnabled(true);
							if (mPrgDialog.isShowing())
								mPrgDialog.dismiss();
							RespEntity<PayPreOrderInfo> resp = Parser
									.toRespEntity(responseInfo,
											PayPreOrderInfo.class);
							PayPreOrderInfo orderInfo = resp.getData();
							if (resp.getCode() == 0 && orderInfo != null) {
								// Must be stored before payment starts, because both notify calls
								// read mOrderId.
								mOrderId = orderInfo.getOrder_id();
								if (orderInfo.getPay_type() == 1) {
									pay(orderInfo);
								} else if (orderInfo.getPay_type() == 2) {
									AppLoader.getInstance().setAppId(
											orderInfo.getApp_id());
									msgApi.openWXApp();
									sb = new StringBuffer();
									req = new WXPayTools(sb)
											.genPayReq(orderInfo.getApp_id(),
													orderInfo.getPartner_id(),
													orderInfo.getPrepay_id(),
													orderInfo
															.getApp_pri_secret());
									sendPayReq(orderInfo.getApp_id());
								}
							} else {
								ToastUtils.show(getApplicationContext(),
										resp.getMsg());
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mSubmit.setEnabled(true);
							if (mPrgDialog.isShowing())
								mPrgDialog.dismiss();
						}

					});
		}
	}

	/**
	 * Reports the bill's payment status. A reply with code 0 opens PayRecordDetailActivity for
	 * mOrderId and closes this screen; any other code leaves the screen open without a message.
	 */
	private void setPayBillNotify(int staus) {
		int uid = AppLoader.getInstance().getUser_2().getUid();
		ParamUtils params = new ParamUtils();
		params.addBizParam("order_id", mOrderId);
		params.addBizParam("category", 1);
		params.addBizParam("uid", uid);
		params.addBizParam("pay_type", mPayType);
		params.addBizParam("status", staus);
		params.setSecret(true);
		String url = UrlUtils.getUrl("pay_bill_notify");
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The raw reply is checked with isSuccess before it is parsed.
						if (Parser.isSuccess(responseInfo)) {
							RespEntity<String> resp = Parser.toRespEntity(
									responseInfo, String.class);
							if (resp.getCode() == 0) {
								Intent intent = new Intent();
								intent.putExtra("key_order_id", mOrderId);
								intent.setClass(PayWaysActivity.this,
										PayRecordDetailActivity.class);
								startActivity(intent);
								finish();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						showNetworkErrorDialog();
					}
				});
	}

	// 获取买单优惠设置
	private void getPaySetting() {
		// Unlike the payment requests, this one does not call setSecret. Any failure hides the
		// whole scroll view, so the bill cannot be entered.
		int uid = AppLoader.getInstance().getUser_2().getUid();
		ParamUtils params = new ParamUtils();
		params.addBizParam("uid", uid);
		params.addBizParam("store_id", mStore_id);
		params.addBizParam("category", 1);
		params.addBizParam("product_id", 0);
		String url = UrlUtils.getUrl("get_pay_setting");
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (Parser.isSuccess(responseInfo)) {
							RespEntity<UserPayBean> resp = Parser.toRespEntity(
									responseInfo, UserPayBean.class);

							if (resp.getCode() == 0) {
								// Assigned before initPayBill, which reads it at once.
								mPayBill = resp.getData();
								initPayBill();
							} else {
								mScrollView.setVisibility(View.INVISIBLE);
							}
						} else {
							mScrollView.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mScrollView.setVisibility(View.INVISIBLE);
					}

				});
	}
}
