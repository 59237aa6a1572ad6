/*
 * Shows one message's HTML in a WebView. The HTML arrives as an intent extra, and a background
 * task writes it to webview.html in the app's files directory. On the UI thread the page is then
 * loaded from that file, or straight from the string if the file is absent. Without content the
 * screen finishes at once. When the intent marks a notifier as read, the activity also posts the
 * message id and stored user id to the readMyMessage endpoint, and page and session events are
 * reported through MobclickAgent.
 */
package com.lanmero.yhzx;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

@ContentView(R.layout.activity_common_webview)
public class CommonWebViewActivity extends BaseActivity {

	@ViewInject(R.id.webView)
	private WebView mWebView;
	/**
	 * Fixed page name passed to the page-start and page-end reports in onResume and onPause.
	 */
	private final String mPageName;

	public CommonWebViewActivity() {
		mPageName = "CommonWebViewActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWebView is used below, so injection has to happen first.
		ViewUtils.inject(this);
		showBackButton();

		String title = getIntent().getStringExtra("key_title");
		getIntent().getStringExtra("key_url");
		// A missing or empty title falls back to the app name.
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.app_name);
		}
		setTitleText(title);

		// 设置已读数据
		boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
		if (isNotifierRead) {
			// The message id defaults to 0 when the extra is absent and is sent as it is.
			int mid = getIntent().getIntExtra("key_message_id", 0);
			readMyMessage(mid);
		}

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);

		mWebView.setBackgroundResource(android.R.color.transparent);

		// 静态加载
		String content = getIntent().getStringExtra("key_message_content");
		if (!TextUtils.isEmpty(content)) {
			// The file is written off the UI thread.
			new WebViewAsnycTask().execute(content);
		} else {
			finish();
		}
	}

	private class WebViewAsnycTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// params comes from the execute() call: params[0] is the html content.
			String data = params[0];
			File appdata = getFilesDir();
			// This path must match the one built in onPostExecute, or the file will not be found.
			String path = appdata.getAbsolutePath() + "/webview.html";
			writeFile(path, data);
			return data;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			File appdata = getFilesDir();
			String path = appdata.getAbsolutePath() + "/webview.html";
			File file = new File(path);
			// writeFile deletes the file when writing fails, so this branch then falls back to
			// loading the HTML string directly as UTF-8.
			if (file.exists()) {
				mWebView.loadUrl("file://" + path);
			} else {
				mWebView.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);// 将html文本传入WebView
			}

			mWebView.invalidate();
		}
	}

	private void writeFile(String filePathAndName, String fileContent) {
		File f = new File(filePathAndName);
		FileOutputStream fos = null;
		try {
			// createNewFile runs only for a missing file. FileOutputStream then truncates any
			// existing content, so each message replaces the previous one.
			if (!f.exists()) {
				f.createNewFile();
			}
			fos = new FileOutputStream(f);
			OutputStreamWriter write = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter writer = new BufferedWriter(write);
			writer.write(fileContent);
			// Closing the buffered writer flushes its contents through to fos.
			writer.close();
		} catch (Exception e) {
			System.out.println("写文件内容操作出错");
			e.printStackTrace();
			// On any failure the partial file is removed, so onPostExecute does not load truncated
			// HTML.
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

	private void readMyMessage(int mid) {
		// The user id is read from stored preferences under key_user_id.
		int uid = PreferenceUtils.getInt("key_user_id");
		ParamUtils mParamUtils = new ParamUtils();
		mParamUtils.addBizParam("uid", uid);
		mParamUtils.addBizParam("mid", mid);

		HttpUtils mHttpUtils = new HttpUtils();
		// Posts uid and mid to the readMyMessage URL. The result is only logged, with no retry and
		// no change to the UI.
		mHttpUtils.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"), mParamUtils.getRequestParams(),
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
	public void onResume() {
		super.onResume();
		// Page tracking is paired: it starts here and ends in onPause under the same mPageName.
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
