/*
 * Registers each screen with AppLoader's activity stack when it is created and drops it when
 * destroyed, so currentActivity tracks screens still alive; the title helpers act only when the
 * subclass's layout has those views.
 */
package com.lanmero.yhzx;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Base of the screens that page fragments, with the title bar of the other bases.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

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

	protected void setTitleText(int resId) {
		TextView title = (TextView) findViewById(R.id.tv_title);
		if (title != null)
			title.setText(resId);
	}

	protected void showBackButton() {
		Button button = (Button) findViewById(R.id.btn_back);
		if (button != null)
			button.setVisibility(View.VISIBLE);
	}

	/**
	 * Its public (View) signature fits a layout's android:onClick attribute; it closes only this
	 * screen.
	 */
	public void doBack(View v) {
		finish();
	}
}
