/*
 * The personal-center tab: it shows the login state, a masked phone number and the avatar, "new"
 * badges driven by boolean preferences, an update hint, and entry points to the user's screens and
 * settings. A non-zero "key_user_id" preference counts as logged in. Every click handler except
 * settings and sharing checks it and sends the user to LoginActivity when it is zero. Login, user
 * info and registration results return through onActivityResult under mRequestCode, where the
 * result code picks between refreshing, logging in again, or moving on to PerfectActivity. Badges
 * are re-read in onResume and cleared by the click that opens their screen.
 */
package com.lanmero.yhzx.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.navisdk.util.common.NetworkUtils;
import com.lanmero.api.BitmapUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.health.FavoriteActivity;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.me.settings.SettingsActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.me.user.PerfectActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ShareUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CircleImage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 个人中心<br>
 * 
 */
public class MeFragment extends Fragment {

	@ViewInject(R.id.tv_username)
	private TextView mUsernameView;
	@ViewInject(R.id.img_newCashCoupon)
	private ImageView mNewCashCouponImg;
	@ViewInject(R.id.img_newFocus)
	private ImageView mNewFocusImg;
	@ViewInject(R.id.img_newAppoints)
	private ImageView mNewOrderImg;
	@ViewInject(R.id.img_favorites)
	private ImageView mFavImg;
	@ViewInject(R.id.tv_currentVersion)
	private TextView mCurrentVersionView;
	@ViewInject(R.id.img_avatar)
	private CircleImage mAvatarView;
	@ViewInject(R.id.tv_title)
	private TextView mTitleView;
	/**
	 * Created in onViewCreated, so it exists before loadUserInfo can display the avatar.
	 */
	private BitmapUtils mBitmapUtils;

	/**
	 * Login and user info both use this one request code, and the result code tells the cases
	 * apart. They are started through this fragment, so the activity hands the result back here.
	 */
	private int mRequestCode = 1; // 请求码

	/**
	 * The sharing controller used by shareApp; onActivityResult also asks it for an SSO handler.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * The page name reported to analytics in onResume and onPause, and passed to PerfectActivity
	 * as "key_name".
	 */
	private String mPageName = "MeFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_me, viewGroup, false);
		ViewUtils.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.getLogger().d("onViewCreated");
		mTitleView.setText(R.string.my);
		mBitmapUtils = new BitmapUtils(getActivity(), Constants.IMG_CACHE_PATH);
		mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
		mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
		loadUserInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		// Each badge mirrors a preference flag; the matching click handler clears the flag and
		// hides its badge.
		if (PreferenceUtils.getBoolean("key_is_reserve")) {
			mNewOrderImg.setVisibility(View.VISIBLE);
		} else {
			mNewOrderImg.setVisibility(View.GONE);
		}
		if (PreferenceUtils.getBoolean("key_is_focus")) {
			mNewFocusImg.setVisibility(View.VISIBLE);
		} else {
			mNewFocusImg.setVisibility(View.GONE);
		}
		if (PreferenceUtils.getBoolean("key_is_coupons")) {
			mNewCashCouponImg.setVisibility(View.VISIBLE);
		} else {
			mNewCashCouponImg.setVisibility(View.GONE);
		}
		// When no upgrade is pending, the text is emptied but its visibility is left unchanged.
		if (AppLoader.getInstance().isUpgrade()) {
			mCurrentVersionView.setVisibility(View.VISIBLE);
			mCurrentVersionView.setText("有新版本");
		} else {
			mCurrentVersionView.setText("");
		}
		if (PreferenceUtils.getBoolean("key_is_favorites")) {
			mFavImg.setVisibility(View.VISIBLE);
		} else {
			// The favorites badge uses INVISIBLE rather than GONE, so its space in the layout is
			// kept.
			mFavImg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not go through onResume, so user info and the update hint
		// are refreshed here.
		if (!hidden) {
			loadUserInfo();
			if (AppLoader.getInstance().isUpgrade()) {
				mCurrentVersionView.setVisibility(View.VISIBLE);
				mCurrentVersionView.setText("有新版本");
			} else {
				mCurrentVersionView.setText("");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result codes are tested one after another, so each one triggers only its own branch.
		if (requestCode == mRequestCode) {

			// Refreshes to the logged-out view, then reopens login under the same code so that its
			// result also returns here.
			if (resultCode == IntentResult.RE_LOGIN) {// 刷新UI并重新登录
				loadUserInfo();
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivityForResult(intent, mRequestCode);
			}
			if (resultCode == IntentResult.RE_LOAD) {
				loadUserInfo();
			}

			// After registration, the user goes on to the profile-completion screen, which checks
			// login again.
			if (resultCode == IntentResult.REG_SUCCESS) {// 注册成功完善信息
				loadUserInfo();
				System.out.println("注册成功完善信息");
				jump2Perfect();
			}
		}
		// 使用SSO授权必须添加如下代码
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * 跳转到完善信息界面
	 */
	private void jump2Perfect() {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), PerfectActivity.class);
			// Type 0 together with this fragment's page name is what PerfectActivity receives from
			// here.
			intent.putExtra("key_activity_type", 0);
			intent.putExtra("key_name", mPageName);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	@OnClick(R.id.tv_shareApp)
	public void shareApp(View v) {
		// Without a network only a toast is shown. Otherwise three share messages are filled with
		// the same text and app URL, and the last one joins the share text, app name and URL with
		// '#'.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			ToastUtils.show(getActivity(), R.string.network_not_conn);
		} else {
			ShareUtils shareUtils = ShareUtils.getInstance();
			shareUtils.setWeixinMsg(getStringTxt(R.string.share_content), "",
					UrlUtils.getShareAppUrl(), "");
			shareUtils.setCircleMsg(getStringTxt(R.string.share_content),
					getStringTxt(R.string.share_content), UrlUtils.getShareAppUrl(),
					"");
			shareUtils.setShareMsg(
					mController,
					getActivity(),
					getStringTxt(R.string.share_content) + "#"
							+ getStringTxt(R.string.app_name) + "#"
							+ UrlUtils.getShareAppUrl(),
					getStringTxt(R.string.share_content),
					UrlUtils.getShareAppUrl(), "");
			shareUtils.openShare(mController, getActivity());
		}
	}

	/** 加载用户信息 */
	private void loadUserInfo() {
		Logger.getLogger().d("loadUserInfo()");
		// In the logged-in case, the "logined" text is shown first and stays visible if no User
		// object is loaded.
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			mUsernameView.setText(R.string.logined);
			initUserInfoView();
		} else {
			mUsernameView.setText(R.string.not_login);
			mAvatarView.setImageResource(R.drawable.default_my_icon);
		}
	}

	/** 初始化用户信息 */
	private void initUserInfoView() {

		User user = AppLoader.getInstance().getUser_2();
		if (user != null) {
			String mobile = user.getMobile();
			// Keeps the first three characters and everything from index 7 on, so 13812345678
			// becomes 138****5678.
			mobile = mobile.substring(0, 3) + "****"
					+ mobile.substring(7, mobile.length());
			if (!TextUtils.isEmpty(user.getNickname())) {
				String text = user.getNickname() + "\n" + mobile;
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);
				// The gray span runs from the start of the masked number to the end, so the
				// nickname on the first line keeps the default color.
				ssb.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.light_gray_1)), text.indexOf(mobile),
						text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				mUsernameView.setText(ssb);
			} else {
				mUsernameView.setText(mobile);
			}
			// With no portrait set, the avatar view keeps whatever image it already shows.
			if (!TextUtils.isEmpty(user.getPortrait())) {
				Logger.getLogger().d("portrait=" + user.getPortrait());
				mBitmapUtils.display(mAvatarView, user.getPortrait());
			}

		}

	};

	/** 请登录 */
	private void toLogin() {
		// The toast appears only while the fragment is attached, but the login screen is started
		// in every case, with a slide-in animation.
		if (isAdded()) {
			ToastUtils
					.show(getActivity(), getStringTxt(R.string.toast_not_login));
		}
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		startActivityForResult(intent, mRequestCode);
		// 这是两个Activity切换时指定动画效果
		getActivity().overridePendingTransition(R.anim.slide_in_bottom,
				R.anim.alpha_hide);
	}

	/** 个人信息 */
	@OnClick(R.id.layout_avatar)
	public void infoClick(View v) {
		// Started for a result so that RE_LOAD or RE_LOGIN from the user info screen comes back to
		// onActivityResult.
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), UserInfoActivity.class);
			startActivityForResult(intent, mRequestCode);
		} else {
			toLogin();
		}
	}

	/** 付款记录 */
	@OnClick(R.id.paylayout)
	public void payRecordClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), PayRecordListActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 推荐 */
	@OnClick(R.id.recommend_layout)
	public void recommendClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), RecommendActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 推广码 */
	@OnClick(R.id.promotion_code_layout)
	public void promotionClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), PromotionCodeActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 车辆信息 */
	@OnClick(R.id.carlayout)
	public void carInfoClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), CarInfoMgrActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 代金券 */
	@OnClick(R.id.layout_myCashCoupon)
	public void myCashCouponClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			// Opening coupons clears the badge preference first, so the badge stays hidden on
			// later resumes.
			if (PreferenceUtils.getBoolean("key_is_coupons")) {
				PreferenceUtils.put("key_is_coupons", false);
				mNewCashCouponImg.setVisibility(View.GONE);
			}
			Intent intent = new Intent(getActivity(), MyVouchersListActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 我的金币 */
	@OnClick(R.id.layout_coins)
	public void coins(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), CoinsActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 我关注的 */
	@OnClick(R.id.layout_myFocus)
	public void myfocusClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			if (PreferenceUtils.getBoolean("key_is_focus")) {
				PreferenceUtils.put("key_is_focus", false);
				mNewFocusImg.setVisibility(View.GONE);
			}
			Intent intent = new Intent(getActivity(), MyFollowStoreListActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 我预约的 */
	@OnClick(R.id.layout_myAppoints)
	public void myAppointsClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			if (PreferenceUtils.getBoolean("key_is_reserve")) {
				PreferenceUtils.put("key_is_reserve", false);
				mNewOrderImg.setVisibility(View.GONE);
			}
			Intent intent = new Intent(getActivity(), MyOrderListActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 我的消息 */
	@OnClick(R.id.layout_myMessage)
	public void myMessageClick(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			Intent intent = new Intent(getActivity(), MyMessageListActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	/** 设置更多 */
	@OnClick(R.id.setting)
	public void moreClick(View v) {
		// Settings open without a login check.
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}

	/** 我的收藏 */
	@OnClick(R.id.layout_favorites)
	public void myFavorites(View v) {
		if (PreferenceUtils.getInt("key_user_id") != 0) {
			if (PreferenceUtils.getBoolean("key_is_favorites")) {
				PreferenceUtils.put("key_is_favorites", false);
				mFavImg.setVisibility(View.INVISIBLE);
			}
			Intent intent = new Intent(getActivity(), FavoriteActivity.class);
			startActivity(intent);
		} else {
			toLogin();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}

	private String getStringTxt(int id) {
		// Needs an attached activity; it is called from shareApp and toLogin while the fragment is
		// showing.
		return getActivity().getResources().getString(id);
	}

}
