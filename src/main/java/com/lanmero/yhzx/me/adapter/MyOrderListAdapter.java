/*
 * Shows a list of MyOrderInfo orders, one row each, with name, date and time, store, price and a
 * status label picked from the order's numeric status; the status also decides whether the pay and
 * evaluate buttons appear. The pay button opens PayWaysActivity and the evaluate button opens
 * EluationOrderActivity. The cancel button opens a confirmation dialog that calls cancelOrder.
 * cancelOrder posts to the server and shows the shared progress dialog meanwhile. On success it
 * removes the order from the list passed to the constructor and refreshes the rows; on failure it
 * shows a network error dialog.
 */
package com.lanmero.yhzx.me.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.MyOrderInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.EluationOrderActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.reserve.PayWaysActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;

import java.util.List;

public class MyOrderListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Layout id inflated for each new row; it must contain every view id that getView looks up, or
	 * the holder fields end up null.
	 */
	private int resource;
	/**
	 * Held by reference, so cancelOrder's removals also change the caller's list.
	 */
	private List<MyOrderInfo> orderList;
	/**
	 * One progress dialog, created in the constructor and reused by every cancel request.
	 */
	private ProgressDialog mPrgDialog;
	
	public MyOrderListAdapter(Context context, int resource,List<MyOrderInfo> orderList) {
		super();
		this.context = context;
		this.resource = resource;
		this.orderList = orderList;
		mPrgDialog = new CustomProgressDialog(context);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows instead of throwing.
		return orderList == null ? 0 : orderList.size();
	}

	@Override
	public Object getItem(int position) {
		return orderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift after an order is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listeners below can capture this row's order.
		final MyOrderInfo orderInfo = (MyOrderInfo) getItem(position);
		ViewHolder holder;
		// New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
		// reuse that holder and skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, null);
			holder = new ViewHolder();
			holder.orderNameView = (TextView) convertView
					.findViewById(R.id.tv_orderName);
			holder.orderTimeView = (TextView) convertView
					.findViewById(R.id.tv_orderTime);
			holder.storeNameView = (TextView) convertView
					.findViewById(R.id.tv_storeName);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
			holder.cancelView = (Button) convertView.findViewById(R.id.btn_cancel_order);
			holder.evaluationView = (Button) convertView.findViewById(R.id.btn_evaluation);
			holder.pay = (Button) convertView.findViewById(R.id.btn_pay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String product_name = orderInfo.getProduct_name();
		// Falls back to the order name when the product name is null or empty.
		if (TextUtils.isEmpty(product_name)) {
			holder.orderNameView.setText(orderInfo.getOrder_name());
		} else {
			holder.orderNameView.setText(product_name);
		}
		// Builds the localized label, a colon, then the date and time joined by a space.
		holder.orderTimeView.setText(context.getText(R.string.order_time) + ":"+ orderInfo.getOrder_date()+" "+orderInfo.getOrder_time());
		holder.storeNameView.setText(orderInfo.getStore_name());
		// The double is joined straight after the yuan sign, so 12.5 shows as "￥12.5".
		holder.priceView.setText("￥"+orderInfo.getActual_price());
		
		// Every branch sets the visibility of all three buttons because rows are recycled; a
		// button left visible from an earlier order would otherwise show on this one.
		switch (orderInfo.getStatus()) {
		case 10:// 待付款
			holder.statusView.setText(R.string.to_paid);
			holder.pay.setVisibility(View.VISIBLE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;

		case 11:// 支付失败
			holder.statusView.setText(R.string.pay_failure);
			holder.pay.setVisibility(View.VISIBLE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
			
		case 20:// 审核中
			holder.statusView.setText(R.string.in_review);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;

		// Statuses 21 and 40 share one label and the same button state.
		case 21:// 支付完成
		case 40:// 待服务
			holder.statusView.setText(R.string.forservice);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
		
		case 93:// 过期取消
		case 94:// 手动取消
			holder.statusView.setText(R.string.order_cancel);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
			
		case 42:// 待评价
		case 85:// 预约成功
			holder.statusView.setText(R.string.pending);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
			
		case 60:// 待退款
		case 61:// 退款中
		case 62:// 退款已完成
		case 63:// 退款失败
			holder.statusView.setText(R.string.return_money);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
			
		case 90:// 已结束
			holder.statusView.setText(R.string.ended);
			holder.pay.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			// The evaluate button appears only for ended orders whose is_comments is 0.
			if (orderInfo.getIs_comments() == 0) {// 未评论
				holder.evaluationView.setVisibility(View.VISIBLE);
			} else {
				holder.evaluationView.setVisibility(View.GONE);
			}
			break;

		case 91:// 已退款
			holder.statusView.setText(R.string.have_refund);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;

		case 92:// 未评论
			holder.statusView.setText(R.string.not_review);
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
			
		default:
			// Unknown statuses clear the label, so a recycled row keeps no stale text.
			holder.statusView.setText("");
			holder.pay.setVisibility(View.GONE);
			holder.evaluationView.setVisibility(View.GONE);
			holder.cancelView.setVisibility(View.GONE);
			break;
		}
		
		// Listeners are set again on every bind so they act on this row's order, not on the order
		// the view was first inflated for.
		holder.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomDialog.Builder builder=new CustomDialog.Builder(context)
				.setTitle(R.string.cancel_order)
				.setMessage(R.string.cancel_order_propmt);
				// The order is cancelled only from the positive button, after the dialog is
				// dismissed.
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog , int position) {
						dialog.dismiss();
						cancelOrder(orderInfo);
					}
				})
				.setNegativeButton(R.string.cancel, null);
				CustomDialog dialog=builder.create();
				// Back and outside touches do not close the dialog, so the user must press one of
				// its buttons.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		});
		
		holder.evaluationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(context,EluationOrderActivity.class);
				// The whole order goes as an extra, so MyOrderInfo must be Serializable or
				// Parcelable for putExtra to accept it.
				intent.putExtra("key_order", orderInfo);
				context.startActivity(intent);
			}
		});
		
		holder.pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends PayWaysActivity the order id, actual price, product name and product
				// detail under fixed extra keys.
				Intent intent = new Intent(context, PayWaysActivity.class);
				int id = orderInfo.getId();
				intent.putExtra("key_order_id", id);
				double price = orderInfo.getActual_price();
				intent.putExtra("price", price);
				intent.putExtra("key_product_name",orderInfo.getProduct_name());
				intent.putExtra("key_product_detail",orderInfo.getProduct_detail());
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	void cancelOrder(final MyOrderInfo orderInfo) {
		// A stored user id of 0 means no logged-in user, and the code opens LoginActivity instead
		// of calling the server.
		int uid =PreferenceUtils.getInt("key_user_id");
		if(uid!=0){
			HttpUtils http = new HttpUtils();
			// Both the connect and socket timeouts are 5000 ms.
			http.configTimeout(5000);
			http.configSoTimeout(5000);

			ParamUtils params = new ParamUtils();
			params.addBizParam("user_id", uid);
			params.addBizParam("order_id", orderInfo.getId());

			http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("cancelOrder"),
					params.getRequestParams(), new RequestCallBack<String>() {
						@Override
						public void onStart() {
							// The shared progress dialog is shown when the request starts; every
							// callback that follows dismisses it if it is showing.
							mPrgDialog.setMessage(context.getResources().getString(R.string.cancel_ing));
							mPrgDialog.show();
						}

						@Override
						public void onCancelled() {
							if (mPrgDialog.isShowing())
								mPrgDialog.dismiss();
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							Logger.getLogger().d(responseInfo.result);
							RespEntity<Object> resp = Parser.toRespEntity(
									responseInfo, Object.class);
							// Code 0 means the server cancelled the order; any other code shows
							// the server's message as a toast and leaves the list as it is.
							if (resp.getCode() == 0) {
								if (mPrgDialog.isShowing())
									mPrgDialog.dismiss();
								// remove(Object) deletes the first element equal to this order,
								// then notifyDataSetChanged redraws the rows.
								orderList.remove(orderInfo);
								MyOrderListAdapter.this.notifyDataSetChanged();
							} else {
								if (mPrgDialog.isShowing())
									mPrgDialog.dismiss();
								ToastUtils.show(context, resp
										.getMsg());
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (mPrgDialog.isShowing())
								mPrgDialog.dismiss();
							// Logs the error under the tag "cancelOrder", then offers the network
							// settings dialog.
							Log.e("cancelOrder", msg, error);
							showNetworkErrorDialog();
						}
					});
		}else{
			Intent intent=new Intent(context,LoginActivity.class);
			context.startActivity(intent);
		}
		
	}
	
	/**
	 * 显示网络无法连接对话框
	 */
	protected void showNetworkErrorDialog() {
		// The dialog is built on the activity AppLoader reports as current, because a dialog needs
		// an activity window; the settings intent is still started from the adapter's context.
		CustomDialog dialog = new CustomDialog.Builder(
				AppLoader.getInstance().currentActivity())
				.setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg)
				.setPositiveButton(R.string.setting_network, 
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						dialog.dismiss();
						// The positive button opens the system Wi-Fi settings screen.
						Intent wifiSetting = new Intent(
								android.provider.Settings.ACTION_WIFI_SETTINGS);
						context.startActivity(wifiSetting);
					}
				}).setNegativeButton(R.string.cancel, null).create();

		dialog.show();
	}

	/**
	 * Caches one row's views so recycled rows avoid repeated findViewById calls.
	 */
	class ViewHolder {
		TextView orderNameView;
		TextView orderTimeView;
		TextView storeNameView;
		TextView statusView;
		TextView priceView;
		Button cancelView;
		Button evaluationView;
		Button pay;
	}
}
