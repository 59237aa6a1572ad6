/*
 * Shows the user's messages in a paged pull-to-refresh list, marks an unread message read on the
 * server before opening it, and opens a screen chosen by the message's open type. loadMessageList
 * fetches pages of 10 into mMsgList, which the adapter shares, and keeps the mid of the last item
 * in mLastMid as the cursor for the next page. A load with mid 0 (first load, refresh, reload,
 * after clearing) replaces the list, and load-more appends. isLoading lets only one list request
 * run at a time. Clearing sends the ids of all loaded messages to the server and then refreshes.
 */
package com.lanmero.yhzx.me;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.CommonWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.health.FavoriteActivity;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.MyMessageInfo;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@ContentView(R.layout.activity_my_message_list)
public class MyMessageListActivity extends BaseActivity implements XListView.IXListViewListener{

	@ViewInject(R.id.listView_message)
	private XListView mListView;
	
	// loading
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	
	// right
	@ViewInject(R.id.tv_title_right)
	private TextView mClearView;
	/**
	 * The original title-button colors, kept so they can be restored after the button has been
	 * greyed out for an empty list.
	 */
	private ColorStateList mClearTextColors;
	
	private ProgressDialog mPrgDialog;
	private User mUser;
	
	private MessageListAdapter mAdapter;
	private List<MyMessageInfo> mMsgList;
	/**
	 * Set after each successful page: true only when that page came back full, which turns on
	 * pull-to-load-more.
	 */
	private boolean mHasMore = false;
	/**
	 * Blocks a second list request while one is running; every end callback of the request sets it
	 * back to false.
	 */
	private boolean isLoading = false;
	// lastId = 0时加载第一页数据
	private long mLastMid = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		setTitleText(R.string.message);
		showBackButton();
		
		mClearView.setVisibility(View.VISIBLE);
		mClearView.setText(R.string.clear);
		mClearTextColors = mClearView.getTextColors();
		mPrgDialog = new CustomProgressDialog(this);
		
		mUser = AppLoader.getInstance().getUser_2();
		initListView();
		// First page: mLastMid is still 0 here, so the newest page is loaded and the full-screen
		// loading view shows.
		loadMessageList(mLastMid, 1);
	}

	/**
	 * 加载消息列表
	 * @param mid 
	 * 		排在列表中间的记录id，设定为0则加载<code>最新</code>的一页数据
	 * @param direction 查询方向：0 向上，查询比mid小的数据；1 向下，查询比mid大的数据.
	 */
	private void loadMessageList(final long mid, int direction) {
		
		// A refresh or load-more during a running request is dropped, not queued.
		if (isLoading) {
			return;
		} else {
			isLoading = true;
		}
		HttpUtils http = new HttpUtils();
		// The request asks for 10 records around mid in the given direction; the page size 10 must
		// match the full-page check in onSuccess.
		String url = UrlUtils.getUrl("getMyMessage", mUser.getUid(), mid, 10, direction);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// Only a mid-0 load hides the list behind the loading view; load-more keeps the
				// list on screen and uses the list footer.
				if (mid == 0) {
					showLoading();
				}
			}

			@Override
			public void onCancelled() {
				if (mid == 0) {
					showLoadFailLayout();
				}
				
				isLoading = false;
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Logger.getLogger().d(responseInfo.result);
				if (Parser.isSuccess(responseInfo)) {
					// On a mid-0 load the old items are removed first, so a refresh replaces the
					// list instead of adding duplicates.
					if (mid == 0) {
						showListView();
						mMsgList.clear();
					}
					
					List<MyMessageInfo> respMsgList = Parser.toListEntity(responseInfo, MyMessageInfo.class);
					mMsgList.addAll(respMsgList);
					// The cursor becomes the mid of the last item: if the list now ends with mid
					// 57, the next load-more asks with mid 57 and direction 0; an empty list
					// resets it to 0.
					mLastMid = mMsgList.size() == 0 ? 0 : mMsgList.get(mMsgList.size() - 1).getMid();
					
					if (mMsgList.size() == 0) {
						mEmptyView.setVisibility(View.VISIBLE);
					} else {
						mEmptyView.setVisibility(View.GONE);
						}
					// A full page of 10 means more may follow; for example 7 items sets mHasMore
					// false and turns off load-more, while exactly 10 leaves it on even when
					// nothing more remains, and the next page then comes back empty.
					if (respMsgList.size() == 10) {
						mHasMore = true;
					} else {
						mHasMore = false;
						}
					
					setupMessageListView();
				} else {
					// A server error shows the message from the response; the refresh and
					// load-more indicators are stopped here because setupMessageListView is not
					// called on this path.
					RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
					ToastUtils.show(MyMessageListActivity.this, resp.getMsg());
					
					if (mid == 0) {
						showLoadFailLayout();
					}
					mListView.stopRefresh();
					mListView.stopLoadMore();
				}
				isLoading = false;
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e("getMyMessage", msg, error);
				if (mid == 0) {
					showLoadFailLayout();
				}
				mListView.stopRefresh();
				mListView.stopLoadMore();
				
				isLoading = false;
			}
		});
		
	}

	@SuppressLint("SimpleDateFormat") 
	protected void setupMessageListView() {
		mAdapter.notifyDataSetChanged();
		// Pull-to-load-more follows the last page: on only when that page was full.
		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}
		
		// The pull header shows the time of this update as year-month-day hours:minutes:seconds.
		mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		mListView.stopRefresh();
		mListView.stopLoadMore();
		
		// With no messages the Clear button is greyed and disabled; otherwise the saved colors
		// from onCreate are restored and it is enabled again.
		if (mMsgList == null || mMsgList.size() == 0) {
			mClearView.setTextColor(getResources().getColor(R.color.light_gray));
			mClearView.setEnabled(false);
		} else {
			mClearView.setTextColor(mClearTextColors);
			mClearView.setEnabled(true);
		}
	}

	private void initListView() {
		mMsgList = new ArrayList<MyMessageInfo>();
		mAdapter = new MessageListAdapter(this, R.layout.item_my_message, mMsgList);
		mListView.setAdapter(mAdapter);
		// This activity gets the list's onRefresh and onLoadMore callbacks.
		mListView.setXListViewListener(this);
	}
	
	protected void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}
	
	protected void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	protected void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		// Refresh always reloads the newest page from mid 0.
		loadMessageList(0, 1);
	}

	@Override
	public void onLoadMore() {
		// Per the doc above, direction 0 asks for records with a mid below mLastMid, the last
		// loaded item.
		loadMessageList(mLastMid, 0);
	}
	
	@OnClick(R.id.layout_reload)
	public void reloadClick(View v) {
		// The reload button in the failure layout does the same as a pull refresh.
		onRefresh();
	}
	
	@OnItemClick(R.id.listView_message)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//position从0开始，其中第一个是头view
		if (position > 0 && ( (position - 1) < mMsgList.size()) ) {
			final MyMessageInfo msgInfo = mMsgList.get(position - 1);
			
			// Status 0 means unread: the read call is sent with the message's id (not its mid),
			// and the detail opens only when the server answers with code 0.
			if (msgInfo.getStatus() == 0) {
				ParamUtils params = new ParamUtils();
				params.addBizParam("uid", mUser.getUid());
				params.addBizParam("mid", msgInfo.getId());
				
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), 
						params.getRequestParams(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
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
						
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						// Code 0 means the server accepted the read mark; any other code shows the
						// server's message and does not open the detail.
						if (resp.getCode() == 0) {
							showMessageDetail(msgInfo);
						} else {
							ToastUtils.show(MyMessageListActivity.this, resp.getMsg());
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mPrgDialog.isShowing()) {
							mPrgDialog.dismiss();
						}
						Log.e("readMyMessage", msg, error);
						
						showNetworkErrorDialog();
					}
				});
			} else {
				// 已读则直接显示消息详情
				showMessageDetail(msgInfo);
			}
		}
	}

	/**
	 * 显示消息详情：根据open_type的不同，跳转的页面也不同
	 * @param msgInfo 消息列表项对象
	 */
	protected void showMessageDetail(MyMessageInfo msgInfo) {
		// The open type picks the target screen; a type not listed here does nothing.
		switch (msgInfo.getOpen_type()) {
		case 1:
			// 消息详情
			Intent detailIntent = new Intent(this, CommonWebViewActivity.class);
			String content = msgInfo.getContent();
			// 去掉html标签
			content = content.replaceAll("<[^>]+>", "");
			detailIntent.putExtra("key_message_content", content);
			startActivity(detailIntent);
			break;
		case 2:
			// 打开url
			String url = msgInfo.getUrl();
			// The URL is trimmed and must start with "http", which also accepts "https"; otherwise
			// a toast says the URL is empty.
			if (!TextUtils.isEmpty(url) && url.trim().startsWith("http")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				Uri contentUri = Uri.parse(url.trim());
				browserIntent.setData(contentUri);
				startActivity(browserIntent);
			} else {
				ToastUtils.show(MyMessageListActivity.this, R.string.url_is_empty);
			}
			break;
		case 3:
			// 打开商家详情页面
			Intent storeIntent = new Intent(this, StoreDetailActivity.class);
			storeIntent.putExtra("key_store_id", msgInfo.getTarget_id());
			startActivity(storeIntent);
			break;
		case 4:
			// 打开优惠详情
			// 如果是活动，则打开活动详情
			if (msgInfo.getJson_content() != null && msgInfo.getJson_content().getIs_activity() == 1) {
				Intent couponIntent = new Intent(this, DealsDetailActivity.class);
				couponIntent.putExtra("key_coupon_id", msgInfo.getTarget_id());
				startActivity(couponIntent);
			} else {
				Intent couponIntent = new Intent(this, CouponsDetailActivity.class);
				couponIntent.putExtra("key_coupon_id", msgInfo.getTarget_id());
				startActivity(couponIntent);
			}
			break;
		case 5:
			// 打开订单详情
			Intent orderIntent = new Intent(this, MyOrderDetailActivity.class);
			orderIntent.putExtra("key_order_id", msgInfo.getTarget_id());
			startActivity(orderIntent);
			break;
		case 1001:
			// 我的优惠券页面
			Intent vouchersListIntent = new Intent();
			vouchersListIntent.setClass(this, MyVouchersListActivity.class);
			startActivity(vouchersListIntent);
			break;
		case 1002:
			// 我的订单页面
			Intent orderListIntent = new Intent();
			orderListIntent.setClass(this, MyOrderListActivity.class);
			startActivity(orderListIntent);
			break;
		case 1003:
			// 我的关注页面
			Intent storeListIntent = new Intent();
			storeListIntent.setClass(this, MyFollowStoreListActivity.class);
			startActivity(storeListIntent);
			break;
		case 1004:
			// 我的收藏页面
			Intent favoriteIntent = new Intent();
			favoriteIntent.setClass(this, FavoriteActivity.class);
			startActivity(favoriteIntent);
			break;
		case 1005:
			// 发现页面
			Intent foundIntent = new Intent();
			foundIntent.setClass(this, MainActivity.class);
			// The main screen gets key_msg_type 1 so it can pick which page to show.
			foundIntent.putExtra("key_msg_type", 1);
			startActivity(foundIntent);
			break;
		case 1006:
			// 我的金币
			Intent coinsIntent = new Intent();
			coinsIntent.setClass(this, CoinsActivity.class);
			startActivity(coinsIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * 清空所有消息
	 */
	@OnClick(R.id.tv_title_right)
	public void clearAllClick(View v) {
		// Clearing only happens after the user confirms; the negative button has no listener and
		// just closes the dialog.
		CustomDialog dialog = new CustomDialog.Builder(this)
				.setTitle(R.string.clear_message)
				.setMessage(R.string.confirm_clear_all_message)
				.setPositiveButton(R.string.certain, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						clearAllMessage();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
		
		dialog.show();
	}

	protected void clearAllMessage() {
		// Only the messages loaded so far are sent for clearing; pages not yet fetched by
		// load-more are not included.
		List<Integer> ids = new ArrayList<Integer>();
		for (MyMessageInfo msg : mMsgList) {
			ids.add(msg.getId());
		}
		JSONArray mids = new JSONArray(ids);
		ParamUtils params = new ParamUtils();
		params.addBizParam("mids", mids);
		params.addBizParam("uid", mUser.getUid());
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("cleanMyMessage"), 
				params.getRequestParams(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				// The shared progress dialog gets the clearing text before it is shown.
				mPrgDialog.setMessage(getText(R.string.clearing));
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
				
				RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
				if (resp.getCode() == 0) {
					ToastUtils.showCenter(MyMessageListActivity.this, R.string.cleared, R.drawable.info_ico_success);
					// After a successful clear the list is reloaded from mid 0, which empties it
					// and greys out the Clear button if nothing is left.
					onRefresh();
				} else {
					ToastUtils.show(MyMessageListActivity.this, R.string.clear_fail);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (mPrgDialog.isShowing()) {
					mPrgDialog.dismiss();
				}
				Log.e("cleanMyMessage", msg, error);
				
				showNetworkErrorDialog();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}

	/**
	 * Backed by mMsgList itself, so the activity changes that list and then calls
	 * notifyDataSetChanged to redraw the rows.
	 */
	class MessageListAdapter extends ArrayAdapter<MyMessageInfo> {

		private int resource;
		private Context context;

		public MessageListAdapter(Context context, int resource,
				List<MyMessageInfo> messages) {
			super(context, resource, messages);
			this.context = context;
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyMessageInfo msg = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(resource, null);
			}
			
			TextView titleView = (TextView)convertView.findViewById(R.id.tv_messageTitle);
			TextView dateView = (TextView)convertView.findViewById(R.id.tv_date);
			
			titleView.setText(msg.getTitle());
			// The creation time is shown as the server sends it, with no reformatting.
			dateView.setText(msg.getCreate_time());
			
			return convertView;
		}

	}
	
	/**
	 * Page label sent to Umeng in onResume and onPause.
	 */
	private final String mPageName = "MyMessageListActivity";

}
