/*
 * Shows the signed-in user's favorites in a paged pull-to-refresh list, lets the user select
 * entries in an edit mode and delete them on the server, and opens the detail page for a tapped
 * entry. onResume and onRefresh fetch page 1, which replaces mPList, and onLoadMore fetches
 * mCurrentPage + 1, which is appended. mPList is shared with FavoriteAdapter, so each change is
 * followed by notifyDataSetChanged. Deleting runs from the title-right toggle, to the isChoose
 * flags on entries, to a click on the delete bar, then delfavorites, then delete(), which prunes
 * locally and reloads page 1. When launched from a push notification, the activity also reports
 * that message as read.
 */
package com.lanmero.yhzx.health;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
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
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.FavList;
import com.lanmero.yhzx.http.resp.Favorite;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@ContentView(R.layout.activity_favorite)
public class FavoriteActivity extends BaseActivity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
	@ViewInject(R.id.heathlistView)
	private XListView mListView;

	/**
	 * The same list object is handed to FavoriteAdapter, so any change here is what the list shows
	 * once notifyDataSetChanged is called.
	 */
	private List<Favorite> mPList = new ArrayList<Favorite>();

	private FavoriteAdapter mAdapter;

	@ViewInject(R.id.tv_title_right)
	private TextView mEditet;

	/**
	 * Last page that loaded successfully; it is set only in onSuccess, so a failed load-more asks
	 * for the same page again next time.
	 */
	private int mCurrentPage;

	/**
	 * True while fewer rows are held than the server's total_num; setupListView enables or
	 * disables pull-up loading from it.
	 */
	private boolean mHasMore = false;

	private User mUser;

	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;

	@ViewInject(R.id.layout_load_fail)
	private View mFailLayout;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.dellayout)
	private RelativeLayout mDeLayout;
	/**
	 * Edit-mode flag, mirrored into the adapter through setEdit and into the title-right button
	 * text and the delete bar visibility.
	 */
	private boolean deltag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// May be null; getFavoritesData then sends uid 0.
		mUser = AppLoader.getInstance().getUser_2();
		// Resets the flag that InfoDetailActivity sets to true after a favorite is added with code
		// 0.
		PreferenceUtils.put("key_is_favorites", false);
		setTitleText("我的收藏");
		showBackButton();
		mEditet.setVisibility(View.VISIBLE);
		mEditet.setText("编辑");
		deltag = false;
		mAdapter = new FavoriteAdapter(this, mPList, deltag);
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);

		boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
		// 消息推送点击进来 汇报消息已读
		if (isNotifierRead) {
			// Defaults to 0 when the extra is absent, and that value is still sent.
			int messageId = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(messageId);
		}
	}

	/**
	 * 消息推送点击进来 汇报消息已读
	 */
	private void readMyMessage(int messageId) {
		// The uid is read from preferences here, not from mUser.
		int uid = PreferenceUtils.getInt("key_user_id");
		ParamUtils params = new ParamUtils();
		params.addBizParam("uid", uid);
		params.addBizParam("mid", messageId);
		HttpUtils http = new HttpUtils();
		// The request's outcome is only logged and does not change the UI.
		http.send(com.lanmero.api.http.client.HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), params.getRequestParams(),
				new RequestCallBack<String>() {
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

	@Override
	protected void onResume() {
		super.onResume();
		// Page 1 is refetched on every resume, so the list matches the server after the user
		// returns from another screen.
		getFavoritesData(1, "");
	}

	@OnClick(R.id.tv_title_right)
	public void delMode(View v) {
		// Entering edit mode clears every isChoose flag, so no selection carries over from an
		// earlier session. Leaving edit mode keeps the flags but hides the delete bar.
		if (!deltag) {
			deltag = true;
			mEditet.setText("取消");
			for (Favorite store : mPList) {
				store.isChoose = false;
			}
			mDeLayout.setVisibility(View.VISIBLE);
		} else {
			deltag = false;
			mEditet.setText("编辑");
			mDeLayout.setVisibility(View.GONE);
		}
		mAdapter.setEdit(deltag);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Page size is fixed at 10. Example with total_num 23: page 1 gives 10 < 23, so there is more;
	 * page 2 gives 20; page 3 gives 23, which is not below 23, so pull-up loading turns off.
	 */
	private void getFavoritesData(final int page, String keywords) {
		HttpUtils http = new HttpUtils();
		int uid = 0;
		if (mUser != null) {
			uid = mUser.getUid();
		}
		String url = UrlUtils.getUrl("getFavorites", page, 10, uid, keywords);
		http.send(com.lanmero.api.http.client.HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCancelled() {
				// A page-1 failure replaces the whole screen with the fail layout. Later pages
				// only stop the footer spinner, so rows already loaded stay.
				if (page == 1) {
					showLoadFailLayout();
				} else {
					mListView.stopLoadMore();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				if (Parser.isSuccess(responseInfo)) {
					if (page == 1) {
						showListView();
					}
					FavList storeList = Parser.toDataEntity(responseInfo, FavList.class);
					// Recorded before the rows are checked, so a successful but empty page still
					// advances the page counter.
					mCurrentPage = page;
					if (page == 1) {
						// Page 1 replaces the list only after a successful response.
						mPList.clear();
					}
					if (storeList != null && storeList != null && storeList.getList() != null && storeList.getList().size() > 0) {
						mEditet.setVisibility(View.VISIBLE);
						mPList.addAll(storeList.getList());
					} else {
						// Any response with no rows, including a later page, hides the edit button
						// and the delete bar.
						mEditet.setVisibility(View.INVISIBLE);
						mDeLayout.setVisibility(View.INVISIBLE);
					}
					// A null body counts as no more pages.
					if (storeList != null && mPList.size() < storeList.getTotal_num()) {
						mHasMore = true;
					} else {
						mHasMore = false;
					}
					setupListView();
				} else {
					if (page == 1) {
						showLoadFailLayout();
					} else {
						mListView.stopLoadMore();
						// Only later pages show the server's message; page 1 shows the fail layout
						// instead.
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						ToastUtils.show(FavoriteActivity.this, resp.getMsg());
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (page == 1) {
					showLoadFailLayout();
				} else {
					mListView.stopLoadMore();
					showNetworkErrorDialog();
				}
				Log.e("getFavorites", msg, error);
			}
		});
	}

	private void delfavorites() {
		// Collects the ids of the chosen entries in list order; they are sent as a JSON array
		// under "ids".
		List<Integer> idList = new ArrayList<Integer>();
		for (int i = 0; i < mPList.size(); i++) {
			if (mPList.get(i).isChoose) {
				idList.add(mPList.get(i).getId());
			}
		}
		if (idList.size() == 0) {
			ToastUtils.show(this, "请选择要删除的收藏");
		} else {
			JSONArray array = new JSONArray(idList);
			ParamUtils param = new ParamUtils();
			param.addBizParam("uid", mUser.getUid());
			param.addBizParam("ids", array);
			HttpUtils httpUtils = new HttpUtils();
			String url = UrlUtils.getUrl("delFavorites");
			httpUtils.send(com.lanmero.api.http.client.HttpRequest.HttpMethod.POST, url, param.getRequestParams(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (Parser.isSuccess(responseInfo)) {
						Parser.toRespEntity(responseInfo, String.class);
						// Local removal happens only after the server reports success.
						delete();
					} else {
						RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
						ToastUtils.show(FavoriteActivity.this, resp.getMsg());
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					ToastUtils.show(FavoriteActivity.this, "删除失败");
				}
			});
		}
	}

	private void delete() {
		// i advances only when an entry is kept, because removing shifts the next entry into index
		// i. Example: if entries 0 and 1 are chosen, removing 0 moves the old entry 1 to index 0,
		// which is checked again.
		for (int i = 0; i < mPList.size();) {
			if (mPList.get(i).isChoose) {
				mPList.remove(i);
			} else {
				i++;
			}
		}
		deltag = false;
		mEditet.setText("编辑");
		if (mPList.size() < 1) {
			mEditet.setVisibility(View.INVISIBLE);
		}
		mDeLayout.setVisibility(View.GONE);
		mAdapter.setEdit(deltag);
		mAdapter.notifyDataSetChanged();
		// After pruning locally, page 1 is refetched so the rows and total_num match the server.
		getFavoritesData(1, "");
	}

	@OnClick(R.id.dellayout)
	public void delLayout(View view) {
		delfavorites();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		mAdapter.notifyDataSetChanged();

		if (mHasMore) {
			mListView.setPullLoadEnable(true);
		} else {
			mListView.setPullLoadEnable(false);
		}

		mListView.setVisibility(View.VISIBLE);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The pull-to-refresh header shows the local time of this load.
		mListView.setRefreshTime(format.format(new Date()));
		// Both spinners are stopped because either a refresh or a load-more may have started this
		// load.
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	private void showListView() {
		mFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		// With the empty view attached, the list shows mEmptyView whenever the adapter has no
		// rows.
		mListView.setEmptyView(mEmptyView);
		mEmptyView.setVisibility(View.VISIBLE);

	}

	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mFailLayout.setVisibility(View.VISIBLE);
	}

	private void showLoading() {
		// Called by onRefresh before page 1 is requested; the list, the empty view and the fail
		// layout stay hidden until a response arrives.
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		showLoading();
		getFavoritesData(1, "");
	}

	@Override
	public void onLoadMore() {
		// Requests the page after the last one that loaded successfully.
		getFavoritesData(mCurrentPage + 1, "");
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// position 0 is the list header
		if (arg2 - 1 >= 0) {
			// Position arg2 - 1 indexes mPList; for example, a tap at position 3 opens
			// mPList.get(2). The extra keys match the constants in InfoDetailActivity, and no
			// store id is passed.
			Intent intent = new Intent();
			intent.setClass(this, CustomWebViewActivity.class);
			intent.putExtra("target_id", mPList.get(arg2 - 1).getTarget_id());
			intent.putExtra("store_title", mPList.get(arg2 - 1).getTitle());
			intent.putExtra("store_icon", mPList.get(arg2 - 1).getImage());
			intent.putExtra("store_summary", mPList.get(arg2 - 1).getSummary());
			intent.putExtra("from_activity", true);
			startActivity(intent);
		}
	}

}
