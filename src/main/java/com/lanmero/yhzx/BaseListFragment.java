/*
 * Base list fragment that inflates a shared layout holding an XListView, an empty-text view, a
 * load-failure panel and a loading indicator. Subclasses call showLoading, showListView or
 * showLoadFailLayout to switch between these states by setting visibilities. Tapping the reload
 * area in the failure panel calls onRefresh from the XListView listener interface, which
 * subclasses implement. It also offers a network-error dialog that opens Wi-Fi settings.
 */
package com.lanmero.yhzx;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmero.yhzx.widget.CustomDialog;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.XListView;

public abstract class BaseListFragment extends Fragment implements XListView.IXListViewListener {

	protected XListView mListView;
	protected TextView mEmptyView;
	protected ViewGroup mLoadFailLayout;
	private LinearLayout mLayoutLoading;
	protected LoadingView mLoadingView;

	/**
	 * Request codes 1 and 2 are separate bits, so they differ from the activity's 16 and 32.
	 */
	protected static final int REQUEST_CODE_1 = 1;
	protected static final int REQUEST_CODE_2 = 1 << 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		mListView = (XListView) view.findViewById(R.id.listView);
		mEmptyView = (TextView) view.findViewById(R.id.tv_empty);
		mLoadFailLayout = (ViewGroup) view.findViewById(R.id.layout_load_fail);
		// layout_reload is looked up inside the failure panel, so the layout must nest it there or
		// the next call fails on null.
		LinearLayout mReloadLayout = (LinearLayout) mLoadFailLayout.findViewById(R.id.layout_reload);
		mReloadLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retrying reuses the same onRefresh that the list listener interface defines.
				onRefresh();
			}
		});
		// These views are assigned only here, so the show methods must not run before
		// onCreateView.
		mLayoutLoading = (LinearLayout) view.findViewById(R.id.layout_loading);
		mLoadingView = (LoadingView) view.findViewById(R.id.img_loading);
		return view;
	}

	protected void showLoading() {
		mListView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.VISIBLE);
		// In every state method the indicator's own visibility is set together with its
		// container's.
		mLoadingView.setVisibility(View.VISIBLE);
		mEmptyView.setVisibility(View.GONE);
	}

	/**
	 * mEmptyView is left unchanged here, so the subclass decides whether the empty text shows
	 * alongside the list.
	 */
	protected void showListView() {
		mLoadFailLayout.setVisibility(View.GONE);
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}

	protected void showLoadFailLayout() {
		mLayoutLoading.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mEmptyView.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
	}

	protected void showNetworkErrorDialog() {
		// Uses getActivity(), so this must be called while the fragment is attached.
		CustomDialog dlg = new CustomDialog.Builder(getActivity()).setTitle(R.string.network_error_title)
				.setMessage(R.string.network_error_msg).setPositiveButton(R.string.setting_network, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dlg.show();
	}

}
