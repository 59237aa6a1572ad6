/*
 * Shows a list of articles grouped by category, with the categories as tabs in a horizontal scroll
 * bar, and a separate search mode that has its own list. onCreate calls getYctCategory, which
 * leads to initDefaultData and then initView, which requests the first page through getDatas. Tab
 * clicks, pull-to-refresh, load-more and searches all go back through getDatas. The isSearch flag
 * picks which list, page counter, has-more flag and XListView each call reads or updates. Tapping
 * an item opens CustomWebViewActivity with that article's id, image, title and summary.
 */
package com.lanmero.yhzx.health;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.lanmero.yhzx.http.resp.Category;
import com.lanmero.yhzx.http.resp.Publish;
import com.lanmero.yhzx.http.resp.PublishList;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.utils.Tools;
import com.lanmero.yhzx.widget.HorizontalScrollViewAdapter;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.McHorizontalScrollView;
import com.lanmero.yhzx.widget.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The layout is bound by ContentView and the fields by ViewInject once onCreate calls
 * ViewUtils.inject. This activity is the listener for both XListViews, so every refresh, load-more
 * and item-click callback branches on isSearch rather than on which view fired.
 */
@ContentView(R.layout.activity_carhealth)
public class CarHealthActivity extends BaseActivity implements XListView.IXListViewListener,
		 AdapterView.OnItemClickListener {

	@ViewInject(R.id.heathlistView)
	private XListView mListView;
	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.tv_empty)
	private TextView mEmptyView;
	@ViewInject(R.id.layout_load_fail)
	private View mFailLayout;
	/**
	 * Backed by mPList, so after any change to mPList setupListView must call notifyDataSetChanged
	 * for the list to redraw.
	 */
	private HealthAdapter mHealthAdapter;
	//搜索的数据列表
	@ViewInject(R.id.searchlayout)
	private RelativeLayout mSearchlayout;
	@ViewInject(R.id.searchlistView)
	private XListView mSearchListView;
	private HealthAdapter mSearchAdapter;
	@ViewInject(R.id.searchlayout2)
	private View mSearchlayout2;
	@ViewInject(R.id.edit_search_text)
	private EditText mSearchEditText;
	/**
	 * Holds the current search keyword: searchAction compares new input against it, onRefresh and
	 * onLoadMore resend it, and cancel resets it to "".
	 */
	private String text;
	
	private User mUser;
	/**
	 * Cleared and appended in place rather than reassigned, because this same list object was
	 * handed to mSearchAdapter.
	 */
	private List<Publish> mSearchList = new ArrayList<Publish>();
	// 搜索数据是否还有更多
	private boolean mSearchMore = false;
	/**
	 * The last search page loaded successfully, counted from 1; onLoadMore asks for the page after
	 * it.
	 */
	private int mSearchPage = 1;
	
	@ViewInject(R.id.horizontalayout)
	private LinearLayout mHoriLayout;
	@ViewInject(R.id.id_horizontalScrollview)
	private McHorizontalScrollView mScrollView;
	private HorizontalScrollViewAdapter mAdapter;
	/**
	 * Filled either from the server or with two built-in entries; tab position n shows entry n.
	 */
	private List<Category> mCategoryList;
	/**
	 * Position of the selected tab; a click on the tab already selected is ignored.
	 */
	private int index;
	private Category mCategory;
	private int mCurrentPage = 1;
	private List<Publish> mPList = new ArrayList<Publish>();
	// 是否还有更多
	private boolean mHasMore = false;
	
	/**
	 * True from goSearch until cancel; getDatas copies it when the request is sent.
	 */
	private boolean isSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// May be null, in which case getDatas sends uid 0.
		mUser=AppLoader.getInstance().getUser_2();
		setTitleText("养车堂");
		showBackButton();
		isSearch = false;
		getYctCategory();
		mHealthAdapter = new HealthAdapter(this, mPList);
		mListView.setAdapter(mHealthAdapter);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(this);
		// Both lists share the same listener, so the current mode, not the source view, decides
		// which data a callback touches.
		mSearchAdapter = new HealthAdapter(this, mSearchList);
		mSearchListView.setAdapter(mSearchAdapter);
		mSearchListView.setXListViewListener(this);
		mSearchListView.setOnItemClickListener(this);
	}
	
	/**
	 * Every outcome except a successful, non-empty category list (cancel, server error, empty
	 * list, network failure) falls back to initDefaultData(false), so initView always has at least
	 * one category to select.
	 */
	private void getYctCategory(){
		HttpUtils http = new HttpUtils();
		
		String url = UrlUtils.getUrl("getYctcategorys");
		
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onCancelled() {
						initDefaultData(false);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (Parser.isSuccess(responseInfo)) {
							mCategoryList=Parser.toListEntity(responseInfo,Category.class);
							if (mCategoryList!=null&&mCategoryList.size()>0) {
								initDefaultData(true);
							}else {
								initDefaultData(false);
							}
						} else {
							initDefaultData(false);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.e("get_yct_categorys", msg, error);
						initDefaultData(false);
					}
				});
	}
	
	/**
	 * A true argument means mCategoryList already holds server categories. A false argument
	 * replaces it with two fixed categories, ids 1 and 2, both with pid 0.
	 */
	private void initDefaultData(boolean bol){
		if (!bol) {
			mCategoryList=new ArrayList<Category>();
			Category category=new Category();
			category.setDescription("");
			category.setIcon("");
			category.setId(1);
			category.setPid(0);
			category.setName("养车宝典");
			mCategoryList.add(category);
			Category category2=new Category();
			category2.setDescription("");
			category2.setIcon("");
			category2.setId(2);
			category2.setPid(0);
			category2.setName("行车技巧");
			mCategoryList.add(category2);
		}
		initView();
	}
	/**
	 * Builds the tab titles in the order of mCategoryList, so a click position can index that list
	 * directly. It then resets the selection to 0 and loads page 1 of the first category, 20 items
	 * per page.
	 */
	private void initView(){
		index = 0;
		List<String> titleList=new ArrayList<String>();
		for (int i = 0; i < mCategoryList.size(); i++) {
			titleList.add(mCategoryList.get(i).getName());
		}
		mAdapter=new HorizontalScrollViewAdapter(this,titleList);
        mScrollView.initDatas(mAdapter);
        mScrollView.setOnItemClickListener(new McHorizontalScrollView.OnItemClickListener() {
			@Override
			public void onClick(View view, int pos) {
				// Example: tab 0 is selected and the user taps tab 1; the page resets to 1, the
				// loading view shows and page 1 of category 1 is requested. Tapping tab 1 again
				// does nothing.
				if (index != pos) {
					mCurrentPage =1;
					index = pos;
					showLoading();
					mCategory = mCategoryList.get(pos);
					getDatas(mCategory.getId(), "", 1, 20);
				}
			}});
        mCategory=mCategoryList.get(0);
        getDatas(mCategory.getId(),"",1,20);
	}

	/**
	 * Browsing passes the category id with empty keywords, while search passes id 0 with the
	 * search text. A page-1 response replaces the list of the current mode and any later page
	 * appends to it.
	 */
	private void getDatas(int cate_id,String keywords, final int page, int limit) {
		HttpUtils http = new HttpUtils();
		
		int uid=0;
		if (mUser!=null) {
			uid=mUser.getUid();
		}
		String url = UrlUtils.getUrl("getYctlist",cate_id,keywords,page,limit,uid);
		// Snapshot of the mode at send time: if the user has switched modes by the time the
		// response arrives, the check in onSuccess throws it away.
		final boolean forSearch = isSearch;
		
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onCancelled() {
						// Only a cancelled first page swaps in the fail layout; a cancelled later
						// page leaves the rows already shown.
						if (page == 1) {
							showLoadFailLayout();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (forSearch != isSearch) {
							return;
						}
						if (Parser.isSuccess(responseInfo)) {
							// The list that receives the results is the one for the mode when the
							// request was sent; a response for the other mode is dropped.
							if (!isSearch) {
								if (page == 1) {
									showListView();
								}
								PublishList storeList = Parser.toDataEntity(
										responseInfo, PublishList.class);
								// The page counter moves only on success.
								mCurrentPage = page;
								if (page == 1) {
									mPList.clear();
								}
								
								if (storeList != null && storeList != null
										&& storeList.getList() != null
										&& storeList.getList().size() > 0) {
									mPList.addAll(storeList.getList());
								}
								// Example: total_num 45 with 20 items per page; after page 1 the
								// list holds 20, 20 < 45, so more is true; after page 3 it holds
								// 45, so more is false and pull-to-load is turned off. A null
								// storeList also gives false.
								if (storeList != null && mPList.size() < storeList.getTotal_num()) {
									mHasMore = true;
								} else {
									mHasMore = false;
								}
								setupListView();
							}else {
								if (page == 1) {
									showListView();
								}
								PublishList storeList = Parser.toDataEntity(
										responseInfo, PublishList.class);
								mSearchPage = page;
								if (page == 1) {
									mSearchList.clear();
								}
								
								if (storeList != null && storeList != null
										&& storeList.getList() != null
										&& storeList.getList().size() > 0) {
									mSearchList.addAll(storeList.getList());
								}
								if (storeList != null && mSearchList.size() < storeList.getTotal_num()) {
									mSearchMore = true;
								} else {
									mSearchMore = false;
								}
								setupListView();
							}
							
						} else {
							// On a server error, page 1 shows the fail layout with its reload
							// button. A later page instead stops the footer of the list that sent
							// the request and toasts the server's message.
							if (page == 1) {
								showLoadFailLayout();
							} else {
								RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
								(forSearch ? mSearchListView : mListView).stopLoadMore();
			            		ToastUtils.show(CarHealthActivity.this, resp.getMsg());
			                
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (page == 1) {
							showLoadFailLayout();
						} else {
							// A network failure on a later page keeps the items already loaded and
							// shows the error dialog.
							showNetworkErrorDialog();
							(forSearch ? mSearchListView : mListView).stopLoadMore();
						}
					}
				});
	}

	/**
	 * Redraws the adapter of the current mode and turns pull-to-load on only while more items
	 * remain. It also stamps the refresh time and ends both the refresh and load-more indicators.
	 */
	@SuppressLint("SimpleDateFormat")
	protected void setupListView() {
		if (!isSearch) {
			mHealthAdapter.notifyDataSetChanged();
			if (mHasMore) {
				mListView.setPullLoadEnable(true);
			} else {
				mListView.setPullLoadEnable(false);
			}
			mListView.setVisibility(View.VISIBLE);
			mListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			.format(new Date()));
			mListView.stopRefresh();
			mListView.stopLoadMore();
		}else {
			mSearchAdapter.notifyDataSetChanged();
			if (mSearchMore) {
				mSearchListView.setPullLoadEnable(true);
			} else {
				mSearchListView.setPullLoadEnable(false);
			}
			mSearchListView.setVisibility(View.VISIBLE);
			mSearchListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			.format(new Date()));
			mSearchListView.stopRefresh();
			mSearchListView.stopLoadMore();
		}	
	}

	/**
	 * Hides the fail and loading views and shows only the current mode's list. The single
	 * mEmptyView is attached as that list's empty view, so it appears when the list has no rows.
	 */
	private void showListView() {
		mFailLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEmptyView.setText(R.string.empty_data);
		if (!isSearch) {
			mListView.setVisibility(View.VISIBLE);
			mListView.setEmptyView(mEmptyView);
			mSearchListView.setVisibility(View.GONE);
		}else {
			mListView.setVisibility(View.GONE);
			mSearchListView.setEmptyView(mEmptyView);
			mSearchListView.setVisibility(View.VISIBLE);
		}
		mEmptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * The fail layout holds the layout_reload button, which leads back to onRefresh.
	 */
	private void showLoadFailLayout() {
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mSearchListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mFailLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides both lists and the empty view so that only the loading indicator is visible while a
	 * first page is fetched.
	 */
	private void showLoading() {
		mListView.setVisibility(View.GONE);
		mSearchListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	@OnClick(R.id.layout_reload)
	public void reload(View v) {
		onRefresh();
	}

	/**
	 * Reloads page 1 of whatever the current mode shows: the selected category, or the last search
	 * text.
	 */
	@Override
	public void onRefresh() {
		showLoading();
		if (!isSearch) {
			getDatas(mCategory.getId(), "", 1, 20);
		}else {
			getDatas(0, text, 1, 20);
		}
	}

	@Override
	public void onLoadMore() {
		if (!isSearch) {
			// Asks for the page after the last one loaded; a successful response stores it, so a
			// failed load-more retries the same page.
			getDatas(mCategory.getId(), "", mCurrentPage + 1, 20);
		}else {
			getDatas(0, text, mSearchPage + 1, 20);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 opens nothing, and position n maps to data index n-1; for example, tapping
		// position 3 opens the item at index 2.
		if(position-1>=0){
			Intent intent = new Intent();
			intent.setClass(this, CustomWebViewActivity.class);
			if (!isSearch) {
				intent.putExtra("target_id", mPList.get(position - 1).getId());
				intent.putExtra("store_icon", mPList.get(position - 1).getImage());
				intent.putExtra("store_title", mPList.get(position - 1).getTitle());
				intent.putExtra("store_summary", mPList.get(position - 1).getSummary());
			}else {
				intent.putExtra("target_id", mSearchList.get(position - 1).getId());
				intent.putExtra("store_icon", mSearchList.get(position - 1).getImage());
				intent.putExtra("store_title", mSearchList.get(position - 1).getTitle());
				intent.putExtra("store_summary", mSearchList.get(position - 1).getSummary());
			}
			intent.putExtra("from_activity", true);
			CarHealthActivity.this.startActivity(intent);
		}
	}
	
	/**
	 * Enters search mode: hides the category bar and main list, clears and focuses the input and
	 * shows the keyboard. The editor listener is installed anew on each call.
	 */
	@OnClick(R.id.search_image)
	public void goSearch(View v) {
		mSearchlayout.setVisibility(View.GONE);
		mSearchlayout2.setVisibility(View.VISIBLE);
		mHoriLayout.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		isSearch=true;
		mSearchEditText.setText("");
		Tools.setInputShow(true, this,mSearchEditText);
		mSearchEditText.setFocusable(true);
		mSearchEditText.setFocusableInTouchMode(true);
		mSearchEditText.requestFocus();
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handle = false;
						// A search starts from either the keyboard's search action or a hardware
						// search key; any other action is left unhandled by returning false.
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (event != null
								&& event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
							hideInputMethod();
							searchAction();
							handle = true;
						}
						return handle;
					}
				});

	}
	
	/**
	 * Leaves search mode and discards the search results and keyword, but keeps mPList, so the
	 * category list reappears without a reload. The status views are hidden only when the main
	 * list has items, so an earlier empty or fail state stays visible.
	 */
	@OnClick(R.id.tv_title_cancel)
	public void cancel(View v) {
		isSearch=false;
		mSearchEditText.clearFocus();
		Tools.setInputShow(false, this,mSearchEditText);
		mSearchList.clear();
		mSearchAdapter.notifyDataSetChanged();
		mSearchlayout.setVisibility(View.VISIBLE);
		mSearchlayout2.setVisibility(View.GONE);
		text = "";
		mHoriLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		if (mPList.size()>0) {
			mFailLayout.setVisibility(View.GONE);
			mLoadingView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.GONE);
		}
		mSearchListView.setVisibility(View.GONE);
	}
	
	/**
	 * Trims the input and rejects empty text or a repeat of the last search. For example, if the
	 * last search was "tire", typing " tire " trims to "tire" and only shows the already-exists
	 * toast.
	 */
	private void searchAction() {
		String newSearchText = mSearchEditText.getText().toString().trim();
		if (TextUtils.isEmpty(newSearchText)) {
			ToastUtils.show(this, R.string.search_text_not_empty);
			return;
		}

		if (!TextUtils.isEmpty(text) && text.equals(newSearchText)) {
			ToastUtils.show(this, R.string.search_text_is_exists);
			return;
		}
		text = newSearchText;
		showLoading();
		// Searches always start from page 1 and ignore the category (id 0); the results go to
		// mSearchList because isSearch is already true here.
		getDatas(0,text, 1, 20);
	}
}
