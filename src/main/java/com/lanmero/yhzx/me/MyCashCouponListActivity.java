/*
 * Hosts two MyCashCouponFragment pages in a ViewPager with an underline indicator and a row of tab
 * views: one page for COMMON coupons and one for SHOP coupons. The tab row and the pager are kept
 * in step both ways. Clicking a tab marks it and moves the pager, and selecting a page through the
 * indicator's listener marks the tab at the same index.
 */
package com.lanmero.yhzx.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmero.api.ViewUtils;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.yhzx.BaseFragmentActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.me.adapter.FragmentAdapter;
import com.lanmero.yhzx.me.e.CashCouponStatus;
import com.lanmero.yhzx.widget.UnderlinePageIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * (我的代金券列表) <br/>
 */
@ContentView(R.layout.activity_my_cash_coupon_list)
public class MyCashCouponListActivity extends BaseFragmentActivity {
    
    @ViewInject(R.id.pager)
    private ViewPager mPager;
    @ViewInject(R.id.indicator)
    private UnderlinePageIndicator mIndicator;
    @ViewInject(R.id.layout_tabs)
    private LinearLayout mTabGroupLayout;

    private List<Fragment> mFragments;
    private FragmentAdapter mAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields; this must come before initTabs, which reads
        // mTabGroupLayout.
        ViewUtils.inject(this);
        showBackButton();
        setTitleText(R.string.my_cash_coupon);
        
        initTabs();
        
        mFragments = new ArrayList<Fragment>();
        // The order added here sets the mapping from tab index to status: index 0 is COMMON and
        // index 1 is SHOP.
        mFragments.add(new MyCashCouponFragment(CashCouponStatus.COMMON));
        mFragments.add(new MyCashCouponFragment(CashCouponStatus.SHOP));
        mAdapter = new FragmentAdapter(getSupportFragmentManager(), mFragments);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setSelectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Marks tab 0 so the tab row matches the pager's first page when the screen opens.
        setSelectTab(0);
    }
    
    private void initTabs() {
        int count = mTabGroupLayout.getChildCount();
        for (int i=0; i<count; i++) {
            mTabGroupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tab's position among the row's children is used as the page index.
                    int index = mTabGroupLayout.indexOfChild(v);
                    setSelectTab(index);
                    mPager.setCurrentItem(index, true);
                }
            });
        }
    }
    
    /**
     * Selects only the child at index and clears every other child; an index past the last child
     * clears them all.
     */
    private void setSelectTab(int index) {
        int count = mTabGroupLayout.getChildCount();
        for (int i=0; i<count; i++) {
            if (i == index) {
                mTabGroupLayout.getChildAt(i).setSelected(true);
            } else {
                mTabGroupLayout.getChildAt(i).setSelected(false);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reports the resume and the pause to the Umeng analytics agent, so each onResume here is
        // paired with an onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
