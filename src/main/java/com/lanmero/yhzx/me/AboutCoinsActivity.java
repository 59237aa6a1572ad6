/*
 * Shows a titled screen with a back button whose WebView loads an HTML page bundled in the app's
 * assets; injection follows setContentView so the WebView exists.
 */
package com.lanmero.yhzx.me;

import android.os.Bundle;
import android.webkit.WebView;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;

public class AboutCoinsActivity extends BaseActivity {

    @ViewInject(R.id.tv_about)
    private WebView mTvAbout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_about);
        
        ViewUtils.inject(this);
        
        showBackButton();
        setTitleText(R.string.about_coins);
        
        mTvAbout.loadUrl("file:///android_asset/about.html");
    }
}
