/*
 * Runs the booking screen for one product: it takes the store, car, product and service mode from
 * the launching Intent, lets the user pick a server-supplied time slot, choose online or in-store
 * payment, and lower the price with either one voucher or coins, then posts the order. The pieces
 * share their state through fields. Click handlers, text watchers and onActivityResult fill
 * mStoreId, mCar, mReserveTime, mTimes, mPayType, mPayable, mCoupons and mCoinNUm, and
 * buttonEnabled and submit() read them. Turning the coin switch on drops any voucher and disables
 * the voucher row, so the two discounts never combine. After the server accepts an order, the
 * screen asks to follow the store and then opens either the order list or the payment screen.
 */
package com.lanmero.yhzx.reserve;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmero.api.BitmapUtils;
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
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.http.resp.CashCoupon;
import com.lanmero.yhzx.http.resp.CoinsInfo;
import com.lanmero.yhzx.http.resp.Order;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.ReserveTime;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.resp.Times;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.AboutCoinsActivity;
import com.lanmero.yhzx.me.MyOrderListActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.HorizontalListView;
import com.lanmero.yhzx.widget.ShSwitchView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Views marked with ViewInject are bound by ViewUtils.inject in onCreate, so none of them can be
 * touched before that call; showBackButton, setTitleText and showNetworkErrorDialog come from
 * BaseActivity.
 */
public class ReserveActivity extends BaseActivity {

	private BitmapUtils mBitmapUtils;
	@ViewInject(R.id.title)
	private View mView;// 相对于时间选择popupwindow

	@ViewInject(R.id.tv_car)
	private TextView mTvCar;

	@ViewInject(R.id.tv_store)
	private TextView mTvStore;

	@ViewInject(R.id.tv_item)
	private TextView mTvItem;
	@ViewInject(R.id.view1)
	private View mView1;
	@ViewInject(R.id.tv_time)
	private TextView mTvTime;

	@ViewInject(R.id.tv_remark)
	private TextView mTvRemark;

	@ViewInject(R.id.billtips)
	private TextView mBillTips;

	@ViewInject(R.id.tv_pay)
	private TextView mPayView;

	@ViewInject(R.id.tv_needpay)
	private TextView mNeedpayView;
	
	@ViewInject(R.id.layout_address)
	private TableRow mLayoutAddress;

	@ViewInject(R.id.ed_address)
	private EditText mEdAddress;
	
	@ViewInject(R.id.line_address)
	private View mLineAddress;
	
	@ViewInject(R.id.dedu_num)
	private TextView mDeduTv;

	@ViewInject(R.id.use_coin)
	private LinearLayout mUserCoinLayout;

	@ViewInject(R.id.tv_coin)
	private TextView mUserCoin;
	
	@ViewInject(R.id.tv_vouchers)
	private TextView mVoucherView;
	
	@ViewInject(R.id.coin_num)
	private EditText mInputNum;
	
	@ViewInject(R.id.online_pay)
	private RelativeLayout mOnlinepayLayout;

	@ViewInject(R.id.offline_pay)
	private RelativeLayout mOfflinelLayout;

	@ViewInject(R.id.online_icon)
	private ImageView mOnLineImg;

	@ViewInject(R.id.offline_icon)
	private ImageView mOfflineImg;

	@ViewInject(R.id.onlinetxt)
	private TextView mOnLineText;
	
	@ViewInject(R.id.ed_name)
	private EditText mEdName;

	@ViewInject(R.id.ed_phone)
	private EditText mEdPhone;

	@ViewInject(R.id.submit)
	private Button mSubmit;
	
	@ViewInject(R.id.switch_view)
	private ShSwitchView mSwitchView;
	
	/**
	 * Set only by the success callback in loadUserCoin; it supplies the coin balance and the
	 * per-coin rate that countCoins and both coin-input callbacks multiply and divide by.
	 */
	private CoinsInfo mCoinInfo;
	
	private PopupWindow mItemPopupWindow;
	private PopupWindow mTimePopupWindow;
	private ListView mTimeListView;
	private HorizontalListView mDateListView;

	/**
	 * Replaced with the server's list in getOrderTime and handed to the date adapter each time the
	 * popup opens.
	 */
	private List<ReserveTime> mDateList = new ArrayList<ReserveTime>();
	private SelectDateListAdapter mSelectDateListAdapter;
	private SelectTimeListAdapter mSelectTimeListAdapter;
	/**
	 * Slots of the date currently shown in the popup; a tap on the time list indexes into this
	 * list, so it must match the adapter's data.
	 */
	private List<Times> times = new ArrayList<Times>();
	private View mTimePopView;
	private TextView mEmptyView;
	private User mUser;
	private List<Car> mCars;
	private String mRemark = "";
	
	private Car mCar;
	private Stores mStoreInfo;
	private Products mProducts;

	/**
	 * The chosen slot; submit and goVouchers both refuse to continue while this or mReserveTime is
	 * null.
	 */
	private Times mTimes;
	
	/**
	 * Amount still owed after a voucher or coins, starting at the full product price; it is sent
	 * to the payment screen, and a value of 0 skips that screen after the order succeeds.
	 */
	private double mPayable;
	private final String mPageName = "ReserveActivity";
	private CashCoupon mCoupon;
	/**
	 * Request code for VouchersActivity, handled in the REQUEST_CODE_4 branch of onActivityResult.
	 */
	protected static final int REQUEST_CODE_4 = 0x40;
	/**
	 * 付款方式：-1 未选择，1 线下付款，2 线上付款
	 */
	private int mPayType;

	/**
	 * 进入预约页面里面的预约方式
	 */
	private int mReserveType = 1;

	/**
	 * A value of 2 locks the store row (disabled, arrow removed); any other value leaves it
	 * tappable.
	 */
	private int mStoreType;
	private ProgressDialog mPrgDialog;
	/**
	 * Committed date of the booking, copied from mPickedDate only when a slot is tapped.
	 */
	private ReserveTime mReserveTime;
	/**
	 * Date highlighted in the popup; it changes as the user browses dates without touching the
	 * committed booking.
	 */
	private ReserveTime mPickedDate;
	private ProgressDialog mGetTimePrgDialog;
	/**
	 * 0 means no store chosen; submit, buttonEnabled and selectTime treat 0 as missing.
	 */
	private int mStoreId = 0;
	/**
	 * Last store id returned by the store picker; when a newly picked store differs from it, the
	 * chosen time is cleared, because slots belong to one store.
	 */
	private int mTempStoreId = 0;
	/**
	 * Ids of applied vouchers; countVouchers clears it before adding, so it holds at most one id,
	 * and it is sent as a JSON array only with online payment.
	 */
	private List<Integer> mCoupons = new ArrayList<Integer>();
	/**
	 * Coins to spend on this order, sent only when mPayType is 2; the switch, the voucher chooser
	 * and in-store payment all reset it to 0.
	 */
	private int mCoinNUm;
	
	/**
	 * Reads the extras with defaults (service mode 1, store type 1), fills the store, product,
	 * phone and car labels, and wires three text watchers that re-run buttonEnabled. initView runs
	 * last because it reads mProducts and mStoreInfo, which are set here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve);
		// Must follow setContentView so the annotated views exist; every view field below depends
		// on it.
		ViewUtils.inject(this);
		super.showBackButton();
		super.setTitleText(getString(R.string.reserve_1));
		Intent intent = getIntent();
		mReserveType = intent.getIntExtra("key_reserve_type", 1);
		mStoreInfo = (Stores) intent.getSerializableExtra("key_store");
		mCar = (Car) intent.getSerializableExtra("key_car");
		mProducts = (Products) intent.getSerializableExtra("key_product");
		mStoreType = intent.getIntExtra("key_store_type", 1);
		if (mStoreInfo != null) {
			mStoreId = mStoreInfo.getId();
			String storeName = mStoreInfo.getName();
			if (!TextUtils.isEmpty(storeName)) {
				mTvStore.setText(storeName);
			}
		}
		if (mProducts != null) {
			mTvItem.setText(mProducts.getName());
		}
		
		// The address row appears only for service mode 2, which is also the only mode where
		// buttonEnabled requires an address and submit sends pick_up_add.
		if(mReserveType == 2){
			mLineAddress.setVisibility(View.VISIBLE);
			mLayoutAddress.setVisibility(View.VISIBLE);
		}else{
			mLineAddress.setVisibility(View.GONE);
			mLayoutAddress.setVisibility(View.GONE);
		}
		// With store type 2 the store can't be changed here, so the row is disabled and its
		// trailing arrow removed.
		if (mStoreType == 2) {
			mTvStore.setEnabled(false);
			mTvStore.setCompoundDrawables(null, null, null, null);
		} else {
			mTvStore.setEnabled(true);
		}

		mPrgDialog = new CustomProgressDialog(this);
		mGetTimePrgDialog = new CustomProgressDialog(this);

		mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultBitmapMaxSize(100, 100);
		mBitmapUtils.configDiskCacheEnabled(true);

		AppLoader app = AppLoader.getInstance();
		mUser = app.getUser_2();
		mEdPhone.setText(mUser.getMobile());
		// The label is brand and series, plus the model when it is non-empty; for example, brand
		// "A", series "B" and an empty model show "A B".
		if (mCar != null) {
			if (TextUtils.isEmpty(mCar.getModelName())) {
				mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
			} else {
				mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName()
						+ " " + mCar.getModelName());
			}
		} else {// 未传入车辆时，使用用户的默认车辆
			if (mUser != null) {
				mCars = app.getCars();
				if (mCars != null && mCars.size() > 0) {
					for (int i = 0; i < mCars.size(); i++) {
						Car car = mCars.get(i);
						if (car.getIsDefault() == 1) {
							mCar = car;
							break;
						}
					}
					if (mCar == null) {
						mCar = mCars.get(0);
					}

					if (TextUtils.isEmpty(mCar.getModelName())) {
						mTvCar.setText(mCar.getBrandName() + " "
								+ mCar.getSeriesName());
					} else {
						mTvCar.setText(mCar.getBrandName() + " "
								+ mCar.getSeriesName() + " "
								+ mCar.getModelName());
					}
				}
			}
		}

		// Each of the three watchers only re-checks whether every required field is filled.
		mEdName.addTextChangedListener(new TextWatcher() {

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

				buttonEnabled();
			}
		});

		mEdPhone.addTextChangedListener(new TextWatcher() {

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
				buttonEnabled();
			}
		});
		
		mEdAddress.addTextChangedListener(new TextWatcher() {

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
				buttonEnabled();
			}
		});
		
		initView();
	}

	/**
	 * Updates only the labels, never mCoinNUm or mPayable: money = num × rate and need = price −
	 * money. With price 50, rate 0.1 and num 100, money is 10 and need is 40, so 40 is shown as
	 * owed with 10 deducted. When need ≤ 0, the whole price is shown as deducted and 0 as owed.
	 */
	private void  countCoins(float num){
		double money = Tools.mul(num, mCoinInfo.getRate());
		double need = Tools.sub(mProducts.getPrice(), money);
		if (need > 0) {
			String str = String.format(getString(R.string.deductible_num),money);
			mDeduTv.setText(str);
			mNeedpayView.setText("￥" + need + "\n(一号币抵" + money + "元)");
		} else {
			String str = String.format(getString(R.string.deductible_num),mProducts.getPrice());
			mDeduTv.setText(str);
			mNeedpayView.setText("￥0" + "\n(一号币抵" + mProducts.getPrice() + "元)");
		}
	}
	
	/**
	 * Opens AboutCoinsActivity; nothing is returned to this screen.
	 */
	@OnClick(R.id.coin)
	public void coindetail(View view) {
		Intent intent = new Intent();
		intent.setClass(this, AboutCoinsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Starts with the coin switch off and its input hidden, wires the switch and the coin-input
	 * watcher, sets the price and bill labels, picks the payment mode from the store, and then
	 * requests the coin balance.
	 */
	private void initView() {
		mSwitchView.setOn(false);
		mUserCoinLayout.setVisibility(View.GONE);
		mView1.setVisibility(View.GONE);
		mSwitchView
		.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				// Any toggle drops the chosen voucher and restores the full price before the
				// branch below applies.
				mCoupon = null;
				mPayable = mProducts.getPrice();
				if(isOn){
					// Switching on clears voucher ids and the coin count, shows the coin input and
					// disables the voucher row with an explanatory message.
					mCoupons.clear();
					mCoinNUm = 0;
					mUserCoinLayout.setVisibility(View.VISIBLE);
					mView1.setVisibility(View.VISIBLE);
					mVoucherView.setText("不可与一号币同时使用");
					mVoucherView.setEnabled(false);
					mInputNum.setText("");
					mVoucherView.setCompoundDrawables(null, null, null, null);
					mDeduTv.setText(String.format(getString(R.string.deductible_num),0));
				}else{
					// Switching off restores the voucher arrow, hides the keyboard for the coin
					// input and collapses the coin row.
					Drawable nav_right = getResources().getDrawable(R.drawable.icon_right);
					nav_right.setBounds(0, 0, nav_right.getMinimumWidth(), nav_right.getMinimumHeight());
					mVoucherView.setCompoundDrawables(null, null, nav_right, null);
					mVoucherView.setEnabled(true);
					Tools.setInputShow(false,getApplicationContext(),mInputNum);
					mCoinNUm = 0;
					mUserCoinLayout.setVisibility(View.GONE);
					mView1.setVisibility(View.GONE);
					mVoucherView.setText("");
					mNeedpayView.setText("￥" + mProducts.getPrice());	
				}
			}
		});
		mInputNum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = mInputNum.getText().toString();
				try {
					if(!TextUtils.isEmpty(str)){
						int num = Integer.parseInt(str);
						// A count within the balance is previewed directly; above the balance, the
						// preview uses the integer result of Tools.div, choosing price/rate when
						// coins/rate exceeds the price and coins/rate otherwise.
						if(num <= (int) mCoinInfo.getCoins()){
							countCoins(num);
						}else{
							if(Tools.div((double)mCoinInfo.getCoins(), (double)mCoinInfo.getRate()) > mProducts.getPrice()){
								countCoins((int) Tools.div(mProducts.getPrice(), (double)mCoinInfo.getRate()));
							}else{
								countCoins((int) Tools.div((double)mCoinInfo.getCoins(), (double)mCoinInfo.getRate()));
							}
						}
					}else{
						// Empty input means no coins: the count resets and the full price is owed
						// again.
						mCoinNUm = 0;
						mPayable = mProducts.getPrice();
						mDeduTv.setText(String.format(getString(R.string.deductible_num),0));
						mNeedpayView.setText("￥" + mProducts.getPrice());
					}
				} catch (Exception e) {
					// Catches any failure here, for example "99999999999", which is too large for
					// parseInt; the count is zeroed and a toast is shown.
					mCoinNUm = 0;
					ToastUtils.show(ReserveActivity.this, "输入的数字有误");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			// This is the only place that commits mCoinNUm and mPayable from the typed count.
			// Calling setText here re-runs both callbacks with the clamped value. Empty or
			// non-numeric text throws in parseInt and is ignored here; for empty text,
			// onTextChanged has already reset mCoinNUm and mPayable.
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int markval = Integer.parseInt(s.toString());
					// The price cap is checked before the balance cap. With price 50 and rate 0.1
					// the cap is 500, so typing 600 sets mCoinNUm to 500, sets mPayable to 0 and
					// rewrites the field to "500".
					if (markval > Tools.div(mProducts.getPrice(), (double)mCoinInfo.getRate())){
						mCoinNUm = (int)Tools.div(mProducts.getPrice(), (double)mCoinInfo.getRate());
						ToastUtils.show(getApplicationContext(),"最多可用"+mCoinNUm+"个一号币");
						mPayable = 0;
						mInputNum.setText(String.valueOf((int)Tools.div(mProducts.getPrice(),  (double)mCoinInfo.getRate())));
						mInputNum.setSelection(mInputNum.getText().length());
					}
					else if (markval > (int) mCoinInfo.getCoins()) {
						// Within the price cap but above the balance: with 120 coins, rate 0.1 and
						// price 50, typing 200 rewrites the field to "120" and sets mPayable to 50
						// − 12 = 38. If the balance covers the whole price, mPayable is 0.
						ToastUtils.show(getApplicationContext(),"你当前只有"+(int)mCoinInfo.getCoins()+"个一号币");
						mInputNum.setText(String.valueOf((int)mCoinInfo.getCoins()));
						mInputNum.setSelection(mInputNum.getText().length());
						mPayable = Tools.mul((int)mCoinInfo.getCoins(), mCoinInfo.getRate());
						if(mPayable > mProducts.getPrice()){
							mPayable = 0;
						}else{	
							mPayable = Tools.sub(mProducts.getPrice(), mPayable);
						}
						mCoinNUm = (int) mCoinInfo.getCoins();
					}else{
						// Within both caps: typing 100 at rate 0.1 and price 50 gives mCoinNUm 100
						// and mPayable 40.
						mCoinNUm = markval;
						mPayable = Tools.sub(mProducts.getPrice(), Tools.mul(mCoinNUm, mCoinInfo.getRate()));
					}
				} catch (Exception e) {
					
				}
			}
		});

		// Both labels and mPayable start at the full price until a voucher or coins are applied.
		mPayView.setText("￥" + mProducts.getPrice());
		mNeedpayView.setText("￥" + mProducts.getPrice());
		mPayable = mProducts.getPrice();
		String bills = "";
		// is_has_bill 0 selects billtips2 and 1 selects billtips1; any other value, or no store,
		// leaves the tip empty.
		if (mStoreInfo != null && mStoreInfo.getIs_has_bill() == 0) {
			bills = getString(R.string.billtips2);
		} else if (mStoreInfo != null && mStoreInfo.getIs_has_bill() == 1) {
			bills = getString(R.string.billtips1);
		}
		mBillTips.setText(bills);

		// With no store, or with online pay 1, mPayType starts at -1, so submit forces a choice.
		// With online pay 0, in-store payment is preset and both payment rows are locked.
		if (mStoreInfo == null || mStoreInfo.getIs_online_pay() == 1) {
			mPayType = -1;
			payOnLine();
		} else if (mStoreInfo.getIs_online_pay() == 0) {
			mPayType = 1;
			payStore(true);
		}
		// The coin balance arrives asynchronously; until then mCoinInfo is null.
		loadUserCoin();
	}

	/**
	 * Re-enables both payment rows and the coin switch. It restores the voucher arrow only when
	 * the switch is off, because with coins on the voucher row must stay disabled. It doesn't
	 * change mPayType.
	 */
	private void payOnLine() {
		mOnlinepayLayout.setEnabled(true);
		mOfflinelLayout.setEnabled(true);
		if(!mSwitchView.isOn()){
			mVoucherView.setEnabled(true);
			mVoucherView.setSingleLine(true);
			Drawable nav_right = getResources().getDrawable(R.drawable.icon_right);
			nav_right.setBounds(0, 0, nav_right.getMinimumWidth(), nav_right.getMinimumHeight());
			mVoucherView.setCompoundDrawables(null, null, nav_right, null);
		}
		mOnLineImg.setVisibility(View.VISIBLE);
		mOnLineText.setVisibility(View.GONE);
		mSwitchView.setEnabled(true);
	}

	/**
	 * In-store payment allows neither coins nor vouchers, so the switch is forced off and
	 * disabled, the voucher row shows the offline tip, and the coin count is zeroed. With flag
	 * true, both payment rows are also locked and mOnLineText replaces the online icon.
	 */
	private void payStore(boolean flag) {
		mSwitchView.setEnabled(false);
		mSwitchView.setOn(false);
		mOfflineImg.setImageResource(R.drawable.sub_order_selector);
		mVoucherView.setEnabled(false);
		mVoucherView.setSingleLine(false);
		mVoucherView.setMaxLines(2);
		mVoucherView.setText(R.string.offline_voucher_tip);
		mVoucherView.setCompoundDrawables(null, null, null, null);
		if (flag) {
			mOnLineImg.setVisibility(View.GONE);
			mOfflinelLayout.setEnabled(false);
			mOnlinepayLayout.setEnabled(false);
			mOnLineText.setVisibility(View.VISIBLE);
		}
		mCoinNUm = 0;
		mUserCoinLayout.setVisibility(View.GONE);
		mView1.setVisibility(View.GONE);
		mNeedpayView.setText("￥" + mProducts.getPrice());
	}

	/**
	 * Needs a store (either the object or a non-zero id); it shows a progress dialog, which
	 * getOrderTime dismisses, and requests slots for that store and the product's services.
	 */
	@OnClick(R.id.time)
	public void selectTime(View v) {
		if (mStoreInfo != null || mStoreId != 0) {
			mGetTimePrgDialog.setMessage(getText(R.string.get_reserver_time));
			mGetTimePrgDialog.show();
			getOrderTime(mStoreId, mProducts.getServices());
		} else {
			Toast.makeText(this, R.string.empty_store, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Needs a car and a committed time. It zeroes the coin count, then opens the voucher chooser
	 * with the product, date, slot, current coupon id (-1 when none), store and most specific car
	 * id; the result returns under REQUEST_CODE_4.
	 */
	@OnClick(R.id.tv_vouchers)
	public void goVouchers(View view) {
		if (null == mCar) {
			Toast.makeText(this, R.string.empty_car, Toast.LENGTH_SHORT).show();
			return;
		}
		mCoinNUm = 0;
		Intent intent = new Intent();
		intent.setClass(ReserveActivity.this, VouchersActivity.class);
		intent.putExtra("key_product_id", mProducts.getId());
		if (null != mTimes && null != mReserveTime){
			String date = mReserveTime.getDate();
			String times = mTimes.getTime();
			intent.putExtra("key_order_date", date);
			intent.putExtra("key_order_time", times);
			String car_id = "";
			if (mCoupon == null ){
				intent.putExtra("key_coupon_id", -1);
			}else{
				intent.putExtra("key_coupon_id", mCoupon.getId());
			}
			// Car id precedence is model, then series, then brand, the same order submit uses.
			if (!TextUtils.isEmpty(mCar.getModelId())) {
				car_id = mCar.getModelId();
			} else if (!TextUtils.isEmpty(mCar.getSeriesId())) {
				car_id = mCar.getSeriesId();
			} else {
				car_id = mCar.getBrandId();
			}
			intent.putExtra("key_car_id", car_id);
			intent.putExtra("key_store_id", mStoreId);
			startActivityForResult(intent, REQUEST_CODE_4);
		} else {
			Toast.makeText(ReserveActivity.this, R.string.choose_reseve_time,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Each request code reads its own result codes; whatever branch runs, buttonEnabled is
	 * re-evaluated at the end, because the car, store or time may have changed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0x10:
			// Result 0x105 carries a brand and a series, so a Car is built with no model and
			// tagged with the current user's uid.
			if (resultCode == 0x105) {
				Brand brand = (Brand) data.getSerializableExtra("key_brand");
				CarCatalog carCatalog = (CarCatalog) data
						.getSerializableExtra("key_series");
				mCar = new Car();
				mCar.setUid(mUser.getUid());
				mCar.setBrandId(String.valueOf(brand.getId()));
				mCar.setBrandName(brand.getName());
				mCar.setSeriesId(carCatalog.getId());
				mCar.setSeriesName(carCatalog.getName());
				mTvCar.setText(mCar.getBrandName() + " "
						+ mCar.getSeriesName());
			}
			// Result 0x106 carries a whole Car; the label shows brand and series only.
			if (resultCode == 0x106) {
				mCar = (Car) data.getSerializableExtra("key_car");
				if(mCar != null){
					mTvCar.setText(mCar.getBrandName() + " "
						+ mCar.getSeriesName());
				}
			}
			break;
		case 0x20:
			if (resultCode == 0x110) {
				mStoreInfo = (Stores) data.getSerializableExtra("key_store");
				mTvStore.setText(mStoreInfo.getName());
				mStoreId = mStoreInfo.getId();
				// A store different from the last one picked invalidates the chosen slot, so the
				// time label, mTimes and mReserveTime are cleared.
				if (mTempStoreId != mStoreId) {
					mTempStoreId = mStoreId;
					mTvTime.setText("");
					mTimes = null;
					mReserveTime=null;
				}
			}
			break;
		case 0x30:
			if (resultCode == 0x107) {
				mRemark = data.getStringExtra("key_remark");
				mTvRemark.setText(mRemark);
			}
			break;
		case REQUEST_CODE_4:
			// isUse true applies the returned voucher; false means the user removed it, so the
			// voucher state and price return to the full amount.
			if(resultCode == RESULT_OK){// 使用代金券从VouchersActivity界面传回的
				mCoupon = (CashCoupon) data.getSerializableExtra("key_coupon_id");
				if(mCoupon.isUse){
					countVouchers();					
				}else{
					mCoupons.clear();
					mVoucherView.setText("");
					mNeedpayView.setText("￥" + mProducts.getPrice());
					mPayable = mProducts.getPrice();
					mCoupon = null;
				}
			}	
			break;
		default:
			break;
		}
		buttonEnabled();
	}
	
	/**
	 * Deducts the voucher's original_price from the product price. Price 50 with a 20 voucher
	 * gives markval 30, so mPayable is 30 and the label notes the 20 deducted. An 80 voucher makes
	 * markval negative, so mPayable becomes 0. With no voucher, the label is cleared only while
	 * coins are off, since otherwise it holds the exclusivity message.
	 */
	private void countVouchers() {
		if (mCoupon != null) {
			mCoupons.clear();
			double markval = Tools.sub(mProducts.getPrice(), mCoupon.getOriginal_price());
			if(markval>=0){
				mVoucherView.setText(mCoupon.getName());
				mCoupons.add(mCoupon.getId());
				mPayable = markval;
				String str = "(代金券抵"+Tools.sub(mProducts.getPrice(), markval)+")元";
				mNeedpayView.setText("￥"+markval+"\n"+str);
			}else{
				mVoucherView.setText(mCoupon.getName());
				mCoupons.add(mCoupon.getId());
				mPayable = 0;
				mNeedpayView.setText("￥"+mPayable);
			}
		} else {
			if(!mSwitchView.isOn()){
				mVoucherView.setText("");
			}
		}
	}
	

	/**
	 * After payOnLine, countVouchers re-applies any chosen voucher, because in-store mode had
	 * replaced the voucher label with the offline tip.
	 */
	@OnClick(R.id.online_pay)
	public void onLinepay(View view) {
		mPayType = 2;
		mOnLineImg.setImageResource(R.drawable.sub_order_selector);
		mOfflineImg.setImageResource(R.drawable.sub_order_normal);
		payOnLine();
		countVouchers();
	}

	/**
	 * The label is reset to the full price here and again inside payStore; flag false keeps both
	 * payment rows selectable.
	 */
	@OnClick(R.id.offline_pay)
	public void offLinepay(View view) {
		mPayType = 1;
		mOfflineImg.setImageResource(R.drawable.sub_order_selector);
		mOnLineImg.setImageResource(R.drawable.sub_order_normal);
		mNeedpayView.setText("￥" + mProducts.getPrice());
		payStore(false);
	}

	/**
	 * Accepts exactly 11 characters, all digits; "1380013800a" passes the length check but fails
	 * the digit check. Each failure shows its own toast, and submit then adds a second one.
	 */
	private boolean verifyMobile() {
		boolean flag = false;
		if (mEdPhone.length() != 11) {
			ToastUtils.show(this, R.string.error_mobile_length);
		} else if (!TextUtils.isDigitsOnly(mEdPhone.getText().toString())) {
			ToastUtils.show(this, R.string.error_mobile_format);
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * Checks car, store, committed time, name, phone and payment choice in that order, stopping at
	 * the first gap with a toast, then posts the order directly.
	 */
	@OnClick(R.id.submit)
	public void submit(View v) {
		if (null == mCar) {
			Toast.makeText(this, R.string.empty_car, Toast.LENGTH_SHORT).show();
			return;
		}
		if (0 == mStoreId) {
			Toast.makeText(this, R.string.empty_store, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (null == mTimes || null == mReserveTime) {
			Toast.makeText(this, R.string.empty_time, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (mEdName.getText().length() == 0) {
			Toast.makeText(this, R.string.empty_name, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!verifyMobile()) {
			Toast.makeText(this, R.string.empty_number, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (mPayType == -1) {
			ToastUtils.show(getApplicationContext(),getResources().getString(R.string.choose_payways));
			return;
		}
		submit();
	}

	/**
	 * Shows a confirmation dialog whose positive button posts the order through submit(); the
	 * negative button passes a null listener.
	 */
	public void confirmSubmit() {
		new CustomDialog.Builder(this)
				.setTitle(R.string.submit_reservation)
				.setMessage(R.string.confirm_appointment)
				.setPositiveButton(R.string.certain,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								submit();
							}
						}).setNegativeButton(R.string.cancel,null).create().show();
	}

	/**
	 * Looser than submit: the phone only needs 11 characters here, with no digit check. An address
	 * is required only when store info exists and the service mode is 2.
	 */
	private void buttonEnabled() {
		if (mStoreInfo != null && mReserveType == 2) {
			if (mCar != null && mStoreId != 0 && mReserveTime != null
					&& mTimes != null && mEdName.getText().length() > 0
					&& mEdPhone.getText().length() == 11
					&& mEdAddress.getText().length() > 0) {
				mSubmit.setEnabled(true);
				return;
			}
			mSubmit.setEnabled(false);
		} else {
			if (mCar != null && mStoreId != 0 && mReserveTime != null
					&& mTimes != null && mEdName.getText().length() > 0
					&& mEdPhone.getText().length() == 11) {
				mSubmit.setEnabled(true);
				return;
			}
			mSubmit.setEnabled(false);
		}
	}

	/**
	 * Builds the order parameters from the shared fields and posts them to addOrder. Callers must
	 * already have checked that mCar, mReserveTime and mTimes are non-null, since all three are
	 * dereferenced unconditionally.
	 */
	private void submit() {
		ParamUtils params = new ParamUtils();
		params.addBizParam("store_id", mStoreId);
		String car_id = "";
		if (!TextUtils.isEmpty(mCar.getModelId())) {
			car_id = mCar.getModelId();
		} else if (!TextUtils.isEmpty(mCar.getSeriesId())) {
			car_id = mCar.getSeriesId();
		} else {
			car_id = mCar.getBrandId();
		}
		params.addBizParam("car_id", car_id);
		params.addBizParam("service", mProducts.getServices());
		String modelName = mCar.getModelName();
		if(TextUtils.isEmpty(modelName)){
			modelName = "";
		}
		// A missing model name leaves a trailing space, for example "A B ".
		params.addBizParam("car_name", mCar.getBrandName() + " " + mCar.getSeriesName() + " " + modelName);
		params.addBizParam("order_date", mReserveTime.getDate());
		params.addBizParam("order_time", mTimes.getTime());
		params.addBizParam("tel", mEdPhone.getText().toString());
		params.addBizParam("user_id", mCar.getUid());
		params.addBizParam("contacts", mEdName.getText().toString());
		if(mReserveType == 2){
			params.addBizParam("service_mode", 2);
			String address = mEdAddress.getText().toString();
			if(TextUtils.isEmpty(address)){
				address = "";
			}
			params.addBizParam("pick_up_add", address);
		}else{
			params.addBizParam("service_mode", 1);
		}
		params.addBizParam("remark", mRemark);
		params.addBizParam("product_id", mProducts.getId());
		params.addBizParam("pay_mode", mPayType);
		params.addBizParam("price",mProducts.getPrice());
		params.addBizParam("source", getIntent().getIntExtra("source", 0));
		// Vouchers and coins travel only with online payment; for in-store orders any leftover
		// mCoupons or mCoinNUm are not sent.
		if(mPayType == 2){
			JSONArray array = new JSONArray(mCoupons);
			params.addBizParam("coupons", array);
			params.addBizParam("coins",mCoinNUm);
		}
		
		params.setSecret(true);
		HttpUtils http = new HttpUtils();
		String url = UrlUtils.getUrl("addOrder");
		http.send(HttpRequest.HttpMethod.POST, url, params.getRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						mPrgDialog.setMessage(getText(R.string.reservationing));
						mPrgDialog.show();
					}

					@Override
					public void onCancelled() {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						RespEntity<Order> resp = Parser.toRespEntity(
								responseInfo, Order.class);
						// Code 0 is success. In-store orders, and online orders with nothing left
						// to pay, go to the order list; otherwise the server's order id and number
						// are passed to the payment screen.
						if (resp.getCode() == 0) {
							// 关注门店
							focus(mStoreId);
							ToastUtils.show(ReserveActivity.this,getString(R.string.appointment_success));
							if (mPayType == 1 || mPayable == 0) {
								jumpActivity();
							} else if (mPayType == 2) {
								if(mPayable != 0){
									jumpPaysWay(resp.getData().getOrder_id(), resp.getData().getOrder_no());
								}
							}
						} else {
							ToastUtils.show(ReserveActivity.this,
									resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						showNetworkErrorDialog();
					}
				});
	}

	/**
	 * Runs only when a non-zero user id is stored, with 5-second timeouts; success sets
	 * key_is_focus, and a failure is ignored, so the booking flow never waits on it.
	 */
	private void focus(int storeId) {
		int uid = PreferenceUtils.getInt("key_user_id");
		if (uid != 0 ) {
			HttpUtils http = new HttpUtils();
			http.configSoTimeout(5000);
			http.configTimeout(5000);
			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id",PreferenceUtils.getInt("key_user_id"));
			params.addBizParam("store_id", storeId);
			Logger.getLogger().d(UrlUtils.getUrl("createFollow"));
			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"),params.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onStart() {

				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					RespEntity<Object> respEntity = Parser.toRespEntity(responseInfo, Object.class);
					if (respEntity.getCode() == 0) {
						PreferenceUtils.put("key_is_focus", true);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {

				}
			});
		}
	}

	/**
	 * Fetches slots with 5-second cache expiry and timeouts. Every callback except onStart
	 * dismisses the progress dialog that selectTime opened; the popup opens only when the parsed
	 * list is non-null.
	 */
	private void getOrderTime(int store_id, long service) {
		HttpUtils http = new HttpUtils();
		http.configCurrentHttpCacheExpiry(5000);
		http.configSoTimeout(5000);
		http.configTimeout(5000);
		String url = UrlUtils.getUrl("getOrderTime", store_id, service);
		http.send(HttpRequest.HttpMethod.GET, url,
				ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onCancelled() {
						if (mGetTimePrgDialog.isShowing()) {
							mGetTimePrgDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mGetTimePrgDialog.isShowing()) {
							mGetTimePrgDialog.dismiss();
						}
						if (Parser.isSuccess(responseInfo)) {
							List<ReserveTime> time = Parser.toListEntity(
									responseInfo, ReserveTime.class);
							Logger.getLogger().d("time: " + time);
							mDateList = time;
							if (mDateList != null) {
								initPopup(mDateList);
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mGetTimePrgDialog.isShowing()) {
							mGetTimePrgDialog.dismiss();
						}
						showNetworkErrorDialog();
					}
				});
	}

	/**
	 * The popup is three quarters of the screen width and pushed to the right edge. On a
	 * 1080-pixel screen it is 810 wide with an x offset of 270. Views are inflated once per
	 * PopupWindow, but onPause nulls the window, so the next open inflates again; both adapters
	 * are rebuilt on every open.
	 */
	private void initPopup(final List<ReserveTime> timeList) {
		int width = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽度
		int xPos = (width * 3) / 4;
		if (mTimePopupWindow == null) {
			mTimePopView = getLayoutInflater().inflate(com.lanmero.yhzx.R.layout.popup_select_time, null);
			mTimePopupWindow = new PopupWindow(mTimePopView, xPos,LayoutParams.MATCH_PARENT);
			mDateListView = (HorizontalListView) mTimePopView.findViewById(com.lanmero.yhzx.R.id.date_listview);
			mTimeListView = (ListView) mTimePopView.findViewById(com.lanmero.yhzx.R.id.time_listview);
			mEmptyView = (TextView) mTimePopView.findViewById(com.lanmero.yhzx.R.id.tv_empty);
		}

		mTimePopupWindow.setFocusable(true);
		mTimePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mTimePopupWindow.setOutsideTouchable(true);
		mTimePopupWindow.setAnimationStyle(R.style.popWindow_animation);
		xPos = width - xPos;
		mTimePopupWindow.showAsDropDown(mView, xPos, 0);

		mSelectDateListAdapter = new SelectDateListAdapter(this, mDateList);
		mDateListView.setAdapter(mSelectDateListAdapter);
		List<Times> list = new ArrayList<Times>();
		mSelectTimeListAdapter = new SelectTimeListAdapter(this, list);
		mTimeListView.setAdapter(mSelectTimeListAdapter);

		mTimeListView.setEmptyView(mEmptyView);
		// Opening shows the first date. mReserveTime and mTimes change only when a slot is
		// tapped, so submit still reports a missing time until then.
		if (timeList != null && timeList.size() > 0) {
			mPickedDate = timeList.get(0);
			times = mPickedDate.getTimes();
			mSelectTimeListAdapter.setData(times);
			mSelectTimeListAdapter.notifyDataSetChanged();
			mSelectDateListAdapter.setSelectIndex(0);
			mSelectDateListAdapter.notifyDataSetChanged();
		}

		mDateListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Browsing a date only changes mPickedDate and the slot list; the
						// committed booking stays untouched.
						if (timeList != null && timeList.size() > 0) {
							mPickedDate = timeList.get(position);
							times = mPickedDate.getTimes();
							mSelectTimeListAdapter.setData(times);
							mSelectTimeListAdapter.notifyDataSetChanged();
							mSelectDateListAdapter.setSelectIndex(position);
							mSelectDateListAdapter.notifyDataSetChanged();
						}
					}
				});

		mTimeListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping a slot commits the highlighted date and slot, writes "date
						// weekday  time" to the label and re-checks the submit button.
						mTimePopupWindow.dismiss();
						mReserveTime = mPickedDate;
						String date = mReserveTime.getDate();
						mTimes = times.get(position);
						String time = mTimes.getTime();
						String week = getWeek(mReserveTime.getWeek_day());
						mTvTime.setText(date + "  " + week + "  " + time);
						buttonEnabled();
					}
				});
	}

	/**
	 * Maps 0 to Sunday through 6 to Saturday; any other value gives an empty string.
	 */
	private String getWeek(int weekDay) {
		String week = "";
		switch (weekDay) {
		case 0:
			week = getString(R.string.sunday);
			break;
		case 1:
			week = getString(R.string.monday);
			break;
		case 2:
			week = getString(R.string.tuesday);
			break;
		case 3:
			week = getString(R.string.wednesday);
			break;
		case 4:
			week = getString(R.string.thursday);
			break;
		case 5:
			week = getString(R.string.friday);
			break;
		case 6:
			week = getString(R.string.saturday);
			break;
		}
		return week;
	}

	/**
	 * Passes the current remark so it can be edited; the edited text comes back under 0x30 with
	 * result 0x107.
	 */
	@OnClick(R.id.remark)
	public void remark(View v) {
		Intent intent = new Intent(this, RemarkActivity.class);
		intent.putExtra("key_remark", mRemark);
		startActivityForResult(intent, 0x30);
	}

	/**
	 * Sets key_is_reserve before opening the order list, and finishes this screen so the back
	 * button doesn't return to a submitted form.
	 */
	private void jumpActivity() {
		PreferenceUtils.put("key_is_reserve", true);
		Intent intent = new Intent(this,MyOrderListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The price extra is mPayable, the amount left after discounts, not the product price.
	 */
	private void jumpPaysWay(int order_id, String order_no) {
		Intent intent = new Intent(this,PayWaysActivity.class);
		intent.putExtra("key_order_id", order_id);
		intent.putExtra("key_order_no", order_no);
		intent.putExtra("price", mPayable);
		intent.putExtra("key_product_name", mProducts.getName());
		intent.putExtra("key_product_detail", mProducts.getDetail());
		intent.putExtra("key_pay_from", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Pairs with onPause for the analytics page timing under mPageName.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	/**
	 * Closing the popups here also nulls them, so the next initPopup builds a fresh window.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		dismissPopupWindow();
	}
	
	/**
	 * Nulling after dismiss makes initPopup inflate new popup views on its next call.
	 */
	private void dismissPopupWindow() {
		if (mItemPopupWindow != null) {
			mItemPopupWindow.dismiss();
			mItemPopupWindow = null;
		}
		if (mTimePopupWindow != null) {
			mTimePopupWindow.dismiss();
			mTimePopupWindow = null;
		}
	}
	
	/**
	 * Requests the current user's coins. On success the label shows the balance and its value
	 * (coins × rate), and the switch is disabled when the balance is 0 or no data came back. On
	 * failure the label shows zeros and mCoinInfo stays null.
	 */
	private void loadUserCoin() {
        int uid = AppLoader.getInstance().getUser_2().getUid();
        String url = UrlUtils.getUrl("getUserCoins",uid);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if(Parser.isSuccess(responseInfo)){
                	mCoinInfo = Parser.toDataEntity(responseInfo, CoinsInfo.class);
                	String temp = getResources().getString(R.string.deductible);
                	if(mCoinInfo != null){
                		temp = String.format(temp, (int)mCoinInfo.getCoins(),Tools.mul((int)mCoinInfo.getCoins(), mCoinInfo.getRate()));
                		if((int)mCoinInfo.getCoins() == 0){
                			mSwitchView.setEnabled(false);
                		}
                	}else{
                		mSwitchView.setEnabled(false);
                		temp = String.format(temp,0,0);
                	}
                    mUserCoin.setText(temp);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            	String tips = String.format(getString(R.string.deductible), 0,0);
                mUserCoin.setText(tips);
            }
        });
    }
	

}
