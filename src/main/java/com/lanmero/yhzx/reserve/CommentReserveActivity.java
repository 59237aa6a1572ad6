/*
 * Lets a signed-in user book a service appointment by choosing a car, a service item, a store and
 * a date and time slot, then entering contact details and posting the order. onCreate reads the
 * booking mode, store and service from the intent, fills in the default car and the phone number,
 * and sets text watchers that call buttonEnabled. Tapping the item field opens a popup and loads
 * that store's services. Tapping the time field loads the open dates for the chosen store and
 * service, then opens a date and slot popup. Car, store and remark choices come back from other
 * screens through onActivityResult, and submit(View) checks the same fields again before posting
 * addOrder, following the store and opening the order list.
 */
package com.lanmero.yhzx.reserve;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.http.resp.Children;
import com.lanmero.yhzx.http.resp.Order;
import com.lanmero.yhzx.http.resp.ReserveTime;
import com.lanmero.yhzx.http.resp.Services;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.resp.Times;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.MyOrderListActivity;
import com.lanmero.yhzx.store.SelectItemAdapter;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection state is kept in fields, where -1 (service), 0 (store) and null (car, date, slot) mean
 * "not chosen yet"; buttonEnabled and submit(View) both read these fields, so any new required
 * field must be added to both.
 */
public class CommentReserveActivity extends BaseActivity {

    /**
     * Both popups drop down from this title view, so their top edge sits just below it.
     */
    @ViewInject(R.id.title)
    private View mView;

    @ViewInject(R.id.tv_car)
    private TextView mTvCar;

    @ViewInject(R.id.tv_item)
    private TextView mTvItem;

    @ViewInject(R.id.tv_store)
    private TextView mTvStore;

    @ViewInject(R.id.tv_time)
    private TextView mTvTime;

    @ViewInject(R.id.tv_remark)
    private TextView mTvRemark;

    @ViewInject(R.id.ed_name)
    private EditText mEdName;

    @ViewInject(R.id.ed_phone)
    private EditText mEdPhone;

    @ViewInject(R.id.ed_address)
    private EditText mEdAddress;

    /**
     * This row and the line below it are shown only for reservation type 2, where a pickup address
     * is also sent.
     */
    @ViewInject(R.id.layout_address)
    private TableRow mLayoutAddress;

    @ViewInject(R.id.line_address)
    private View mLineAddress;

    /**
     * 提交按钮
     */
    @ViewInject(R.id.submit)
    private Button mSubmit;

    /**
     * The car being booked: the default car or the first one at start, later replaced by a result
     * from the car screen.
     */
    private Car mCar;
    private List<Car> mCars;

    private ProgressDialog mPrgDialog;

    private User mUser;
    /**
     * A flat list of the children of every loaded service; the grid adapter shows this list, so a
     * grid position indexes straight into it.
     */
    private List<Children> mChildrenList = new ArrayList<Children>();
    private List<Services> mList;
    private SelectItemAdapter mAdapter;
    private GridView mItemList;
    private PopupWindow mItemPopupWindow;
    private ProgressDialog mGetServicePrgDialog;
    private TextView mItemEmpty;
    private View mItemPopView;
    private ProgressDialog mGetTimePrgDialog;
    /**
     * -1 means no service chosen; it is set from the intent extra or by tapping a grid item.
     */
    private long mService = -1;
    private List<ReserveTime> mDateList = new ArrayList<ReserveTime>();
    private HorizontalListView mDateListView;
    private SelectDateListAdapter mSelectDateListAdapter;
    private SelectTimeListAdapter mSelectTimeListAdapter;
    private TextView mEmptyView;
    private PopupWindow mTimePopupWindow;
    private View mTimePopView;
    private ListView mTimeListView;
    /**
     * Set only by the store screen result, while mStoreInfo holds the store passed in the intent;
     * requests use mStoreId, which either one can set.
     */
    private Stores mStore;
    /**
     * The chosen slot; together with mReserveTime it stays null until a row in the time list is
     * tapped.
     */
    private Times mTimes;
    /**
     * Slots of mPickedDate, the day highlighted in the popup; a tapped time row position indexes
     * this list.
     */
    private List<Times> times = new ArrayList<Times>();
    private String mRemark = "";
    private ReserveTime mReserveTime;
    /**
     * The day currently highlighted in the popup, which becomes mReserveTime only when one of its
     * slots is tapped.
     */
    private ReserveTime mPickedDate;

    private final String mPageName = "CommentReserveActivity";
    private String mServiceName;
    private Stores mStoreInfo;
    /**
     * 1 by default; 2 shows the address row and sends service_mode 2 with pick_up_add.
     */
    private int mReserveType = 1;

    /**
     * 0 means no store has been chosen.
     */
    private int mStoreId = 0;
    /**
     * Last service and store applied, so the chosen time is cleared only when the choice really
     * changes.
     */
    private long mTempServiceId = -1;
    private int mTempStoreId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_reserve);
        ViewUtils.inject(this);

        super.showBackButton();
        super.setTitleText(getString(R.string.reserve_1));

        Intent intent = getIntent();
        // If the extra is missing the mode defaults to 1, the variant without an address.
        mReserveType = intent.getIntExtra("key_reserve_type", 1);
        mStoreInfo = (Stores) intent.getSerializableExtra("key_store");
        // The int extra is widened into the long field; with no extra it stays -1, so the user
        // must pick a service first.
        mService = intent.getIntExtra("key_service", -1);

        // A store passed in the intent fills mStoreId and the label, but mStore stays null, so
        // later checks that need a store read mStoreId.
        if (mStoreInfo != null) {
            mStoreId = mStoreInfo.getId();
            String storeName = mStoreInfo.getName();
            if (!TextUtils.isEmpty(storeName)) {
                mTvStore.setText(storeName);
            }
        }

        // Only mode 2 needs a pickup address, so any other value hides the row and its divider.
        if (mReserveType == 2) {
            mLineAddress.setVisibility(View.VISIBLE);
            mLayoutAddress.setVisibility(View.VISIBLE);
        } else {
            mLineAddress.setVisibility(View.GONE);
            mLayoutAddress.setVisibility(View.GONE);
        }

        // Each request has its own dialog, so each callback closes only the dialog that its own
        // action opened.
        mPrgDialog = new CustomProgressDialog(this);
        mGetTimePrgDialog = new CustomProgressDialog(this);
        mGetServicePrgDialog = new CustomProgressDialog(this);

        AppLoader appLoader = AppLoader.getInstance();
        mUser = appLoader.getUser_2();

        // With no user, the car and phone stay empty, and submit stops at the null-car check.
        if (mUser != null) {

            mCars = appLoader.getCars();

            mEdPhone.setText(mUser.getMobile());

            if (mCars != null && mCars.size() > 0) {
                Car mC;
                // The first car with isDefault 1 wins, otherwise index 0 is used; for cars A(0),
                // B(1), C(1) the result is B.
                for (int i = 0; i < mCars.size(); i++) {
                    mC = mCars.get(i);
                    if (mC.getIsDefault() == 1) {
                        mCar = mC;
                        break;
                    }
                }
                if (mCar == null) {
                    mCar = mCars.get(0);
                }

                // The model is optional, giving labels like "Brand Series" or "Brand Series
                // Model".
                if (TextUtils.isEmpty(mCar.getModelName())) {
                    mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
                } else {
                    mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName() + " "
                            + mCar.getModelName());
                }
            }
        }

        // Each field's watcher checks the button again after every edit, so typing the 11th phone
        // digit can enable it.
        mEdName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buttonEnabled();
            }
        });

        mEdPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buttonEnabled();
            }
        });

        mEdAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                buttonEnabled();
            }
        });
    }

    /**
     * Sends a GET to the getServices URL for the given store. On success it clears mList, refills
     * it and flattens every service's children into mChildrenList for the grid adapter. mAdapter
     * must already exist, which selectItem makes sure of by creating it before calling this.
     */
    private void loadServices(int store_id) {

        HttpUtils httpUtils = new HttpUtils();

        String url = UrlUtils.getUrl("getServices", store_id);

        httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCancelled() {
                        if (mGetServicePrgDialog.isShowing()) {
                            mGetServicePrgDialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The dialog shown by selectItem is closed here on every outcome: success,
                        // cancel and failure.
                        if (mGetServicePrgDialog.isShowing()) {
                            mGetServicePrgDialog.dismiss();
                        }
                        Logger.getLogger().d("getServices really data:" + responseInfo.result);
                        // When the response is not a success, the grid keeps its current, empty
                        // list and shows its empty view.
                        if (Parser.isSuccess(responseInfo)) {
                            List<Services> list = Parser.toListEntity(responseInfo, Services.class);
                            if (mList == null) {
                                mList = new ArrayList<Services>();
                            }
                            mList.clear();
                            mList.addAll(list);
                            // A fresh list is built and passed to the adapter, and the click
                            // listener reads the same field, so positions in the adapter and in
                            // the listener match.
                            mChildrenList = new ArrayList<Children>();
                            for (int i = 0; i < mList.size(); i++) {
                                Services services = mList.get(i);
                                List<Children> child = services.getChildren();
                                mChildrenList.addAll(child);
                            }
                            mAdapter.setList(mChildrenList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    // On failure the progress dialog is closed and the error dialog shown.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (mGetServicePrgDialog.isShowing()) {
                            mGetServicePrgDialog.dismiss();
                        }
                        showNetworkErrorDialog();
                    }
                });
    }

    /**
     * Opens the service item popup, resets its lists to empty, sets up the grid and its click
     * handling, and then starts loadServices for the current store.
     */
    @OnClick(R.id.tv_item)
    public void selectItem(View view) {

        // The dialog is shown before the request starts; loadServices closes it when the response
        // arrives.
        mGetServicePrgDialog.setMessage(getText(R.string.get_service_time));
        mGetServicePrgDialog.show();

        // The popup takes three quarters of the screen width and is pushed right by the rest, so
        // with a width of 1080 it is 810 wide at offset 270, flush with the right edge.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int popWidth = width * 3 / 4;

        // The popup views are built once and then reused; dismissPopupWindow sets the window to
        // null on pause, so the next tap builds them again.
        if (mItemPopupWindow == null) {
            /** 服务项目选择 */
            mItemPopView = getLayoutInflater().inflate(R.layout.activity_select_item, null);
            mItemPopupWindow = new PopupWindow(mItemPopView, popWidth, LayoutParams.MATCH_PARENT);
            mItemList = (GridView) mItemPopView.findViewById(R.id.item_list);
            mItemEmpty = (TextView) mItemPopView.findViewById(R.id.tv_empty);
        }
        // 使其聚集
        mItemPopupWindow.setFocusable(true);
        // 设置允许在外点击消失
        mItemPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置点击屏幕其他区域消失
        mItemPopupWindow.setOutsideTouchable(true);
        // 设置动画
        mItemPopupWindow.setAnimationStyle(R.style.popWindow_animation);

        // 显示窗口,设置PopupWindow距离屏幕顶部
        mItemPopupWindow.showAsDropDown(mView, width - popWidth, 0);

        // Both lists start empty each time the popup opens, so the grid shows its empty view until
        // the response fills it.
        mList = new ArrayList<Services>();
        mChildrenList = new ArrayList<Children>();
        for (int i = 0; i < mList.size(); i++) {
            Services services = mList.get(i);
            List<Children> child = services.getChildren();
            mChildrenList.addAll(child);
        }

        // A new adapter is made each time the popup opens, and loadServices later fills this
        // adapter.
        mAdapter = new SelectItemAdapter(this, mChildrenList);
        mItemList.setAdapter(mAdapter);
        mItemList.setEmptyView(mItemEmpty);

        mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps that come before any services have loaded are ignored.
                if (mList == null || mList.size() <= 0) {
                    return;
                }
                mItemPopupWindow.dismiss();

                Children children = mChildrenList.get(position);
                // The service id and name are stored even when the same item is tapped again;
                // tapping service 5 twice returns early on the second tap and keeps the chosen
                // time.
                long service_id = children.getService_id();
                mService = service_id;
                mServiceName = children.getService_name();
                if (mTempServiceId == service_id) {
                    return;
                }
                mTempServiceId = service_id;
                mTvItem.setText(mServiceName);
                buttonEnabled();
                // Slots depend on the store and the service, so a different service drops the
                // chosen date and slot.
                mTvTime.setText("");
                mTimes = null;
                mReserveTime = null;
            }
        });

        // The request is sent after the popup is already on screen, so the user sees the empty
        // state while it loads.
        loadServices(mStoreId);
    }

    /**
     * Needs a service and a store, then fetches the open dates; the time popup opens only when
     * that request succeeds.
     */
    @OnClick(R.id.tv_time)
    public void selectTime(View v) {
        if (mService == -1) {
            Toast.makeText(this, R.string.select_item_prompt, Toast.LENGTH_SHORT).show();
            return;
        }

        // This passes if the store came from either the intent (mStoreId) or the store screen
        // (mStore).
        if (mStore == null && mStoreId == 0) {
            Toast.makeText(this, R.string.empty_store, Toast.LENGTH_SHORT).show();
            return;
        }

        mGetTimePrgDialog.setMessage(getText(R.string.get_reserver_time));
        mGetTimePrgDialog.show();

        // The progress dialog opened above is closed in getOrderTime's callbacks.
        getOrderTime(mStoreId, mService);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.getLogger().d("requestCode: " + requestCode);
        // 0x30 is the request code that remark() uses; the other cases handle car and store
        // results.
        switch (requestCode) {
            case 0x10:

                // A car built from a brand and a series has no model id, so submit falls back to
                // the series id for car_id. mUser must be set here, because setUid reads it.
                if (resultCode == IntentResult.OK) {
                    Brand brand = (Brand) data.getSerializableExtra("key_brand");
                    CarCatalog series = (CarCatalog) data.getSerializableExtra("key_series");
                    mCar = new Car();
                    mCar.setUid(mUser.getUid());
                    mCar.setBrandId(String.valueOf(brand.getId()));
                    mCar.setBrandName(brand.getName());
                    mCar.setSeriesId(series.getId());
                    mCar.setSeriesName(series.getName());
                    mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
                }

                // The car screen can also return a full saved car, which is used as it is.
                if (resultCode == IntentResult.CAR_OK) {
                    mCar = (Car) data.getSerializableExtra("key_car");
                    if (mCar != null) {
                        mTvCar.setText(mCar.getBrandName() + " " + mCar.getSeriesName());
                    }
                }
                break;
            case 0x20:
                // Choosing a different store clears the chosen slot, while choosing the same store
                // again keeps it.
                if (resultCode == IntentResult.STORE) {
                    mStore = (Stores) data.getSerializableExtra("key_store");
                    mTvStore.setText(mStore.getName());

                    mStoreId = mStore.getId();
                    if (mTempStoreId != mStoreId) {
                        mTempStoreId = mStoreId;
                        mTvTime.setText("");
                        mTimes = null;
                        mReserveTime = null;
                    }
                }

                break;
            case 0x30:
                // The remark is kept and later sent as the remark parameter of the order.
                if (resultCode == IntentResult.SUBMIT) {
                    mRemark = data.getStringExtra("key_remark");
                    mTvRemark.setText(mRemark);
                }
                break;

            default:
                break;
        }

        // This runs for every result, including cancelled ones, so the button always matches the
        // current fields.
        buttonEnabled();
    }

    /**
     * Returns true only for exactly 11 characters that are all digits; "1380013800a" has 11
     * characters but fails the digit check. Each failure shows its own toast.
     */
    private boolean verifyMobile() {
        boolean isNumber = true;
        if (mEdPhone.length() != 11) {
            isNumber = false;
            ToastUtils.show(this, R.string.error_mobile_length);

        } else if (!TextUtils.isDigitsOnly(mEdPhone.getText().toString())) {
            isNumber = false;
            ToastUtils.show(this, R.string.error_mobile_format);
        }
        return isNumber;
    }

    /**
     * Checks the fields in a fixed order (car, service, store, slot, name, phone), shows a toast
     * for the first one missing and stops; only when all pass does it call submit().
     */
    @OnClick(R.id.submit)
    public void submit(View view) {

        if (mCar == null) {
            Toast.makeText(this, R.string.empty_car, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mService == -1) {
            Toast.makeText(this, R.string.select_item_prompt, Toast.LENGTH_SHORT).show();
            return;
        }

        // Here only mStoreId counts, and it is non-zero after either an intent store or a picked
        // store.
        if (mStoreId == 0) {
            Toast.makeText(this, R.string.empty_store, Toast.LENGTH_SHORT).show();
            return;
        }

        // Both the date and the slot must be set, and both are set by the same tap in the time
        // list.
        if (mTimes == null || mReserveTime == null) {
            Toast.makeText(this, R.string.empty_time, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mEdName.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_name, Toast.LENGTH_SHORT).show();
            return;
        }

        // verifyMobile has already shown its own toast, so a failure shows two toasts one after
        // the other.
        if (!verifyMobile()) {
            Toast.makeText(this, R.string.empty_number, Toast.LENGTH_SHORT).show();
            return;
        }

        submit();
    }

    /**
     * Asks for confirmation; the positive button closes the dialog before calling submit(), and
     * cancel just closes it.
     */
    private void confirmSubmit() {
        new CustomDialog.Builder(this).setTitle(R.string.submit_reservation)
                .setMessage(R.string.confirm_appointment)
                .setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        submit();
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Enables submit only when every required field is filled. The phone is checked here only for
     * length 11; verifyMobile checks that it is all digits at submit.
     */
    private void buttonEnabled() {
        // The address is required only when a store came from the store screen and the mode is 2;
        // with only an intent store, the second branch applies.
        if (mStore != null && mReserveType == 2) {
            if (mCar != null && mService != -1 && mStoreId != 0 && mReserveTime != null
                    && mTimes != null && mEdName.getText().length() > 0
                    && mEdPhone.getText().length() == 11 && mEdAddress.getText().length() > 0) {
                mSubmit.setEnabled(true);
            } else {
                mSubmit.setEnabled(false);
            }
        } else {
            if (mCar != null && mService != -1 && mStoreId != 0 && mReserveTime != null
                    && mTimes != null && mEdName.getText().length() > 0
                    && mEdPhone.getText().length() == 11) {
                mSubmit.setEnabled(true);
            } else {
                mSubmit.setEnabled(false);
            }
        }
    }

    /**
     * Builds the addOrder parameters from the current selections and posts them. On success it
     * follows the store, shows a toast and moves to the order list.
     */
    private void submit() {

        ParamUtils params = new ParamUtils();

        params.addBizParam("store_id", mStoreId);
        String carId;
        // car_id uses the most specific id present: with model "" and series "12" it sends "12",
        // and with both empty it sends the brand id.
        if (!TextUtils.isEmpty(mCar.getModelId())) {
            carId = mCar.getModelId();
        } else if (!TextUtils.isEmpty(mCar.getSeriesId())) {
            carId = mCar.getSeriesId();
        } else {
            carId = mCar.getBrandId();
        }
        params.addBizParam("car_id", carId);
        params.addBizParam("service", mService);

        // 车型名称
        String modelName = mCar.getModelName();
        if (TextUtils.isEmpty(modelName)) {
            modelName = "";
        }

        params.addBizParam("car_name", mCar.getBrandName() + " " + mCar.getSeriesName() + " "
                + modelName);
        // The date comes from the chosen day and the time from the chosen slot; submit(View) has
        // checked that both are non-null.
        params.addBizParam("order_date", mReserveTime.getDate());
        params.addBizParam("order_time", mTimes.getTime());
        params.addBizParam("tel", mEdPhone.getText().toString());
        // user_id comes from the car's uid, not from the stored preference that focus reads.
        params.addBizParam("user_id", mCar.getUid());
        params.addBizParam("contacts", mEdName.getText().toString());

        // Mode 2 sends the typed pickup address; every other mode sends service_mode 1 and no
        // address.
        if (mReserveType == 2) {
            // 上门取车
            params.addBizParam("service_mode", 2);

            String address = mEdAddress.getText().toString();
            if (TextUtils.isEmpty(address)) {
                address = "";
            }
            params.addBizParam("pick_up_add", address);
        } else {
            params.addBizParam("service_mode", 1);
        }

        params.addBizParam("remark", mRemark);

        /**
         * <pre>
         * 产品编号 0
         * 支付方式 1
         * 价格 0
         * </pre>
         */
        params.addBizParam("product_id", 0);
        params.addBizParam("pay_mode", 1);

        params.addBizParam("price", 0);

        params.setSecret(true);

        HttpUtils httpUtils = new HttpUtils();
        // The order is sent by POST to the addOrder URL.
        httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("addOrder"), params.getRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // The dialog opens when the request starts and is closed in every callback
                        // below.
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

                        RespEntity<Order> resp = Parser.toRespEntity(responseInfo, Order.class);
                        // Code 0 means the order was accepted; any other code shows the server's
                        // message and leaves the user on this screen to try again.
                        if (resp.getCode() == 0) {
                            // 关注
                            focus(mStoreId);

                            ToastUtils.show(CommentReserveActivity.this,
                                    getString(R.string.appointment_success));
                            jumpActivity();
                        } else {
                            ToastUtils.show(CommentReserveActivity.this, resp.getMsg());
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
     * 自动关注
     */
    private void focus(int storeId) {
        // Follows the store for the saved user id, with 0 meaning no user id, so no request is
        // sent then. Errors are ignored, and only a response with code 0 sets the key_is_focus
        // flag.
        int userId = PreferenceUtils.getInt("key_user_id");
        if (userId != 0) {
            HttpUtils httpUtils = new HttpUtils();
            // Short 5000 ms timeouts, since the result only sets a flag.
            httpUtils.configSoTimeout(5000);
            httpUtils.configTimeout(5000);
            ParamUtils params = new ParamUtils();
            params.addBizParam("user_id", PreferenceUtils.getInt("key_user_id"));
            params.addBizParam("store_id", storeId);
            Logger.getLogger().d(UrlUtils.getUrl("createFollow"));
            httpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("createFollow"),
                    params.getRequestParams(), new RequestCallBack<String>() {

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
     * GETs the open dates and slots for one store and service; on success it hands the list to
     * initPopup, which opens the time popup.
     */
    private void getOrderTime(int store_id, long service) {

        HttpUtils httpUtils = new HttpUtils();
        // For this GET, a cached reply for the same URL may be reused for up to 5000 ms, and the
        // timeouts are 5000 ms as well.
        httpUtils.configCurrentHttpCacheExpiry(5000L);
        httpUtils.configSoTimeout(5000);
        httpUtils.configTimeout(5000);

        String url = UrlUtils.getUrl("getOrderTime", store_id, service);
        httpUtils.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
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
                            final List<ReserveTime> timeList = Parser.toListEntity(responseInfo,
                                    ReserveTime.class);

                            Logger.getLogger().d("time: " + timeList);
                            // A null list stops here with no popup, and the dialog is already
                            // closed; an empty list still opens the popup with its empty view.
                            mDateList = timeList;
                            if (mDateList == null) {
                                return;
                            }

                            initPopup(mDateList);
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
     * Builds the time popup once and reuses it. Each call makes new adapters, shows the days in a
     * horizontal strip and the slots of the picked day in a list, and sets listeners that read the
     * timeList passed in.
     */
    private void initPopup(final List<ReserveTime> timeList) {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int popWidth = width * 3 / 4;

        if (mTimePopupWindow == null) {
            mTimePopView = getLayoutInflater().inflate(R.layout.popup_select_time, null);
            // Same layout as the item popup: 3/4 of the width, right-aligned under the title view.
            mTimePopupWindow = new PopupWindow(mTimePopView, popWidth, LayoutParams.MATCH_PARENT);

            mDateListView = (HorizontalListView) mTimePopView.findViewById(R.id.date_listview);
            mTimeListView = (ListView) mTimePopView.findViewById(R.id.time_listview);
            mEmptyView = (TextView) mTimePopView.findViewById(R.id.tv_empty);
        }
        // 使其聚集
        mTimePopupWindow.setFocusable(true);
        // 设置允许在外点击消失
        mTimePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置点击屏幕其他区域消失
        mTimePopupWindow.setOutsideTouchable(true);
        // 设置动画
        mTimePopupWindow.setAnimationStyle(R.style.popWindow_animation);

        // 显示窗口,设置PopupWindow距离屏幕顶部
        mTimePopupWindow.showAsDropDown(mView, width - popWidth, 0);

        // mDateList and timeList are the same list, so a strip position indexes timeList in the
        // listener.
        mSelectDateListAdapter = new SelectDateListAdapter(this, mDateList);
        mDateListView.setAdapter(mSelectDateListAdapter);

        // The slot list starts empty so its empty view shows when there are no days.
        List<Times> list = new ArrayList<Times>();
        mSelectTimeListAdapter = new SelectTimeListAdapter(this, list);
        mTimeListView.setAdapter(mSelectTimeListAdapter);
        mTimeListView.setEmptyView(mEmptyView);

        // Day 0 is shown first so the time list is not blank when days exist. mReserveTime and
        // mTimes change only when a time row is tapped, so submit remains blocked until then.
        if (timeList != null && timeList.size() > 0) {
            // 默认选择第一天的数据
            mPickedDate = timeList.get(0);
            ReserveTime mTime = mPickedDate;
            times = mTime.getTimes();
            mSelectTimeListAdapter.setData(times);
            mSelectTimeListAdapter.notifyDataSetChanged();

            mSelectDateListAdapter.setSelectIndex(0);
            mSelectDateListAdapter.notifyDataSetChanged();
        }

        // Tapping a day only changes mPickedDate and the slot list; the chosen slot stays as it
        // was until a slot is tapped.
        mDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (timeList == null || timeList.size() <= 0) {
                    return;
                }

                mPickedDate = timeList.get(position);
                times = mPickedDate.getTimes();
                mSelectTimeListAdapter.setData(times);
                mSelectTimeListAdapter.notifyDataSetChanged();

                mSelectDateListAdapter.setSelectIndex(position);
                mSelectDateListAdapter.notifyDataSetChanged();
            }
        });

        // Tapping a slot confirms both the day and the slot; because times holds the picked day's
        // slots, the position matches. The label is the date, the weekday and the time, with two
        // spaces between each.
        mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mTimePopupWindow.dismiss();
                mReserveTime = mPickedDate;

                String date = mReserveTime.getDate();
                mTimes = times.get(position);
                String time = mTimes.getTime();

                String week = getWeek(mReserveTime.getWeek_day());
                mTvTime.setText(date + "  " + week + "  " + time);

                // The button is checked again now that the date and slot are set.
                buttonEnabled();
            }
        });
    }

    /**
     * Maps 0 to Sunday through 6 to Saturday using string resources; 3 gives the Wednesday string,
     * and any other value gives an empty string.
     */
    private String getWeek(int week) {
        String w = "";
        switch (week) {
            case 0:
                w = getString(R.string.sunday);
                break;
            case 1:
                w = getString(R.string.monday);
                break;
            case 2:
                w = getString(R.string.tuesday);
                break;
            case 3:
                w = getString(R.string.wednesday);
                break;
            case 4:
                w = getString(R.string.thursday);
                break;
            case 5:
                w = getString(R.string.friday);
                break;
            case 6:
                w = getString(R.string.saturday);
                break;
        }

        return w;
    }

    /**
     * Opens the remark screen with the current remark; onActivityResult reads the result for code
     * 0x30.
     */
    @OnClick(R.id.tv_remark)
    public void remark(View v) {
        Intent intent = new Intent(this, RemarkActivity.class);
        intent.putExtra("key_remark", mRemark);
        startActivityForResult(intent, 0x30);
    }

    /**
     * Sets the key_is_reserve flag, opens the order list and finishes this screen, so back does
     * not return to the finished form.
     */
    private void jumpActivity() {

        PreferenceUtils.put("key_is_reserve", true);
        Intent intent = new Intent(CommentReserveActivity.this, MyOrderListActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * Page tracking starts under mPageName each time the screen comes to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    /**
     * Ends page tracking and closes any open popup, so none stays attached while the screen is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);

        dismissPopupWindow();
    }

    /**
     * Each popup is closed and set to null, so the next tap builds a new window and its views
     * again.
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
}
