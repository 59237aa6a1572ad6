/*
 * Shows the installed versionName and reports page views through MobclickAgent. checkUpdate posts
 * the build details to the "upgrade" endpoint and shows the shared progress dialog while waiting.
 * It records the answer on AppLoader and then shows an upgrade dialog, a latest-version toast or a
 * network error dialog. clearCache deletes the files in the image cache folder.
 */
package com.lanmero.yhzx.me.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.resp.Upgrade;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.CustomProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Settings: the installed version and a check for a newer one, and clearing the image cache.
 */
@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity {
	/**
	 * Page name for the paired MobclickAgent page start and end calls.
	 */
	private final String mPageName = "SettingsActivity";

	@ViewInject(R.id.tv_currentVersion)
	private TextView mCurrentVersionView;
	private ProgressDialog mPrgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		showBackButton();
		setTitleText(R.string.setting);
		try {
			// If the package lookup fails, the version view keeps its layout text.
			mCurrentVersionView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// One dialog is made here and reused by every check; a touch outside it does not close it.
		mPrgDialog = new CustomProgressDialog(this);
		mPrgDialog.setCanceledOnTouchOutside(false);
	}

	/** 检查更新 */
	@OnClick(R.id.layout_checkUpdate)
	public void checkUpdate(View v) {
		HttpUtils http = new HttpUtils();
		// Five seconds for connecting and five for reading, both in milliseconds.
		http.configTimeout(5000);
		http.configSoTimeout(5000);
		ParamUtils params = new ParamUtils();
		// The server is told the product id 1, this build's versionCode and the Umeng channel.
		params.addBizParam("soft_id", 1);
		params.addBizParam("build_ver", AppLoader.versionCode);
		params.addBizParam("channel_code", AppLoader.umengChannel);
		http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("upgrade"), params.getRequestParams(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						mPrgDialog.setMessage(getString(R.string.checking));
						mPrgDialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Both outcomes dismiss the progress dialog first, so it does not stay
						// open after an answer.
						mPrgDialog.dismiss();
						Logger.getLogger().d(responseInfo.result);
						// The server answers success only when a newer build is out.
						if (Parser.isSuccess(responseInfo)) {
							// Records on AppLoader whether an upgrade exists.
							AppLoader.getInstance().setUpgrade(true);
							showUpgradeDialog(Parser.toDataEntity(responseInfo, Upgrade.class));
						} else {
							AppLoader.getInstance().setUpgrade(false);
							ToastUtils.show(SettingsActivity.this, R.string.lastest_version);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mPrgDialog.dismiss();
						showNetworkErrorDialog();
					}
				});
	}

	private void showUpgradeDialog(Upgrade upgrade) {
		// Copied to a final local so the button listener can use it after this method returns.
		final String updateUrl = upgrade.getUrl();
		CustomDialog.Builder builder = new CustomDialog.Builder(this).setTitle(R.string.upgrade_propmt)
				.setMessage(upgrade.getSummary())
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Hands the download link to whatever app handles ACTION_VIEW for it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
					}
				});
		// Type 1 is a forced upgrade: it cannot be ignored.
		if (upgrade.getUpgrade_type() != 1) {
			// Only optional upgrades get the ignore button.
			builder.setNegativeButton(R.string.ignore, null);
		}
		CustomDialog dialog = builder.create();
		// A forced upgrade also cannot be dismissed with the back key.
		dialog.setCancelable(upgrade.getUpgrade_type() != 1);
		dialog.show();
	}

	/** 清除缓存 */
	@OnClick(R.id.btn_clearCache)
	public void clearCache(View v) {
		// Only the direct entries of the cache folder are listed and deleted.
		File[] files = new File(Constants.IMG_CACHE_PATH).listFiles();
		// listFiles gives null while nothing has been cached yet.
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		// The confirmation shows even when nothing was deleted.
		ToastUtils.showCenter(this, R.string.cleared, R.drawable.info_ico_success);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
	}
}
