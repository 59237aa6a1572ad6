/*
 * Abstract base for plain activities that adds shared screen behavior. Each instance is passed to
 * AppLoader's addActivity when created and to removeActivity when destroyed. Its title and
 * back-button helpers act on optional tv_title and btn_back views, and each call to finish hides
 * the soft keyboard first. It also offers a network-error dialog that opens Wi-Fi settings, and
 * startPush, which starts the push ServiceManager only when stored XMPP credentials exist.
 */
package com.lanmero.yhzx;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.push.ServiceManager;
import com.lanmero.yhzx.widget.CustomDialog;

/**
 * 非滑动返回的BaseActivity
 */
public abstract class NoSwipeBaseActivity extends Activity {

    /**
     * Set only by showBackButton, so it stays null before that call or when the layout has no
     * btn_back view.
     */
    protected Button sBackBtn;

    /**
     * Request codes 16, 32 and 48 in decimal; the fragment base declares 0x001 and 0x002 instead,
     * so the two sets do not overlap.
     */
    protected static final int REQUEST_CODE_1 = 0x010;
    protected static final int REQUEST_CODE_2 = 0x020;
    protected static final int REQUEST_CODE_3 = 0x030;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLoader.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Removal comes before super.onDestroy, the reverse of onCreate, where the add follows
        // super.onCreate.
        AppLoader.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Looks tv_title up on every call, so it only works after setContentView; if the layout has no
     * such view it does nothing.
     */
    protected void setTitleText(CharSequence text) {
        TextView title = (TextView) findViewById(R.id.tv_title);
        if (title != null)
            title.setText(text);
    }

    protected void setTitleText(int resId) {
        TextView title = (TextView) findViewById(R.id.tv_title);
        if (title != null)
            title.setText(resId);
    }

    protected void showBackButton() {
        sBackBtn = (Button) findViewById(R.id.btn_back);
        if (sBackBtn != null)
            sBackBtn.setVisibility(View.VISIBLE);
    }

    public void doBack(View v) {
        finish();
    }

    /**
     * Hiding the keyboard inside finish covers doBack and every other caller of finish.
     */
    @Override
    public void finish() {
        hideInputMethod();
        super.finish();
    }

    protected void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both checks are needed: the focused view supplies the window token, and the input method
        // must be active. HIDE_NOT_ALWAYS leaves a keyboard the user forced open.
        if (getCurrentFocus() != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected void showNetworkErrorDialog() {
        // The dialog is built on the activity that currentActivity returns, but the settings
        // screen is started from this activity.
        CustomDialog dialog = new CustomDialog.Builder(
                AppLoader.getInstance().currentActivity()).setTitle(
                R.string.network_error_title).setMessage(
                R.string.network_error_msg).setPositiveButton(
                R.string.setting_network, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent mIntent = new Intent(
                                android.provider.Settings.ACTION_WIFI_SETTINGS);
                        startActivity(mIntent);
                    }

                }).setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

    public void startPush() {
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.SHARED_PREFERENCE_NAME, MODE_PRIVATE);
        String userName = sharedPrefs.getString(Constants.XMPP_USERNAME, "");
        String password = sharedPrefs.getString(Constants.XMPP_PASSWORD, "");
        // TextUtils.isEmpty treats null and "" alike, so if either credential is missing nothing
        // starts. Each call that passes the check builds a new ServiceManager.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            ServiceManager serviceManager = new ServiceManager(this);
            serviceManager.setNotificationIcon(R.drawable.ic_launcher);
            serviceManager.startService();
        }
    }

}
