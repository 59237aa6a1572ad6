/*
 * Hosts either the store list or the store web page as the child fragment in frame_main_panel. It
 * forwards activity results, visibility changes and back presses to whichever child is shown. On
 * first creation the choice comes from preferences: a positive seller id together with the
 * store-site flag picks the web page, and every other case picks the list and stores the flag as
 * false. After recreation the child manager restores the child, and onViewCreated rebinds the
 * matching field to the restored instance.
 */
package com.lanmero.yhzx.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.location.SelectCityActivity;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.umeng.analytics.MobclickAgent;

public class StoreFragment extends Fragment {
	private StoreListFragment mMainFragment;
    private StoreWebFragment mWebFragment;
    private FragmentManager cfm;
    
    /**
     * True only when preferences hold a positive seller id.
     */
    private boolean isStoreWiFi = false;
	private String mPageName = "StoreFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cfm = getChildFragmentManager();
		mMainFragment = new StoreListFragment();
		mWebFragment = new StoreWebFragment();
		
		int sellerId = PreferenceUtils.getInt("key_seller_id", 0);
		if(sellerId>0){
			isStoreWiFi = true;
		}
		Logger.getLogger().d("sellerId: "+sellerId);
		
		if(savedInstanceState!=null){
			// The child manager restores the shown child after onCreate; onViewCreated picks it up.
		}else if(isStoreWiFi){// 门店web版
			boolean isStoreSiteOpen = PreferenceUtils.getBoolean("key_is_store_site_open", false);
			if(isStoreSiteOpen){
				// The flag is written back with the value that chose the child, so it reads false
				// whenever the list was added.
				cfm.beginTransaction().add(R.id.frame_main_panel, mWebFragment).commit();
				PreferenceUtils.put("key_is_store_site_open", true);
			}else{
				cfm.beginTransaction().add(R.id.frame_main_panel, mMainFragment).commit();
				PreferenceUtils.put("key_is_store_site_open", false);
			}	
		}else{// 首页
			cfm.beginTransaction().add(R.id.frame_main_panel, mMainFragment).commit();
			PreferenceUtils.put("key_is_store_site_open", false);
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store, container, false);
        ViewUtils.inject(this, view);
        Logger.getLogger().d("onCreateView");
        return view;
	}

	@OnClick(R.id.btn_select_city)
	public void selectProvince(View v) {
		Intent intent = new Intent(getActivity(),SelectCityActivity.class);
		// The result returns to this fragment, which passes it to the visible child in
		// onActivityResult.
		startActivityForResult(intent,261);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each visible child gets the call; a hidden or unattached child is skipped.
		if(mMainFragment!=null&&mMainFragment.isVisible()){
			mMainFragment.onActivityResult(requestCode, resultCode, data);
		}
		if(mWebFragment!=null&&mWebFragment.isVisible()){
			mWebFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		  super.onViewCreated(view, savedInstanceState);
	        Logger.getLogger().d("onViewCreated");
	        // Without this, after recreation the fields would point at new instances that were
	        // never added, isVisible would be false, and forwarding would stop.
	        Fragment restored = cfm.findFragmentById(R.id.frame_main_panel);
	        if(restored instanceof StoreListFragment){
	        	mMainFragment = (StoreListFragment) restored;
	        }else if(restored instanceof StoreWebFragment){
	        	mWebFragment = (StoreWebFragment) restored;
	        }
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only when becoming visible, and only the list child is told; the web child gets no
		// notice.
		if(!hidden){
			if(mMainFragment!=null&&mMainFragment.isVisible()){
				mMainFragment.onHiddenChanged(hidden);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}
	

	/**
	 * Returns the list child's answer when it is visible; otherwise false, including when the web
	 * child is shown.
	 */
	public boolean onPressback() {
	    if(mMainFragment!=null&&mMainFragment.isVisible()){
	            return mMainFragment.onPressback();
	    }else{
		return false;
	    }
	}
}
