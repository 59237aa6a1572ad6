/*
 * Shows the stores the current user follows, loaded from the getMyFollows endpoint into a list.
 * Each row shows the store's image, name, address, distance and star rating. loadStoreList runs in
 * onCreate, in every onResume and from the reload button, and each call moves the screen between
 * three states: loading, list and load failure. A successful response refills mStoreList, which
 * the inner adapter reads directly, and then notifies the adapter. When the activity is opened
 * with key_notifier_read set, it also reports the given message id as read, and tapping a row
 * opens that store's detail screen.
 */
package com.lanmero.yhzx.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanmero.api.BitmapUtils;
import com.lanmero.api.HttpUtils;
import com.lanmero.api.ViewUtils;
import com.lanmero.api.exception.HttpException;
import com.lanmero.api.http.ResponseInfo;
import com.lanmero.api.http.callback.RequestCallBack;
import com.lanmero.api.http.client.HttpRequest;
import com.lanmero.api.view.annotation.ContentView;
import com.lanmero.api.view.annotation.ViewInject;
import com.lanmero.api.view.annotation.event.OnClick;
import com.lanmero.api.view.annotation.event.OnItemClick;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * (我的关注店铺列表页) <br/>
 */
@ContentView(R.layout.activity_my_follow_store)
public class MyFollowStoreListActivity extends BaseActivity {
    
    /**
     * Read in onCreate; its uid goes into the getMyFollows URL.
     */
    private User mUser;
    /**
     * Created with the activity and never replaced, because StoreListAdapter holds this same list;
     * each load clears and refills it instead.
     */
    private List<Stores> mStoreList = new ArrayList<Stores>();
    private StoreListAdapter mAdapter;
    /**
     * Loads each row's store image, showing default_pic_03 while loading and on failure, with the
     * disk cache enabled.
     */
    private BitmapUtils mBitmapUtils;
    private final String mPageName;
    
    @ViewInject(R.id.listView_store)
    private ListView mStoreListView;
    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;
    @ViewInject(R.id.img_loading)
    private LoadingView mLoadingView;
    @ViewInject(R.id.tv_empty)
    private TextView mEmptyView;
    
    /** 加载失败的View */
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    
    public MyFollowStoreListActivity() {
        mPageName = "MyFollowStoreListActivity";
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        setTitleText(R.string.my_focus);
        showBackButton();
        
        mUser = AppLoader.getInstance().getUser_2();

        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);
        mBitmapUtils.configDiskCacheEnabled(true);
        
        // The adapter is attached before the first load, so the success callback only needs to
        // notify it.
        mAdapter = new StoreListAdapter(this, R.layout.store_list_item, mStoreList);
        mStoreListView.setAdapter(mAdapter);
        // 加载店铺列表
        loadStoreList();
        
        /** 已读消息(后台收到的上报) */
        boolean isNotifierRead = getIntent().getBooleanExtra("key_notifier_read", false);
        // Only a launch that carries key_notifier_read reports a read; a missing key_message_id is
        // sent as 0.
        if (isNotifierRead) {
            int messageId = getIntent().getIntExtra("key_message_id", 0);
            readMyMessage(messageId);
        }
    }
    
    
    /** 已读消息(后台收到的上报) */
    private void readMyMessage(int messageId) {
        // The uid for this report comes from preferences, not from mUser.
        int uid = PreferenceUtils.getInt("key_user_id");
        ParamUtils params = new ParamUtils();
        params.addBizParam("uid", uid);
        params.addBizParam("mid", messageId);
        
        HttpUtils http = new HttpUtils();
        // The outcome is only logged and changes nothing on screen.
        http.send(HttpRequest.HttpMethod.POST, UrlUtils.getUrl("readMyMessage"),
                  params.getRequestParams(), new RequestCallBack<String>(){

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
    
    @OnItemClick(R.id.listView_store)
    public void onStoreItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as the index into mStoreList.
        Stores storeInfo = mStoreList.get(position);
         
         Intent intent = new Intent(this, StoreDetailActivity.class);
         intent.putExtra("key_store_id", storeInfo.getId());
         startActivity(intent);
     }
    
    private void loadStoreList() {
        HttpUtils http = new HttpUtils();
        // The URL takes the user's uid followed by fixed extra arguments. Every store the server
        // returns is shown, with no paging.
        http.send(HttpRequest.HttpMethod.GET, UrlUtils.getUrl("getMyFollows",
                mUser.getUid(), "", 0, 0f, 0f, 0),
                ParamUtils.getBaseRequestParams(), 
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onCancelled() {
                        // A cancelled request is shown the same way as a failed one.
                        showLoadFailLayout();
                    }
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Logger.getLogger().d("getMyFollows really data:" + responseInfo.result);
                        if (Parser.isSuccess(responseInfo)) {
                            showListView();
                            List<Stores> stores = Parser.toListEntity(responseInfo, Stores.class);
                            // The old list is cleared even when the new result is null or empty,
                            // so an empty result ends with no rows and the empty view showing.
                            mStoreList.clear();
                            if (stores != null && stores.size() > 0) {
                                mStoreList.addAll(stores);
                            }
                            setupListView();
                        }else {
                            // On an error response, the failure layout replaces the list and the
                            // server's message is shown as a toast.
                            showLoadFailLayout();
                            RespEntity<String> resp = Parser.toRespEntity(responseInfo, String.class);
                            ToastUtils.show(MyFollowStoreListActivity.this, resp.getMsg());
                        }
                        
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        showLoadFailLayout();
                        Log.e("getMyFollows", msg, error);
                    }
                });
    }
    
    private void setupListView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each of the three show methods makes one of loading, list or failure visible and hides the
     * other two, as well as the empty text where needed.
     */
    private void showLoading() {
        mStoreListView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }
    
    private void showListView() {
        mLoadFailLayout.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mStoreListView.setVisibility(View.VISIBLE);
        // Registering the empty view lets the ListView show mEmptyView on its own whenever the
        // adapter has no rows.
        mStoreListView.setEmptyView(mEmptyView);
    }
    
    private void showLoadFailLayout() {
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mStoreListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }
    
    @OnClick(R.id.layout_reload)
    public void reloadClick(View v) {
        loadStoreList();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page start and end events go to analytics under the same name, paired between onResume
        // and onPause.
        MobclickAgent.onPageStart("MyFollowStoreListActivity");
        MobclickAgent.onResume(this);
        // Reloads each time the screen returns to the foreground, so follows changed on other
        // screens show up. On first start this is a second request after the one from onCreate.
        loadStoreList();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFollowStoreListActivity");
        MobclickAgent.onPause(this);
    }
    
    
    /**
     * Binds each Stores item to a row of the given layout and reuses row views through a
     * ViewHolder kept in each view's tag.
     */
    class StoreListAdapter extends BaseAdapter {
        private int resource;
        private List<Stores> stores;
        private LayoutInflater inflater;

        public StoreListAdapter(Context context, int resource, List<Stores> stores) {
            this.resource = resource;
            // Keeps the caller's list itself, so it sees every change the activity makes to
            // mStoreList.
            this.stores = stores;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return stores == null ? 0 : stores.size();
        }

        @Override
        public Object getItem(int position) {
            return stores.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position also serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row looks up its child views once and caches them in its tag; a recycled row
            // takes them back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(resource, null);
                holder = new ViewHolder();

                holder.store_image = (ImageView) convertView.findViewById(R.id.store_image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.address = (TextView) convertView.findViewById(R.id.address);
                holder.distance = (TextView) convertView.findViewById(R.id.distance);
                holder.star = (RatingBar) convertView.findViewById(R.id.star);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Stores store = (Stores) getItem(position);
            mBitmapUtils.display(holder.store_image, store.getIcon());
            holder.name.setText(store.getName());
            double distance = store.getDistance();
            // A distance of 0 or less shows empty text. Otherwise it is divided by 1000 and shown to
            // two decimals, so 1534 becomes "1.53km".
            if (distance > 0) {
                distance /= 1000;
                holder.distance.setText(String.format("%.2f", distance) + "km");
            } else {
                holder.distance.setText("");
            }
            holder.address.setText(store.getAddr());
            double grade = store.getGrade();
            // 评分除以2换算成星级
            DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
            String format = df.format(grade);
            holder.star.setRating((float) (Double.valueOf(format) / 2));

            return convertView;
        }

        class ViewHolder {
            ImageView store_image;
            TextView name;
            TextView address;
            TextView distance;
            RatingBar star;
        }

    }
    
}
