/*
 * Shows one order's details for the logged-in user, fetched by the order id passed in the
 * launching intent. onCreate checks the id and the login state, sets up the product WebView and
 * calls loadOrderDetail, whose callback switches among the loading, failure and content panes and
 * passes the parsed MyOrderInfo to setupViews. setupViews fills the texts and decides which
 * sections and action buttons appear from the payment mode, voucher data and status code. It also
 * stores the store and service id that the dial and store handlers read later. Cancel and finish
 * post mOrderId to the server, and on success they set the app's update flag and close the screen.
 */
package com.lanmero.yhzx.me;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.Coupons;
import com.lanmero.yhzx.http.resp.MyOrderInfo;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.reserve.PayWaysActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.ExpandableTextView;
import com.lanmero.yhzx.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * 显示我的订单详情Activity
 */
@ContentView(R.layout.activity_my_order_detail)
public class MyOrderDetailActivity extends BaseActivity {
    /**
     * Key passed to MobclickAgent page start and end, so onResume and onPause report under the
     * same name.
     */
    private final String mPageName = "MyOrderDetailActivity";
    @ViewInject(R.id.layout_pay)
    private LinearLayout mLayoutPay;
    @ViewInject(R.id.layout_voucher)
    private LinearLayout mLayoutVoucher;
    @ViewInject(R.id.tv_order_no)
    private TextView mTvOrderNo;
    @ViewInject(R.id.tv_status)
    private TextView mStatusView;
    @ViewInject(R.id.tv_name)
    private TextView mTvName;
    @ViewInject(R.id.tv_address)
    private TextView mTvAddress;
    @ViewInject(R.id.tv_distance)
    private TextView mTvDistance;
    @ViewInject(R.id.tv_carModel)
    private TextView mCarModelView;
    @ViewInject(R.id.tv_user_mobile)
    private TextView mTvUserMobile;
    @ViewInject(R.id.tv_remark)
    private LinearLayout mRemarkLayout;
    @ViewInject(R.id.tv_fail_reasea)
    private LinearLayout mFaiLayout;

    @ViewInject(R.id.tv_orderTime)
    private TextView mOrderTimeView;
    @ViewInject(R.id.tv_payment_mode)
    private TextView mTvPaymentMode;
    @ViewInject(R.id.tv_productName)
    private TextView mTvProductName;
    @ViewInject(R.id.tv_echo_price)
    private TextView mTvEchoPrice;
    @ViewInject(R.id.tv_voucher)
    private TextView mTvVoucher;
    @ViewInject(R.id.tv_real_pay)
    private TextView mTvRealPay;
    @ViewInject(R.id.web_productDetail)
    private WebView mWebProductDetail;

    @ViewInject(R.id.tv_time)
    private TextView mTvTime;
    @ViewInject(R.id.store_layout)
    private LinearLayout mStoreLayout;
    @ViewInject(R.id.tv_service_code)
    private TextView mServuceCode;
    @ViewInject(R.id.layout_content)
    private LinearLayout mContentLayout;
    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;
    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    @ViewInject(R.id.tv_service_layout)
    private LinearLayout mSerLayout;

    @ViewInject(R.id.cancel_order)
    private Button mCancelOrder;
    @ViewInject(R.id.submit_order)
    private Button mSubmitOrder;
    @ViewInject(R.id.confirm_finish)
    private Button mConfirmFinish;

    /**
     * Taken from AppLoader in onCreate and again in goStore; loadOrderDetail reads its uid to
     * build the order URL.
     */
    private User mUser;
    /**
     * Set by setupViews from the order and read by tell and goStore, so both act on the store of
     * the currently shown order.
     */
    private Stores mStore;
    /**
     * Holds the last parsed order; submitOrder reads price and product fields from it, so it
     * depends on a successful load first.
     */
    private MyOrderInfo mOrderInfo;

    /**
     * Created at the end of onCreate and shared by the finish and cancel requests, which show it
     * in onStart and dismiss it in every other callback.
     */
    private ProgressDialog mPrgDialog;
    /**
     * Order id from the intent; 0 is treated as missing, and every request and the pay screen use
     * this value.
     */
    private int mOrderId;
    /**
     * Service id of the loaded order, forwarded to the store detail screen by goStore.
     */
    private long mServiceid;

    /**
     * Order of checks matters: a missing order id ends the screen before anything else, the
     * message read runs before the login check, and the WebView set-up and order load happen only
     * for a logged-in user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setTitleText(R.string.appointment_info);
        showBackButton();

        // getIntExtra returns the default 0 when the extra is absent, so an intent without an
        // order id takes the finish branch below.
        mOrderId = getIntent().getIntExtra("key_order_id", 0);
        if (mOrderId == 0) {
            ToastUtils.show(this, R.string.order_id_is_empty);
            finish();
            return;
        }

        // 是否为通知设置已读
        boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
        // Marks the linked message as read in the background; a missing message id is sent as 0.
        if (isNotifierRead == true) {
            int messageId = getIntent().getIntExtra("key_message_id", 0);
            readMyMessage(messageId);
        }

        int userId = PreferenceUtils.getInt("key_user_id");
        // A stored user id of 0 means not logged in. The login screen opens on top of this one, and no
        // order is loaded.
        if (userId == 0) {
            toLogin();
            return;
        }

        // JavaScript is on for the product HTML, while file-URL cross access is turned off on API
        // 16 and above, where these setters exist.
        WebSettings settings = mWebProductDetail.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Transparent background lets the layout show through around the product detail HTML.
        mWebProductDetail.setBackgroundResource(android.R.color.transparent);

        // mUser must be set before loadOrderDetail, which builds its URL from mUser's uid.
        mUser = AppLoader.getInstance().getUser_2();
        loadOrderDetail();

        // The dialog is created after the load starts; it is only used by the cancel and finish
        // requests, which need a tap after the content appears.
        mPrgDialog = new CustomProgressDialog(this);

    }

    /**
     * Opens the login screen with a slide-up animation but does not finish this activity, so back
     * returns here without an order loaded.
     */
    private void toLogin() {
        ToastUtils.show(this, R.string.toast_not_login);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.alpha_hide);
    }

    /**
     * 设置消息阅读
     *
     * @param messageId
     */
    private void readMyMessage(int messageId) {
        // Request is sent without waiting, and the result is only logged; the order screen does
        // not depend on it.
        int uid = PreferenceUtils.getInt("key_user_id");
        ParamUtils params = new ParamUtils();
        params.addBizParam("uid", uid);
        params.addBizParam("mid", messageId);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params.getRequestParams(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.e("readMyMessage", "success");
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e("readMyMessage", msg, error);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onCancelled() {
            }
        });
    }

    /**
     * 加载订单详情
     */
    private void loadOrderDetail() {
        // Called from onCreate and from the reload button; each call starts a new GET to the
        // getOrder URL built from the user's uid and mOrderId.
        HttpUtils http = new HttpUtils();

        String url = UrlUtils.getUrl("getOrder", mUser.getUid(), mOrderId);
        http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // A response Parser rejects falls to the failure pane rather than showing
                // half-filled content.
                if (Parser.isSuccess(responseInfo)) {
                    Logger.getLogger().d(responseInfo.result);
                    // Content pane is switched on before parsing, so the views are visible while
                    // setupViews fills them.
                    showContentView();
                    mOrderInfo = Parser.toDataEntity(responseInfo, MyOrderInfo.class);
                    setupViews(mOrderInfo);
                } else {
                    showLoadFailView();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                showLoadFailView();
                Log.e("getMyOrder", msg, error);
            }

            @Override
            public void onStart() {
                // Runs when the request starts, hiding any earlier failure pane while the request
                // is in flight.
                showLoadingView();
            }

            @Override
            public void onCancelled() {
                // A cancelled request is shown the same as a failure, so the user can retry with
                // the reload button.
                showLoadFailView();
            }
        });
    }

    /**
     * Fills every section from the order in a fixed order; the status switch comes last so it can
     * override earlier choices, such as the time text and the failure layout.
     */
    private void setupViews(MyOrderInfo orderInfo) {
        mCarModelView.setText(orderInfo.getCar_name());
        mTvUserMobile.setText(orderInfo.getUser_mobile());
        // 支付方式:2-在线支付，其他-到店支付
        int type = orderInfo.getPayment_mode();

        // 显示用户有备注的
        View view = LayoutInflater.from(this).inflate(R.layout.item_expand_text, null);
        // The remark row is built from the shared item_expand_text layout and added to
        // mRemarkLayout, which is then shown only when the remark text is not empty.
        ExpandableTextView mOtherNeeds = (ExpandableTextView) view.findViewById(R.id.tv_other_needs);
        TextView textView = (TextView) view.findViewById(R.id.itemtitle);
        textView.setText(getString(R.string.other_needs));
        mRemarkLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!TextUtils.isEmpty(orderInfo.getRemark())) {
            mRemarkLayout.setVisibility(View.VISIBLE);
            mOtherNeeds.setText(orderInfo.getRemark());

        } else {
            mRemarkLayout.setVisibility(View.GONE);
        }

        // For payment mode 2 the voucher row shows a coupon first: if coupons exist their first
        // price is used even when coins are also present; coins count only without coupons, and
        // the row hides when neither exists.
        if (type == 2) {
            mTvPaymentMode.setText("在线支付");
            // 支付代金券
            mLayoutVoucher.setVisibility(View.VISIBLE);
            List<Coupons> couponsList = orderInfo.getCoupons();
            double coins = orderInfo.getCoins();
            if ((couponsList == null || couponsList.size() <= 0) && coins <= 0) {
                mLayoutVoucher.setVisibility(View.GONE);
            } else if (couponsList != null && couponsList.size() > 0) {
                mLayoutVoucher.setVisibility(View.VISIBLE);
                // Only the first coupon is shown; for example a first coupon with price 20.0
                // displays as ￥20.0 through string concatenation of the double.
                Coupons coupons = couponsList.get(0);
                double couponPrice = coupons.getPrice();

                mTvVoucher.setText("￥" + couponPrice);
            } else if (coins > 0) {
                mLayoutVoucher.setVisibility(View.VISIBLE);
                // 汇率
                double rate = orderInfo.getRate();
                double mul = Tools.mul(coins, rate);
                mTvVoucher.setText("￥" + mul);
            } else {
                mLayoutVoucher.setVisibility(View.GONE);
            }
        } else {
            mTvPaymentMode.setText("到店支付");
            mLayoutVoucher.setVisibility(View.GONE);
        }

        // 实付费用
        mTvRealPay.setText("￥" + orderInfo.getActual_price());
        // 服务时间
        mOrderTimeView.setText(orderInfo.getOrder_date() + " " + orderInfo.getOrder_time());
        // 店铺
        mStore = orderInfo.getStore();
        // 服务ID
        mServiceid = orderInfo.getService();
        // With no store the whole store block hides; tell and goStore also read mStore.
        if (mStore == null) {
            mStoreLayout.setVisibility(View.GONE);
        } else {
            mStoreLayout.setVisibility(View.VISIBLE);
            mTvName.setText(mStore.getName());
            //地址
            mTvAddress.setText(mStore.getAddr());

            // 距离店铺
            double distance = mStore.getDistance();
            // Distance is divided by 1000 and printed to two decimals, e.g. 1500 becomes 1.5 and
            // shows as 1.50km; when distance is 0 or less the view is left untouched.
            if (distance > 0) {
                double format = distance / 1000;
                mTvDistance.setVisibility(View.VISIBLE);
                mTvDistance.setText(String.format("%.2f", format) + "km");
            }
        }

        Products products = orderInfo.getProduct();
        // Without a product the order name is used, and both the price row and the HTML detail
        // hide.
        if (products == null) {
            mTvProductName.setText(orderInfo.getOrder_name());
            mWebProductDetail.setVisibility(View.GONE);
            mLayoutPay.setVisibility(View.GONE);
        } else {
            mLayoutPay.setVisibility(View.VISIBLE);
            mTvProductName.setText(products.getName());
            mTvEchoPrice.setText("￥" + products.getPrice());
            mWebProductDetail.setVisibility(View.VISIBLE);
            String detail = products.getDetail();
            // Empty detail hides the WebView; otherwise the HTML is written to a file off the UI
            // thread and loaded once that finishes.
            if (TextUtils.isEmpty(detail)) {
                mWebProductDetail.setVisibility(View.GONE);
            } else {
                new WebViewAsnycTask().execute(detail);
            }
        }

        // Creation time is shown by default; status 90 below replaces it with the finish time.
        mTvTime.setText(String.format(this.getString(R.string.create_time), orderInfo.getCreate_time()));

        // Runs before the switch, so status 92 later forces the failure layout visible even when
        // this call hid it for an empty reason.
        showFailReason(orderInfo.getVerify_fail_reason());

        // Each status code sets the status text and which of the cancel, pay and finish buttons
        // appear; codes sharing a branch show the same state, and any code not listed shows empty
        // text and no buttons.
        switch (orderInfo.getStatus()) {
            // Status 10 and status 11 both offer cancel and pay.
            case 10:
                mStatusView.setText(R.string.to_paid);
                mCancelOrder.setVisibility(View.VISIBLE);
                mSubmitOrder.setVisibility(View.VISIBLE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 20:
                mStatusView.setText(R.string.verifying);
                mCancelOrder.setVisibility(View.VISIBLE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            // Statuses 21 and 40 also show the service code row, hidden when the order has no
            // code.
            case 21:
            case 40:
                // 显示服务码
                if (!TextUtils.isEmpty(orderInfo.getService_code())) {
                    mSerLayout.setVisibility(View.VISIBLE);
                    mServuceCode.setText(orderInfo.getService_code());
                } else {
                    mSerLayout.setVisibility(View.GONE);
                }
                mStatusView.setText(R.string.forservice);
                mCancelOrder.setVisibility(View.VISIBLE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 11:
                mStatusView.setText(R.string.pay_failure);
                mCancelOrder.setVisibility(View.VISIBLE);
                mSubmitOrder.setVisibility(View.VISIBLE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 85:
            case 42:
                mStatusView.setText(R.string.pending);
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 60:
            case 61:
            case 62:
            case 63:
                mStatusView.setText(R.string.return_money);
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 90:
                mTvTime.setText(String.format(this.getString(R.string.finish_time), orderInfo.getFinish_time()));
                mStatusView.setText(R.string.ended);
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 93:
            case 94:
                mStatusView.setText(R.string.order_cancel);
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 91:
                mStatusView.setText(R.string.have_refund);
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
            case 92:
                mStatusView.setText(R.string.not_review);
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                mFaiLayout.setVisibility(View.VISIBLE);
                break;

            default:
                mStatusView.setText("");
                mCancelOrder.setVisibility(View.GONE);
                mSubmitOrder.setVisibility(View.GONE);
                mConfirmFinish.setVisibility(View.GONE);
                break;
        }
        //显示订单编号
        String orderNo = String.format(getString(R.string.order_no), orderInfo.getOrder_no());
        mTvOrderNo.setText(orderNo);
    }

    //将字符串写到文件中
    private void writeFile(String filePathAndName, String fileContent) {
        // Writes the text as UTF-8, creating the file if needed and replacing any old content; any
        // exception deletes the file, which makes onPostExecute load the HTML from memory instead.
        File f = new File(filePathAndName);
        FileOutputStream fos = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }

            fos = new FileOutputStream(f);
            OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter br = new BufferedWriter(out);
            br.write(fileContent);
            // Closing the buffered writer closes the stream under it as well; the finally block
            // closes fos again in case an exception came before this line.
            br.close();
        } catch (Exception e) {
            System.out.println("写文件内容操作出错");
            e.printStackTrace();
            f.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds a titled expandable row to mFaiLayout and shows the layout only when a reason is given.
     */
    private void showFailReason(String reason) {

        View view = LayoutInflater.from(this).inflate(R.layout.item_expand_text, null);
        ExpandableTextView expandableTextView = (ExpandableTextView) view.findViewById(R.id.tv_other_needs);
        TextView title = (TextView) view.findViewById(R.id.itemtitle);
        title.setText("原因");
        mFaiLayout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (TextUtils.isEmpty(reason)) {
            mFaiLayout.setVisibility(View.GONE);
        } else {
            mFaiLayout.setVisibility(View.VISIBLE);
            expandableTextView.setText(reason);
        }
    }

    /**
     * 完成订单
     *
     * @param v
     */
    @OnClick(R.id.confirm_finish)
    public void confirm(View v) {
        // Without a stored user id the login screen opens instead of sending the request.
        int userId = PreferenceUtils.getInt("key_user_id");
        if (userId != 0) {
            HttpUtils http = new HttpUtils();
            // Both the connection and the socket timeout are 5 seconds, so a stalled request
            // reaches onFailure and the network error dialog.
            http.configTimeout(5 * 1000);
            http.configSoTimeout(5 * 1000);

            ParamUtils params = new ParamUtils();
            params.addBizParam("order_id", mOrderId);
            params.addBizParam("user_id", userId);
            // Unlike cancelOrder, this request is built with setSecret(true) before
            // getRequestParams.
            params.setSecret(true);

            http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("finishOrder"), params.getRequestParams(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }

                    Logger.getLogger().d(responseInfo.result);

                    RespEntity<Object> resp = Parser.toRespEntity(responseInfo, Object.class);
                    // Code 0 sets the app's update flag and closes the screen; the server message
                    // is toasted whether or not the call succeeded.
                    if (resp.getCode() == 0) {
                        AppLoader.getInstance().setUpdateStatus(true);
                        finish();
                    }
                    ToastUtils.show(MyOrderDetailActivity.this, resp.getMsg());
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                    Log.e("finishOrder", msg, error);
                    showNetworkErrorDialog();
                }

                @Override
                public void onStart() {
                    mPrgDialog.setMessage(MyOrderDetailActivity.this.getResources().getString(R.string.is_submit));
                    mPrgDialog.show();
                }

                @Override
                public void onCancelled() {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                }
            });
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Asks for confirmation first; the dialog cannot be dismissed by the back key or an outside
     * tap, so only its two buttons close it, and only the positive one sends the request.
     */
    @OnClick(R.id.cancel_order)
    public void cancelOrder(View v) {
        CustomDialog.Builder builder = new CustomDialog.Builder(this).setTitle(R.string.cancel_order).setMessage(R.string.cancel_order_propmt);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                dialog.dismiss();
                cancelOrder();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Same flow as confirm, with 5-second timeouts: on code 0 it sets the app's update flag and
     * finishes; the server message is toasted either way, and a transport failure shows the
     * network error dialog.
     */
    private void cancelOrder() {
        int uid = PreferenceUtils.getInt("key_user_id");
        if (uid != 0) {
            HttpUtils http = new HttpUtils();
            http.configTimeout(5 * 1000);
            http.configSoTimeout(5 * 1000);

            ParamUtils params = new ParamUtils();
            params.addBizParam("user_id", uid);
            params.addBizParam("order_id", mOrderId);

            http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("cancelOrder"), params.getRequestParams(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                    Logger.getLogger().d(responseInfo.result);

                    RespEntity<Object> resp = Parser.toRespEntity(responseInfo, Object.class);
                    if (resp.getCode() == 0) {
                        AppLoader.getInstance().setUpdateStatus(true);
                        finish();
                    }
                    ToastUtils.show(MyOrderDetailActivity.this, resp.getMsg());
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                    showNetworkErrorDialog();
                }

                @Override
                public void onStart() {
                    mPrgDialog.setMessage(MyOrderDetailActivity.this.getResources().getString(R.string.cancel_ing));
                    mPrgDialog.show();
                }

                @Override
                public void onCancelled() {
                    if (mPrgDialog.isShowing()) {
                        mPrgDialog.dismiss();
                    }
                }
            });
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

    }

    /**
     * 提交订单
     *
     * @param v
     */
    @OnClick(R.id.submit_order)
    public void submitOrder(View v) {
        // Passes the order id, the actual price and the product name and detail to the payment
        // screen, all read from mOrderInfo.
        Intent intent = new Intent(this, PayWaysActivity.class);
        intent.putExtra("key_order_id", mOrderId);
        intent.putExtra("price", mOrderInfo.getActual_price());
        intent.putExtra("key_product_name", mOrderInfo.getProduct_name());
        intent.putExtra("key_product_detail", mOrderInfo.getProduct_detail());
        startActivity(intent);
    }

    /**
     * 打电话给商家
     *
     * @param v
     */
    @OnClick(R.id.tell)
    public void tell(View v) {
        // ACTION_DIAL opens the dialer with the store number filled in rather than calling;
        // nothing happens before a store is loaded.
        if (mStore != null) {
            Uri uri = Uri.parse("tel:" + mStore.getTel());
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        }
    }

    /**
     * 进入店铺
     *
     * @param v
     */
    @OnClick(R.id.store_layout)
    public void goStore(View v) {
        // Uses the first car with isDefault equal to 1, or the first car when none is marked; with
        // no user or no cars, no screen opens.
        AppLoader instance = AppLoader.getInstance();
        mUser = instance.getUser_2();
        Car mCar = null;
        if (mUser != null) {
            List<Car> cars = instance.getCars();
            if (cars != null && cars.size() > 0) {
                for (int i = 0; i < cars.size(); i++) {
                    Car car = cars.get(i);
                    // 默认车辆
                    if (car.getIsDefault() == 1) {
                        mCar = car;
                        break;
                    }
                }
                if (mCar == null && cars.size() > 0) {
                    mCar = cars.get(0);
                }
            }
        }

        if (mCar != null) {
            // Opens the store screen with the store id, the chosen car and the order's service id.
            Intent intent = new Intent(this, StoreDetailActivity.class);
            intent.putExtra("key_store_id", mStore.getId());
            intent.putExtra("key_car", mCar);
            intent.putExtra("key_service", mServiceid);
            startActivity(intent);
        }
    }

    /**
     * 显示正在加载
     */
    private void showLoadingView() {
        // Each of the three show methods sets all four panes, so exactly one state is visible
        // after any call.
        mContentLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.VISIBLE);

        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailLayout.setVisibility(View.GONE);
    }

    /**
     * 显示加载失败
     */
    private void showLoadFailView() {
        mContentLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示内容
     */
    private void showContentView() {
        mContentLayout.setVisibility(View.VISIBLE);
        mLayoutLoading.setVisibility(View.GONE);

        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
    }

    /**
     * Retry button on the failure pane; repeats the whole order load.
     */
    @OnClick(R.id.layout_reload)
    public void reloadClick(View v) {
        loadOrderDetail();
    }

    /**
     * Pairs with onPause so page time is recorded only while the screen is in the foreground.
     */
    @Override

    public void onResume() {

        super.onResume();

        MobclickAgent.onPageStart(mPageName);

        MobclickAgent.onResume(this);

    }


    /**
     * Ends the page record started in onResume under the same page name.
     */
    @Override

    public void onPause() {

        super.onPause();

        MobclickAgent.onPageEnd(mPageName);

        MobclickAgent.onPause(this);

    }

    /**
     * Writes the product HTML to order.html in the app's files directory off the UI thread, then
     * loads that file into the WebView on the UI thread.
     */
    private class WebViewAsnycTask extends AsyncTask<String, String, String> {
        /**
         * 后台运行的方法，可以运行非UI线程，可以执行耗时的方法
         */
        @Override
        protected String doInBackground(String... params) {
            String data = params[0];

            File f = getFilesDir();
            // Same fixed file name each time, so a later order's detail overwrites the earlier
            // one.
            String filePath = f.getAbsolutePath() + "/" + "order.html";
            writeFile(filePath, data);
            return data;
        }

        /**
         * 运行在ui线程中，在doInBackground()执行完毕后执行
         */
        @Override
        protected void onPostExecute(String data) {
            // If writeFile failed and deleted the file, the HTML string is loaded directly with no
            // base URL instead.
            File f = getFilesDir();
            String filePath = f.getAbsolutePath() + "/" + "order.html";

            File file = new File(filePath);
            if (file.exists()) {
                mWebProductDetail.loadUrl("file://" + filePath);
            } else {
                mWebProductDetail.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            }
            mWebProductDetail.invalidate();
        }

    }
}
