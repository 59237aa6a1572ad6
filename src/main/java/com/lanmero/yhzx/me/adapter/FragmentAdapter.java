/*
 * Serves each position as the fragment at that index of a caller-supplied list; the count is the
 * list's size.
 */
package com.lanmero.yhzx.me.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages the given fragments in list order.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragments;

	public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// Keeps the caller's list itself, not a copy.
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
