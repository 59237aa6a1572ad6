package com.lanmero.yhzx.me;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.navisdk.ui.routeguide.BNavigator;

/**
 * Route guidance: shows the navigator's view for the route bundle in the extras.
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BNavigator.getInstance().init(this, getIntent().getExtras()));
	}
}
