package com.lanmero.yhzx.lib.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.ViewDragHelper;
import android.view.LayoutInflater;

import com.lanmero.yhzx.R;
import com.lanmero.yhzx.lib.SwipeBackLayout;

/**
 * An activity whose content can be dragged off its edge to finish it. Its window is transparent
 * (the theme should also make it translucent, so the screen below shows while dragging).
 */
public class SwipeBackActivity extends Activity {

	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mSwipeBackLayout = (SwipeBackLayout) LayoutInflater.from(this).inflate(R.layout.swipeback_layout, null);
		mSwipeBackLayout.addSwipeListener(new SwipeBackLayout.SwipeListener() {

			@Override
			public void onScrollStateChange(int state, float scrollPercent) {
				if (state == ViewDragHelper.STATE_DRAGGING) {
					hideInputMethod();
				}
			}

			@Override
			public void onEdgeTouch(int edgeFlag) {
			}

			@Override
			public void onScrollOverThreshold() {
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the content view is set by now
		mSwipeBackLayout.attachToActivity(this);
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	/** Called when a drag starts; subclasses hide the soft keyboard here. */
	protected void hideInputMethod() {
	}
}
