/*
 * An ImageView whose drawable is the anim/loading frame animation, started and stopped whenever
 * its on-screen visibility changes.
 */
package com.lanmero.yhzx.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanmero.yhzx.R;

/**
 * Plays the loading frames (anim/loading) while it is on screen.
 */
public class LoadingView extends ImageView {

	private AnimationDrawable mAnim;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.anim.loading);
		// The cast holds only while anim/loading is an animation-list.
		mAnim = (AnimationDrawable) getDrawable();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// isShown also checks ancestors, so hiding a parent stops the frames too.
		if (isShown()) {
			mAnim.start();
		} else {
			mAnim.stop();
		}
	}
}
