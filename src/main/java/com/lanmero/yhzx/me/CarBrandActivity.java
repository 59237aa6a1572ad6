/*
 * Lets the user pick a car brand from a list loaded from the server, grouped under letter headers,
 * with a letter side bar for jumping and a pinned header that the next group pushes up. The
 * catalog list, the letter list and the section indexer are rebuilt together on a successful load,
 * and the indexer reaches the adapter before the list gets that adapter. A picked brand is either
 * returned at once or passed to a series screen whose close result is relayed back. When the
 * caller asks for a car, the user's saved car is shown along with an entry to the garage screen,
 * whose close is relayed back as a car result.
 */
package com.lanmero.yhzx.me;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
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
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.BaseActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.common.IntentResult;
import com.lanmero.yhzx.db.model.Brand;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.ParamUtils;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.http.resp.CarCatalog;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.log.Logger;
import com.lanmero.yhzx.utils.Parser;
import com.lanmero.yhzx.utils.ToastUtils;
import com.lanmero.yhzx.widget.AlphabeticSideBar;
import com.lanmero.yhzx.widget.LoadingView;
import com.lanmero.yhzx.widget.StringIndexer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@ContentView(R.layout.activity_brand)
public class CarBrandActivity extends BaseActivity {
    
    @ViewInject(R.id.listView_brand)
    private ListView mBrandListView;
    
    @ViewInject(R.id.sideBar_alphabet)
    private AlphabeticSideBar mSideBar;
    
    /**
     * Large letter shown while the side bar is touched and hidden 200 ms after release.
     */
    @ViewInject(R.id.tv_toastDialog)
    private TextView mToastDialogView;
    
    /**
     * Pinned letter header over the list; onScroll changes its text and its top margin.
     */
    @ViewInject(R.id.layout_letterTitle)
    private LinearLayout mLetterTitleLayout;
    
    @ViewInject(R.id.tv_letterTitle)
    private TextView mLetterTitleView;
    @ViewInject(R.id.layout_loading)
    private LinearLayout mLayoutLoading;
    @ViewInject(R.id.img_loading)
    protected LoadingView mLoadingView;
    @ViewInject(R.id.layout_load_fail)
    private ViewGroup mLoadFailLayout;
    
    /**
     * Entry to the garage screen, made visible only when a car is asked for and the user's car
     * list exists.
     */
    @ViewInject(R.id.choosebrand)
    private TextView mChooseBrand;
    
    @ViewInject(R.id.car_title)
    private TextView mCarTitle;
    
    @ViewInject(R.id.car_layout)
    private LinearLayout mCarLayout;
    
    @ViewInject(R.id.car_icon)
    private ImageView mCarIcon;
    
    @ViewInject(R.id.car_info)
    private TextView mCarInfo;
    
    /**
     * Holds the list and the side bar; the show methods swap it with the loading and failure
     * layouts.
     */
    @ViewInject(R.id.cars_layout)
    private RelativeLayout mCarsLayout;
    
    /**
     * These extra views are shown only together with the saved car row.
     */
    @ViewInject(R.id.view1)
    private View mView1;
    @ViewInject(R.id.view2)
    private View mView2;
    @ViewInject(R.id.view3)
    private View mView3;
    
    /**
     * Backing list of the adapter; loadBrands refills it in place, so the adapter sees the new
     * items.
     */
    private List<CarCatalog> mCatalogs = new ArrayList<CarCatalog>();
    /**
     * One letter per catalog entry, in list order, passed with alphabet into StringIndexer.
     */
    private List<String> mLetters = new LinkedList<String>();
    private BrandAdapter mAdapter;
    /**
     * Section k is shown as alphabet.charAt(k), and side bar letters become sections through
     * indexOf; for example, "C" is section 2.
     */
    private String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private StringIndexer mIndexer;
    /**
     * First visible position from the last onScroll; -1 makes the first call set the header text.
     */
    private int currentPosition = -1;
    private HttpUtils mHttp;
    /**
     * When true, a picked brand opens the series screen instead of being returned.
     */
    private boolean mIsNeedSeries = false;
    /**
     * When true, the user's saved car and the garage entry are shown.
     */
    private boolean mIsNeedCar = false;
    private BitmapUtils mBitmapUtils;
    private Car mCar;
    
    private final String mPageName = "CarBrandActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        
        setTitleText(R.string.brand_choose);
        showBackButton();
        
        // Thumbnails for the rows and the saved car icon share one cache path and disk caching,
        // use one default image for loading and for failure, and are capped at 100 by 100.
        mBitmapUtils = new BitmapUtils(this, Constants.IMG_CACHE_PATH);
        mBitmapUtils.configDefaultLoadingImage(R.drawable.default_pic_03);          // 设置默认加载显示图片
        mBitmapUtils.configDefaultLoadFailedImage(R.drawable.default_pic_03);       // 设置默认加载失败图片
        mBitmapUtils.configDefaultBitmapMaxSize(100, 100);    // 设置缩略图大小
        mBitmapUtils.configDiskCacheEnabled(true);                                  // 设置是否使用磁盘缓存
        
        Intent intent = getIntent();
        this.mIsNeedSeries = intent.getBooleanExtra("key_is_need_series", false);
        this.mIsNeedCar = intent.getBooleanExtra("key_is_need_car", false);
        mCar = (Car) intent.getSerializableExtra("key_car");
        // The car row needs a logged-in user and a non-empty car list; a car list that is present
        // but empty still shows the garage entry.
        if (mIsNeedCar) {
            AppLoader instance = AppLoader.getInstance();
            User user = instance.getUser_2();
            if (user != null) {
                List<Car> cars = instance.getCars();
                if (cars != null) {
                    if (cars.size() > 0) {
                        mCarTitle.setVisibility(View.VISIBLE);
                        mCarLayout.setVisibility(View.VISIBLE);
                        mCarInfo.setVisibility(View.VISIBLE);
                        mCarIcon.setVisibility(View.VISIBLE);
                        mView1.setVisibility(View.VISIBLE);
                        mView2.setVisibility(View.VISIBLE);
                        mView3.setVisibility(View.VISIBLE);
                        Car car = new Car();
                        // The passed mCar is shown when one of the cars has its series, otherwise
                        // the first car.
                        for (int i = 0; i < cars.size(); i++) {
                            car = cars.get(i);
                            if (mCar != null) {
                                if (car.getSeriesId().equals(this.mCar.getSeriesId())) {
                                    car = this.mCar;
                                    break;
                                } else {
                                    car = cars.get(0);
                                }
                            } else {
                                car = cars.get(0);
                            }
                        }
                        // Without a model name the text is brand and series only; for example,
                        // brand A and series B give "A B".
                        if (TextUtils.isEmpty(car.getModelName())) {
                            mCarInfo.setText(car.getBrandName() + " " + car.getSeriesName());
                        } else {
                            mCarInfo.setText(car.getBrandName() + " " + car.getSeriesName() + " " + car.getModelName());
                        }
                        mBitmapUtils.display(mCarIcon, car.getIcon());
                        // The bounds must be set before setCompoundDrawables, which draws with the
                        // drawable's own bounds; here they are its minimum size.
                        Drawable rightDrawable= this.getResources().getDrawable(R.drawable.icon_right);
                        rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
                        mCarInfo.setCompoundDrawables(null, null,rightDrawable, null);
                    }
                    mChooseBrand.setVisibility(View.VISIBLE);
                } 
            }
        }
        // The adapter is made before loading starts, but it is attached to the list only after a
        // successful load that is not empty.
        mAdapter = new BrandAdapter(this, R.layout.item_brand, mCatalogs);
        loadBrands();
        setupSideBar();
    }

    /**
     * Opens the garage with request code 48, whose close result onActivityResult relays.
     */
    @OnClick(R.id.choosebrand)
    public void selectCar(View v){
        Intent intent = new Intent(this, MyGarageActivity.class);
        startActivityForResult(intent, 48);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 32 comes from the series screen; its close result is passed up as OK with the same
        // data, and this screen ends too.
        if (requestCode == 32 && resultCode == IntentResult.CLOSE) {
            setResult(IntentResult.OK, data);
            finish();
        }
        // Code 48 comes from the garage screen, and its close is passed up as CAR_OK.
        if (requestCode == 48 && resultCode == IntentResult.CLOSE) {
            setResult(IntentResult.CAR_OK, data);
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * 加载品牌数据
     */
    private void loadBrands(){
        // Requests the whole brand catalog with a GET; onStart shows the loading view.
        mHttp = new HttpUtils();
        mHttp.send(HttpRequest.HttpMethod.GET,
                UrlUtils.getUrl("getCarList", "0"),
                ParamUtils.getBaseRequestParams(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        Logger.getLogger().d(responseInfo.result);
                        // The list view comes back on any reply, even one reporting failure; in
                        // that case the server message is toasted.
                        showCarsView();
                        if(Parser.isSuccess(responseInfo)){
                            List<CarCatalog> cataList = 
                                    Parser.toListEntity(responseInfo, CarCatalog.class);
                            // Both lists are cleared and refilled from the same response, so index
                            // i of mLetters always belongs to element i of mCatalogs.
                            mCatalogs.clear();
                            mLetters.clear();
                            mCatalogs.addAll(cataList);
                            for(CarCatalog cata : cataList){
                                mLetters.add(cata.getLetter());
                            }
                            // The indexer is set on the adapter before setupListView attaches the
                            // adapter, since getView reads the indexer for every row.
                            mIndexer = new StringIndexer(mLetters, alphabet);
                            mAdapter.setIndexer(mIndexer);
                            // An empty catalog leaves the list without an adapter.
                            if(mCatalogs.size() > 0){
                                setupListView();
                            }
                        } else {
                            RespEntity<String> resp = 
                                    Parser.toRespEntity(responseInfo, String.class);
                            ToastUtils.show(CarBrandActivity.this, resp.getMsg());
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A transport failure shows the fail layout and a network error dialog;
                        // the cars container stays hidden because showLoading hid it.
                        showLoadFailLayout();
                        Log.e("getCarList", msg, error);
                        showNetworkErrorDialog();
                    }
            });
    }
    /**
     * The show methods switch between loading, list and failure; only showLoading and showCarsView
     * change the cars container.
     */
    protected void showLoading() {
        mLayoutLoading.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadFailLayout.setVisibility(View.GONE);
        mCarsLayout.setVisibility(View.GONE);
    }
    private void showCarsView(){
        mLayoutLoading.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mCarsLayout.setVisibility(View.VISIBLE);
    }
    
    private void showLoadFailLayout(){
        mLayoutLoading.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mLoadFailLayout.setVisibility(View.VISIBLE);
    }
    /**
     * 设置列表
     */
    private void setupListView(){
        mBrandListView.setAdapter(mAdapter);
        mBrandListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            
            @Override
            public void onScroll(AbsListView listView, int visibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The section of the first visible row and the first position of the next section
                // decide the header's text and offset.
                int section = mIndexer.getSectionForPosition(visibleItem);
                int nextSecPosition = mIndexer.getPositionForSection(section+1);
                // When the first visible row changes, the header resets to margin 0 and shows the
                // letter of that row's section.
                if(visibleItem != currentPosition){
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLetterTitleLayout.getLayoutParams();
                    params.topMargin = 0;
                    mLetterTitleLayout.setLayoutParams(params);
                    mLetterTitleView.setText(String.valueOf(alphabet.charAt(section)));
                }
                // When the next section starts right below the first visible row, the header moves
                // up by as much as that row's bottom falls short of the header height. For
                // example, a 40 px header and a 25 px bottom give topMargin -15.
                if(nextSecPosition == visibleItem+1){
                    View childView = listView.getChildAt(0);
                    if(childView != null){
                        int titleHeight = mLetterTitleLayout.getMeasuredHeight();
                        int bottom = childView.getBottom();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLetterTitleLayout.getLayoutParams();
                        if(bottom < titleHeight){
                            int pushedDistance = bottom - titleHeight;
                            params.topMargin = pushedDistance;
                            mLetterTitleLayout.setLayoutParams(params);
                        }else{
                            // Once the row is tall enough again the margin returns to 0; it is set
                            // only when it is not already 0.
                            if(params.topMargin != 0){
                                params.topMargin = 0;
                                mLetterTitleLayout.setLayoutParams(params);
                            }
                        }
                    }
                }
                currentPosition = visibleItem;
            }
        });
    }
    
    /**
     * 设置侧边栏
     */
    private void setupSideBar(){
        mSideBar.setOnTouchLetterListener(new AlphabeticSideBar.OnTouchLetterChangedListener() {
            
            @Override
            public void onTouchLetterChanged(boolean isTouch, String letter) {
                // While the side bar is touched the letter is shown; on release it disappears
                // after 200 ms.
                if(isTouch){
                    mToastDialogView.setText(letter);
                    mToastDialogView.setVisibility(View.VISIBLE);
                }else{
                    mToastDialogView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mToastDialogView.setVisibility(View.GONE);
                        }
                    }, 200);
                }
                // 品牌数据尚未加载成功时不跳转
                if(mIndexer == null){
                    return;
                }
                // The letter's index in alphabet is the section, and the list jumps to the first
                // row of that section.
                int section = alphabet.indexOf(letter);
                int position = mIndexer.getPositionForSection(section);
                if(mBrandListView != null){
                    mBrandListView.setSelection(position);
                }
            }
        });
    }
    
    /**
     * 品牌列表Item点击监听
     */
    public void onBrandItemClick(View view, int position, long id){
        // Any exception while building the brand, such as a non-numeric id in Integer.parseInt, is
        // logged, and the screen stays open with no result.
        try {
            CarCatalog catalog = mCatalogs.get(position);
            Brand brand = new Brand();
            brand.setId(Integer.parseInt(catalog.getId()));
            brand.setLetter(catalog.getLetter());
            brand.setName(catalog.getName());
            brand.setIcon(catalog.getIcon());
            // Without series the brand goes back to the caller as OK; with series the series
            // screen opens with code 32.
            if (!mIsNeedSeries) {
                Intent intent = new Intent();
                intent.putExtra("key_brand", brand);
                setResult(IntentResult.OK, intent);
                finish();
            } else {
                Intent intent = new Intent(this, CarSeriesActivity.class);
                intent.putExtra("key_brand", brand);
                startActivityForResult(intent, 32);
            }
            
        } catch (Exception e) {
            Log.e("parser error", e.getMessage(), e);
        }
    }
    
    /**
     * 车品牌适配器
     */
    class BrandAdapter extends ArrayAdapter<CarCatalog>{

        /**
         * Layout id inflated for rows that have no recycled view.
         */
        private int resource;
        /**
         * Must be set through setIndexer before the first getView.
         */
        private SectionIndexer indexer;
        
        public BrandAdapter(Context context, int resource, List<CarCatalog> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CarCatalog brand = getItem(position);
            // Recycled rows keep their old views, so every field below, header visibility
            // included, is set again for each position.
            if(convertView == null){
                convertView = (LinearLayout)LayoutInflater.from(getContext())
                        .inflate(resource, null);
            }
            LinearLayout sortKeyLayout = (LinearLayout) convertView.findViewById(R.id.layout_sortKeyLayout);
            TextView sortKeyView = (TextView) convertView.findViewById(R.id.tv_sortKey);
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_brandName);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.img_carIcon);
            LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.layout_content);
            
            nameView.setText(brand.getName());
            mBitmapUtils.display(iconView, brand.getIcon());
            final int p = position;
            // A new listener on each bind captures the row's position, so a recycled row reports
            // its current position.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBrandItemClick(view, p, getItemId(p));
                }
            });
            
            // The letter header shows only on the first row of its section. For example, if
            // section B starts at 4, row 4 shows the header and row 5 does not.
            int section = indexer.getSectionForPosition(position);
            if(position == indexer.getPositionForSection(section)) {
                sortKeyLayout.setVisibility(View.VISIBLE);
                sortKeyView.setText(brand.getLetter());
            } else {
                sortKeyLayout.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
        public void setIndexer(SectionIndexer indexer){
            this.indexer = indexer;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause under the same mPageName.
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
    }
    
}
