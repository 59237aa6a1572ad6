/*
 * Drives the home screen. On view creation it checks for an app upgrade, shows a loading state and
 * requests the index data. That RecommendsInfo fills a looping, auto-advancing banner and a grid
 * of services. Pull-to-refresh repeats the request without the failure layout, while reload goes
 * back through the loading state. The last response is kept in mInfo for the grid's click handler,
 * and the banner's visibility and height set the title bar's opacity as the page scrolls.
 */
package com.lanmero.yhzx.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.health.CarHealthActivity;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.resp.FocusInfo;
import com.lanmero.yhzx.http.resp.RecommendsInfo;
import com.lanmero.yhzx.http.resp.ServicesInfo;
import com.lanmero.yhzx.http.resp.Upgrade;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.ServiceTypeActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.store.StoreListActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.LayoutScrollView;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.NoScrollGridView;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;
import com.lanmero.yhzx.widget.ViewFlow;
import com.umeng.analytics.MobclickAgent;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ViewFlow.ViewTouchListener,
		LayoutScrollView.OnScrollListener
{

	@ViewInject(R.id.viewflow)
	private ViewFlow mViewFlow;
	@ViewInject(R.id.item_list)
	private NoScrollGridView mItemList;
	@ViewInject(R.id.scrollView)
	private LayoutScrollView mScrollView;
	@ViewInject(R.id.swipe_refresh)
	private SwipeRefreshLayout swipeLayout;

	@ViewInject(R.id.img_loading)
	private LoadingView mLoadingView;
	@ViewInject(R.id.layout_load_fail)
	private ViewGroup mLoadFailLayout;

	@ViewInject(R.id.tv_title)
	private TextView titleText;
	@ViewInject(R.id.layout_title)
	private RelativeLayout mLayoutTitle;
	@ViewInject(R.id.imgBtn_title_right)
	private ImageView mScanImage;
	@ViewInject(R.id.framelayout_ref)
	private FrameLayout mFramelayout;
	@ViewInject(R.id.layout_loading)
	private LinearLayout mLayoutLoading;

	/**
	 * Last parsed index response; null until a successful load, and while it stays null, taps on
	 * service cells do nothing.
	 */
	private RecommendsInfo mInfo;

	private List<ServicesInfo> mList;
	private ServiceItemListAdapter mAdapter;

	protected static final int REQUEST_CODE_1 = 0x10;
	private String mPageName = "HomeFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// Fills the ViewInject fields and wires the OnClick methods from the inflated layout; the
		// title and scan button setup below depends on it.
		ViewUtils.inject(this, view);

		titleText.setText(R.string.app_name);
		mScanImage.setVisibility(View.VISIBLE);
		mScanImage.setImageResource(R.drawable.icon_scanning);
		return view;
	}

	@OnClick(R.id.imgBtn_title_right)
	public void scan(View v)
	{
		Intent intent = new Intent(getActivity(), CaptureActivity.class);	
		startActivity(intent);
	}

	@OnClick(R.id.layout_violationQueries)
	public void violationQueriesClick(View v)
	{
		Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
		// The title is read through getActivity(), so it is added only while the fragment is
		// attached; the URL is sent either way.
		if (isAdded())
		{
			intent.putExtra("key_title", getStringTxt(R.string.violation_queries));
		}
		intent.putExtra("key_url", "http://m.cheshouye.com/api/weizhang/");
		startActivity(intent);
	}

	@OnClick(R.id.layout_carhealth)
	public void goCarHealth(View view)
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), CarHealthActivity.class);
		getActivity().startActivity(intent);
	}


	/** 获取版本更新信息 */
	private void getUpgrade()
	{
		// Upgrade check uses 5000 ms socket and connect timeouts and sends soft_id 1, the app's
		// version code and its channel.
		HttpUtils http = new HttpUtils();
		http.configSoTimeout(5000);
		http.configTimeout(5000);

		ParamUtils params = new ParamUtils();
		int build = AppLoader.versionCode;
		String umengChannel = AppLoader.umengChannel;
		params.addBizParam("soft_id", 1);
		params.addBizParam("build_ver", build);
		params.addBizParam("channel_code", umengChannel);
		Logger.getLogger().d("getUpgrade...");

		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("upgrade"), params.getRequestParams(),
				new RequestCallBack<String>()
				{
					@Override
					public void onStart()
					{
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						// A non-null Upgrade with a live, non-finishing activity sets the app's
						// upgrade flag and shows the dialog. A non-success response clears the
						// flag, and a network failure leaves it untouched.
						if (Parser.isSuccess(responseInfo))
						{
							Logger.getLogger().d(responseInfo.result);
							Upgrade upgrade = Parser
									.toDataEntity(responseInfo, Upgrade.class);
							if (upgrade != null && HomeFragment.this != null
									&& HomeFragment.this.getActivity() != null
									&& !HomeFragment.this.getActivity().isFinishing())
							{
								AppLoader.getInstance().setUpgrade(true);
								showUpgradeDialog(upgrade);
							}
						}
						else
						{
							AppLoader.getInstance().setUpgrade(false);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{

					}
				});

	}

	private void showUpgradeDialog(Upgrade upgrade)
	{
		final String updateUrl = upgrade.getUrl();
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity()).setTitle(
				R.string.upgrade_propmt).setMessage(upgrade.getSummary());

		// Type 0 offers update or ignore, and update dismisses. Type 1 offers only update, which
		// opens the URL without dismissing; the dialog cannot be cancelled, so it stays up. Any
		// other type offers a download button that dismisses and opens the URL.
		if (upgrade.getUpgrade_type() == 0)
		{
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int position)
				{
					dialog.dismiss();

					Intent intent = new Intent();
					// The VIEW action with the upgrade URL lets the system choose the app that
					// opens it.
					intent.setAction("android.intent.action.VIEW");
					Uri contentUrl = Uri.parse(updateUrl);
					intent.setData(contentUrl);
					startActivity(intent);
				}
			}).setNegativeButton(R.string.ignore, null);
		}
		else if (upgrade.getUpgrade_type() == 1)
		{
			builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int position)
				{
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri contentUrl = Uri.parse(updateUrl);
					intent.setData(contentUrl);
					startActivity(intent);
				}
			});
		}
		else
		{
			builder.setPositiveButton(R.string.download_new_app,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int position)
						{
							dialog.dismiss();

							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri contentUrl = Uri.parse(updateUrl);
							intent.setData(contentUrl);
							startActivity(intent);
						}
					});
		}
		CustomDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This page start and the page end in onPause are paired under mPageName for analytics.
		MobclickAgent.onPageStart(mPageName);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The loading state is shown before the first request, so init or the failure layout can
		// replace it when the response arrives; true lets a failure show the failure layout.
		getUpgrade();
		showLoading();
		loadIndexData(true);

		swipeLayout.setOnRefreshListener(this);
		mScrollView.setOnScrollListener(this);

		// Re-applies the title bar state after every layout pass, so it matches the scroll
		// position once the banner is measured or changes visibility.
		view.findViewById(R.id.parent_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				onScroll(mScrollView.getScrollY());
			}
		});

		swipeLayout.setColorScheme(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);

		// The grid starts empty and is filled by initServiceGrid once the index data arrives.
		mList = new ArrayList<ServicesInfo>();
		mAdapter = new ServiceItemListAdapter(getActivity(), mList);
		mItemList.setAdapter(mAdapter);

		mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A stored user id of 0 counts as logged out and sends any tap to the login
				// screen.
				if (PreferenceUtils.getInt("key_user_id") != 0)
				{
					if (mList != null && mList.size() > 0)
					{
						// A position equal to mList.size(), one past the last service, opens the
						// service type screen. Smaller positions open the store list for that
						// service, with service_type 1. The service is read from mInfo's list,
						// while the size check reads mList.
						if(position == mList.size()){
							Intent intent = new Intent(getActivity(), ServiceTypeActivity.class);
							startActivity(intent);
						}else{
							if (mInfo != null)
							{
								Intent intent = new Intent(getActivity(), StoreListActivity.class);
								ServicesInfo services_info = mInfo.getServices_info().get(position);
								intent.putExtra("key_service", services_info.getService_id());
								intent.putExtra("service_type", 1);
								intent.putExtra("key_name", services_info.getService_name());
								startActivity(intent);
							}	
						}
					}
				}
				else
				{
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private void loadIndexData(final boolean isShowFailView)
	{
		HttpUtils http = new HttpUtils();
		// Index request sets the cache expiry and both timeouts to 5000 ms; the URL is built from
		// the getIndex key with the arguments 1 and android.
		http.configCurrentHttpCacheExpiry(5000);
		http.configSoTimeout(5000);
		http.configTimeout(5000);

		String url = UrlUtils.getUrl("getIndex", 1, "android");
		System.out.println("getIndex url: " + url);
		http.send(HttpRequest.HttpMethod.GET, url, ParamUtils.getBaseRequestParams(),
				new RequestCallBack<String>()
				{

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						// The refresh spinner stops on every outcome.
						swipeLayout.setRefreshing(false);
						if (Parser.isSuccess(responseInfo))
						{
							mInfo = Parser.toDataEntity(responseInfo,
									RecommendsInfo.class);
							// A success that does not parse to RecommendsInfo changes nothing, so
							// on a first load the loading view stays visible.
							if (mInfo != null)
							{
								init(mInfo);
							}
						}
						else
						{
							// isShowFailView is false for pull-to-refresh, so a failed refresh
							// keeps the current content.
							if (isShowFailView)
							{
								showLoadFailLayout();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						swipeLayout.setRefreshing(false);
						if (HomeFragment.this != null && HomeFragment.this.getActivity() != null
								&& !HomeFragment.this.getActivity().isFinishing())
						{
							if (isShowFailView)
							{
								showLoadFailLayout();
							}
						}
					}
				});
	}

	private void showLoading()
	{
		swipeLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void showLoadFailLayout()
	{
		// Also hides the banner frame, which initGallary shows again on the next successful load;
		// while it is hidden, onScroll keeps the title transparent.
		mFramelayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		swipeLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	private void init(RecommendsInfo info)
	{
		// Swaps the loading or failure state for the content before filling the banner and the
		// service grid.
		swipeLayout.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);

		mLoadingView.setVisibility(View.GONE);

		initGallary(info);
		initServiceGrid(info);
	}

	private void initServiceGrid(RecommendsInfo info)
	{
		// A null or empty service list hides the grid.
		if (info != null && info.getServices_info() != null
				&& info.getServices_info().size() != 0)
		{
			mItemList.setVisibility(View.VISIBLE);
			mAdapter.setData(info.getServices_info());
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			mItemList.setVisibility(View.GONE);
		}
	}

	private void initGallary(RecommendsInfo info)
	{
		FragmentActivity activity = getActivity();
		if (info != null)
		{
			final List<FocusInfo> list = info.getFocus_info();
			mFramelayout.setVisibility(View.VISIBLE);
			System.out.println("activity: " + activity);
			// The adapter needs a Context, so it is built only while attached; the frame is made
			// visible either way.
			if (activity != null)
			{
				BannerAdapter adapter = new BannerAdapter(activity, list);
				mViewFlow.setAdapter(adapter);
				mViewFlow.setmSideBuffer(1);

				System.out.println("-----HomeFragment-----list.size()---------------- " + list.size());
				
				mViewFlow.setScreenSize(list.size());
				mViewFlow.setTimeSpan(5000);
				
				// For more than one entry, the selection starts at size times 1000 inside the
				// adapter's count of size times 10000, leaving room to swipe both ways. It always
				// maps to entry 0, e.g. 3 entries start at 3000 of 30000, and 3000 % 3 is 0. The
				// banner auto-advances every 5000 ms.
				int size = list.size();
				if (size == 1)
				{
					mViewFlow.setSelection(0);
				}
				else
				{
					mViewFlow.setSelection(size * 1000);
				}

				mViewFlow.startAutoFlowTimer();
				mViewFlow.setOnViewTouchListener(this);
			}
		}
	}

	@OnClick(R.id.layout_reload)
	public void reload(View v)
	{
		showLoading();
		loadIndexData(true);
	}

	@Override
	public void onRefresh()
	{
		loadIndexData(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}

	@Override
	public void setTouchState(boolean isTouched)
	{
	}

	@Override
	public void onScroll(int scrollY)
	{
		if (mFramelayout.getVisibility() == View.VISIBLE)
		{
			// mBanner2ParentTop is the larger of scrollY and the banner height, so the test passes
			// only once scrollY reaches the height. With a 400 px banner, scrollY 500 gives 500
			// and an opaque title; scrollY 100 gives 400 and a transparent one.
			int mBanner2ParentTop = Math.max(scrollY, mFramelayout.getHeight());
			if (scrollY >= mBanner2ParentTop)
			{
				// Alpha 245 is set on the current background before it is replaced by the title_bg
				// color resource.
				mLayoutTitle.getBackground().setAlpha(245);
				titleText.setTextColor(Color.GRAY);
				mLayoutTitle.setBackgroundResource(R.color.title_bg);
			}
			else
			{
				mLayoutTitle.getBackground().setAlpha(0);
				titleText.setTextColor(Color.WHITE);
			}
		}
		else
		{
			mLayoutTitle.getBackground().setAlpha(0);
			titleText.setTextColor(Color.WHITE);
		}
	}

	private String getStringTxt(int id)
	{
		// Reads through getActivity(), so it must run while attached; violationQueriesClick checks
		// isAdded first.
		return getActivity().getResources().getString(id);
	}

}
