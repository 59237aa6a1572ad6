/*
 * Hosts the app's four bottom tabs as fragments in one container and switches between them by
 * hiding and showing, not by replacing, so each tab's fragment is made once and then reused.
 * Startup, tab clicks and a message-type extra in the launching intent all call showFragment and
 * then changeNaviButtonStatus with the tab's index from 0 to 3. On each resume it sets a red dot
 * from stored flags and handles a one-shot notification intent, which can post a read receipt.
 * Back presses go first to the visible store tab; otherwise a second press within two seconds
 * finishes the activity.
 */
package com.lanmero.yhzx.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.navisdk.BaiduNaviManager;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.yhzx.NoSwipeBaseFragmentActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.found.FoundFragment;
import com.lanmero.yhzx.home.HomeFragment;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.me.MeFragment;
import com.lanmero.yhzx.store.StoreFragment;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

@ContentView(R.layout.activity_main)
public class MainActivity extends NoSwipeBaseFragmentActivity{

    /**
     * Row of tab views whose child order matches the indexes given to changeNaviButtonStatus: 0
     * home, 1 found, 2 store, 3 me.
     */
    @ViewInject(R.id.layout_navigation_bar)
    private LinearLayout navigationBarLayout;
    
    /**
     * Red dot whose visibility onResume sets from stored flags.
     */
    @ViewInject(R.id.img_redDot)
    private ImageView mRedDot;

    private FragmentManager fm;

    /**
     * Tab fragments are created on first use and kept for the activity's life, so switching back
     * returns the same instance with its state.
     */
    private Fragment foundFragment;

    private Fragment homeFragment;
    
    private Fragment storeFragment;
    
    private Fragment meFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Injection must come before anything reads navigationBarLayout or mRedDot;
        // changeNaviButtonStatus below needs the injected bar.
        ViewUtils.inject(this);
        // Cancels every notification this app still shows, each time the activity is created.
        clearNotification();
        
        fm = getSupportFragmentManager();
        // A recreated activity gets its tabs back from the fragment manager, so none is added twice.
        if(savedInstanceState != null && fm.getFragments() != null) {
            for (Fragment f : fm.getFragments()) {
                if(f instanceof HomeFragment) homeFragment = f;
                else if(f instanceof FoundFragment) foundFragment = f;
                else if(f instanceof StoreFragment) storeFragment = f;
                else if(f instanceof MeFragment) meFragment = f;
            }
        }

        // A new home fragment is made on a fresh start or when none was restored; otherwise the
        // restored one is reused.
        if(homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        showFragment(homeFragment);
        // Index 0 marks the home tab as selected.
        changeNaviButtonStatus(0);

        // Starts the navigation engine on each creation, using the storage path from Constants.
        BaiduNaviManager.getInstance().initEngine(this, Constants.SD_CARD, null, null);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The red dot shows when the reserve, focus or coupon flag is set, or when the message
        // flag is set and a nonzero user id is stored. For example, the message flag with user id
        // 0 leaves the dot hidden.
        boolean isReserve = PreferenceUtils.getBoolean("key_is_reserve", false);
        boolean isFocus = PreferenceUtils.getBoolean("key_is_focus", false);
        boolean isCoupons = PreferenceUtils.getBoolean("key_is_coupons", false);
        boolean isMessage = PreferenceUtils.getBoolean("key_is_message", false);
        boolean isUserId = (PreferenceUtils.getInt("key_user_id") == 0) ? false: true;
        if(isReserve || isFocus || isCoupons || (isMessage && isUserId)){
            this.mRedDot.setVisibility(View.VISIBLE);
        }else{
            this.mRedDot.setVisibility(View.GONE);
        }
        
        // Runs on every resume with the intent that started the activity. Its extras are removed
        // once read, so the read request and the tab jump happen only once.
        Intent intent = getIntent();
        boolean isNotifierRead = intent.getBooleanExtra("key_notifier_read", false);
        int type = intent.getIntExtra("key_msg_type", 0);
        intent.removeExtra("key_notifier_read");
        intent.removeExtra("key_msg_type");
        if(isNotifierRead){
            // The message id extra is read from the intent as it is and is not removed along with
            // the other two.
            int messageId = getIntent().getIntExtra("key_message_id", 0);
            readMyMessage(messageId);
        }
        // Type 1 opens the found tab; 0, the default when the extra is missing, and any other
        // value leave the current tab.
        switch (type) {
        case 1:
            jump2Found();
            break;

        default:
            break;
        }
    }
    
    /**
     * Posts the user id and message id as a read receipt; the reply is only logged, so no screen
     * state changes whichever way the request ends.
     */
    private void readMyMessage(int messageId) {
        int uid = PreferenceUtils.getInt("key_user_id");
        ParamUtils params = new ParamUtils();
        params.addBizParam("uid", uid);
        params.addBizParam("mid", messageId);
        
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                UrlUtils.getUrl("readMyMessage"),
                params.getRequestParams(),
                new RequestCallBack<String>() {
                    
                    @Override
                    public void onStart() {
                        
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Log.e("readMyMessage", "success");
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Log.e("readMyMessage", msg, error);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @OnClick(R.id.layout_tab_home)
    public void homeTabClick(View v){
        // Same lazy creation as the other tabs; the instance kept here is the one showFragment
        // looks for in the fragment manager.
        if(homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        showFragment(homeFragment);
        changeNaviButtonStatus(0);
    }

    @OnClick(R.id.layout_tab_found)
    public void foundTabClick(View v){
        
        jump2Found() ;
        
    }

    /**
     * Shared by the found tab click and the type 1 intent handled in onResume.
     */
    private void jump2Found() {
        if(foundFragment == null) {
            foundFragment = new FoundFragment();
        }
        showFragment(foundFragment);
        changeNaviButtonStatus(1);
    }

    @OnClick(R.id.layout_tab_store)
    public void storeTabClick(View v){
        if(storeFragment == null){
            storeFragment = new StoreFragment();
        }
        showFragment(storeFragment);
        changeNaviButtonStatus(2);
    }
    
    @OnClick(R.id.layout_tab_me)
    public void meTabClick(View v){
        if(meFragment == null) {
            meFragment = new MeFragment();
        }
        showFragment(meFragment);
        changeNaviButtonStatus(3);
    }

    /**
     * 显示Fragment
     */
    private void showFragment(Fragment fragment) {
        // Does nothing when the fragment is already on screen, so clicking the current tab commits
        // no transaction.
        if(!fragment.isVisible()) {
            //判断是否已经被加载过
            List<Fragment> fragList = fm.getFragments();
            //开启Fragment事务
            FragmentTransaction transaction = fm.beginTransaction();
            // An already added fragment is toggled in place: every entry except a hidden target is
            // hidden, and that target is shown. Hidden tabs keep their views and state.
            if(fragList!=null && fragList.contains(fragment)) {
                //如果已经被加载，则显示
                for (Fragment frag : fragList) {
                    if(frag.equals(fragment) && frag.isHidden()) {
                        transaction.show(frag);
                    } else {
                        transaction.hide(frag);
                    }
                }
                transaction.commit();
            } else {
                //如果没有被加载，则将当前显示的隐藏，再加载新的
                if(fragList != null && fragList.size() >0) {
                    for (Fragment frag : fragList) {
                        transaction.hide(frag);
                    }
                }
                // A new fragment goes into frame_container after all earlier ones are hidden, so
                // only it is visible once the commit runs.
                transaction.add(R.id.frame_container, fragment);
                transaction.commit();
            }
        }
    }

    private void changeNaviButtonStatus(int index) {
        // Selects the first child of the tab at index and clears that state on all the other tabs.
        // For example, index 2 selects the third tab's icon and deselects tabs 0, 1 and 3. Each
        // child must be a RelativeLayout or the cast throws.
        int tabCount = navigationBarLayout.getChildCount();
        for(int i=0; i<tabCount; i++) {
            RelativeLayout v = (RelativeLayout) navigationBarLayout.getChildAt(i);
            if(i == index) {
                v.getChildAt(0).setSelected(true);
            } else {
                v.getChildAt(0).setSelected(false);
            }
        }
    }
    
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * is always more than 2000 ms after it.
     */
    private long mExitTime;  

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 商城页面可见
        if(keyCode == KeyEvent.KEYCODE_BACK && storeFragment != null && storeFragment.isVisible()) {
            // While the store tab is visible it gets the first chance at the back key.
            StoreFragment sf = (StoreFragment)storeFragment;
            // 如果处理了返回事件   
            if(sf.onPressback()) {
                return true;
            }  
        }  
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two presses within 2000 ms exit. A press at t shows the toast and stores t. A press
            // at t+1500 skips this block and finishes; one at t+2500 shows the toast again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                ToastUtils.show(getApplication(), "再按一次退出程序");
                mExitTime = System.currentTimeMillis();
                return true;
            }
            finish();
        }
        // After finish, and for every other key, the default handling still runs.
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 清除所有通知栏信息
     */
    private void clearNotification(){
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
