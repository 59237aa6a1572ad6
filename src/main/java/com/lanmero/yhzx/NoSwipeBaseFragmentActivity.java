/*
 * Abstract base for support-library FragmentActivity screens. It has the same AppLoader add and
 * remove hooks, title and back-button helpers and network-error dialog as the plain base. It also
 * forwards activity results to the first visible fragment before the normal handling runs.
 */
package com.lanmero.yhzx;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmero.yhzx.widget.CustomDialog;

import java.util.List;

/**
 * 非滑动BaseActivity
 */
public abstract class NoSwipeBaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLoader.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        AppLoader.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null list and null entries are both skipped, so no fragment call is made on either.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if(fragments != null)
        for(Fragment fragment : fragments){
            if(fragment == null) {
                continue;
            } else if(fragment.isVisible()) {
                fragment.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
        // super runs after the forwarding in every case, including when no fragment is visible.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 and 2 here, unlike 0x010 and above in the plain base.
     */
    protected static final int REQUEST_CODE_1 = 0x001;
    protected static final int REQUEST_CODE_2 = 0x002;

    protected void showNetworkErrorDialog() {
        // Unlike the plain base, the dialog is built on this activity itself rather than on
        // AppLoader's current activity.
        CustomDialog dialog = new CustomDialog.Builder(
                this).setTitle(R.string.network_error_title)
                .setMessage(R.string.network_error_msg).setPositiveButton(
                        R.string.setting_network, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent mIntent = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                                startActivity(mIntent);
                            }

                        }).setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }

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

    /**
     * Unlike the plain base, the found button is kept in a local variable and not in a field.
     */
    protected void showBackButton() {
        Button button = (Button) findViewById(R.id.btn_back);
        if (button != null)
            button.setVisibility(View.VISIBLE);
    }

    public void doBack(View v) {
        finish();
    }

}
