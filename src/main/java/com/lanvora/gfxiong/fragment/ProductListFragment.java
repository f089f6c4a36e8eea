/*
 * Shows the product list for the saved city, with an auto-scrolling banner of share items as a
 * list header and a retry panel when there is no network. On first display it asks for a
 * network-only location fix; the location callback saves the position and city into PSConfig and
 * then calls initData. initData attaches the banner once, then fetches products and, after they
 * arrive, engineers near mPoint; the list adapter is built only after the engineer call returns.
 * Taps on a list row or on a row's quick button open the product detail screen, and taps on a
 * banner image open the web page of the current banner page. The progress dialog in mProgress is
 * shown and dismissed across these async callbacks.
 */
package com.lanvora.gfxiong.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.ProductListAdapter;
import com.lanvora.gfxiong.adapter.ViewPagerAdapter;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.controller.ProductControl;
import com.lanvora.gfxiong.interfaces.ChangeCityListener;
import com.lanvora.gfxiong.model.ActivityShareItem;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.ui.base.BaseFragment;
import com.lanvora.gfxiong.ui.product.ProductDetailActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint({"HandlerLeak", "InflateParams"})
public class ProductListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AMapLocationListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    // Tag passed to ChangeCityListener.changedCity so the host activity knows which screen reports
    // the city.
    private final String TAG = "product";
    /*
     * 获取工程师列表，商品列表
     */
    private List<Product> mProductDatas = new ArrayList<Product>();
    // Filled only when the engineer request succeeds; the same list is also published to
    // KFXiongApplication.mEngineerList.
    private List<Engineer> mEngineerDatas = new ArrayList<Engineer>();
    /*
     * 当前城市
     */
    private String mCityName;
    // Stays null until a location fix with error code 0 arrives, so the engineer query may run
    // without a point.
    private AVGeoPoint mPoint;
    private ListView mProductList;
    private ProductListAdapter mProductListAdapter;
    private ProgressDialog mProgress;
    private Activity mContext;
    private LinearLayout mLayoutProductList;
    private View mView, mHeaderView;
    private TextView mAgain;
    private ChangeCityListener mChangeCityListener;

    /*
     * viewpager
     * @mShareList:分享列表
     */
    private List<ActivityShareItem> mShareList = new ArrayList<ActivityShareItem>();
    private List<ImageView> mImageViewList = new ArrayList<ImageView>();
    private List<ImageView> mIndicatorList = new ArrayList<ImageView>();

    // Index of the banner page last reported by onPageSelected; gotoWebActivity reads it to pick
    // the share item.
    private int mPosition;
    private AutoScrollViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private LinearLayout mNoNetworkLayout;
    // Product last opened; gotoProductDetailActivity reads its options, so it must be set before
    // that call.
    private Product mProduct;
    private LocationManagerProxy mLocationManagerProxy;
    private LayoutInflater mInflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ChangeCityListener, or this cast throws
        // ClassCastException when the fragment is attached.
        mChangeCityListener = (ChangeCityListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext = getActivity();
        mInflater = inflater;
        mView = inflater.inflate(R.layout.fragment_productlist, null);
        // The city comes from PSConfig and is announced to the host at once, before any location
        // fix can change it.
        mCityName = PSConfig.getInstance(mContext).getCity();
        mChangeCityListener.changedCity(TAG, mCityName);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The dialog stays up until a product or engineer callback, showNoNetworkLayout or the
        // retry path dismisses it.
        mProgress = ProgressUtil.showDialog(mContext, getString(R.string.loading));
        /**
         * 统计进入商品列表页面
         * */
        MobclickAgent.onEvent(mContext, "statistics_product_list");

        // The header is inflated here but added to the list only by initActivityImg, and only if
        // share info exists.
        mHeaderView = mInflater.inflate(R.layout.layout_viewpager, null);
        //ViewPager
        mViewPager = (AutoScrollViewPager) mHeaderView.findViewById(R.id.viewpager);
        mViewPager.startAutoScroll();
        mViewPager.setInterval(5000);
        mViewPager.setOnPageChangeListener(this);

        mLayoutProductList = (LinearLayout) mView.findViewById(R.id.layout_product_list);
        mNoNetworkLayout = (LinearLayout) mView.findViewById(R.id.no_network);
        mProductList = (ListView) mView.findViewById(R.id.product_lv);
        mProductList.setOnItemClickListener(this);
        mAgain = (TextView) mNoNetworkLayout.findViewById(R.id.btn_try_again);
        mAgain.setOnClickListener(this);
        if (Utils.isNetWorkAvailable(mContext)) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
            // 仅使用网络定位
            mLocationManagerProxy.setGpsEnable(false);
            // Location data arrives asynchronously in onLocationChanged(AMapLocation), which then
            // calls initData; the product fetch starts only after that callback.
            mLocationManagerProxy.requestLocationData(
                    "lbs", -1, 15, this);
        } else {
            // With no network, initData(false) falls through to showNoNetworkLayout, which also
            // dismisses the dialog opened above.
            initData(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolling is paused in onPause and resumed here so the banner only moves while the
        // fragment is in the foreground.
        mViewPager.startAutoScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewPager.stopAutoScroll();
    }

    // fromMainFlag true opens a new loading dialog, for calls that don't already have one showing;
    // this fragment itself passes false.
    public void initData(boolean fromMainFlag) {
        if (Utils.isNetWorkAvailable(mContext)) {
            if (fromMainFlag) {
                mProgress = ProgressUtil.showDialog(mContext, getString(R.string.loading));
            }
            // Old products are cleared before the request; the list keeps its old adapter until
            // initAdapter replaces it.
            mProductDatas.clear();
            mNoNetworkLayout.setVisibility(View.GONE);
            mLayoutProductList.setVisibility(View.VISIBLE);
            initActivityImg();
            findProductList();
        } else {
            showNoNetworkLayout();
        }
    }

    private void showNoNetworkLayout() {
        ProgressUtil.dismissDialog(mProgress);
        mLayoutProductList.setVisibility(View.GONE);
        mNoNetworkLayout.setVisibility(View.VISIBLE);
    }

    private void initActivityImg() {
        // The header-count check makes the banner set up only once; later reloads skip it even if
        // the share info changed.
        if (!Utils.isEmpty(MainActivity.mActivityShareInfo) && mProductList.getHeaderViewsCount() < 1) {
            mShareList = ParseUtil.parseShareList(MainActivity.mActivityShareInfo);
            initIndicator();
            for (int i = 0; i < mShareList.size(); i++) {
                ImageView view = new ImageView(mContext);
                // Each image opens the web page of the current page index mPosition, not of its
                // own position in the loop.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoWebActivity();
                    }
                });
                mImageViewList.add(view);
            }
            mViewPagerAdapter = new ViewPagerAdapter(mShareList, mImageViewList);
            mViewPager.setAdapter(mViewPagerAdapter);
            mProductList.addHeaderView(mHeaderView);
        }
    }

    private void findProductList() {
        mCityName = PSConfig.getInstance(mContext).getCity();
        ProductControl.getProductList(mCityName, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> map, AVException e) {
                LogUtil.d("zhe", "arg0:" + map);
                // A null map is treated as a network failure and shows the retry panel.
                if (map == null) {
                    ProgressUtil.dismissDialog(mProgress);
                    showNoNetworkLayout();
                    return;
                }
                // The product list is parsed, and engineers are requested, only when
                // Utils.noException(e) returns true. Otherwise only the dialog is dismissed
                // and the previous data is kept.
                if (Utils.noException(e)) {
                    LogUtil.d("zhe", "json:" + map.toString());
                    // The engineer request is chained here, so products and engineers always load
                    // in this order.
                    mProductDatas = ParseUtil.getProductList(map);
                    findEngineerList();
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    /**
     * 获取商品列表和工程师列表后才创建adapter
     */
    private void initAdapter() {
        // A new adapter is created on every load instead of updating the old one, so the list
        // always shows the latest mProductDatas.
        ProgressUtil.dismissDialog(mProgress);
        mProductListAdapter = new ProductListAdapter(mContext, mProductDatas);
        mProductListAdapter.setOnClickListener(this);
        mProductList.setAdapter(mProductListAdapter);
        mProductListAdapter.notifyDataSetChanged();
    }

    /**
     * 获得工程师列表
     */
    private void findEngineerList() {
        EngineerControl.getInstance().getEngineerList(mCityName, mPoint,
                new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> model, AVException e) {
                        // The dialog is dismissed and the adapter built whether or not the
                        // engineer request failed, so products still show without engineers.
                        ProgressUtil.dismissDialog(mProgress);
                        initAdapter();
                        if (Utils.noException(e)) {
                            mEngineerDatas = ParseUtil.getEngineerList(model);
                            // Other screens read the engineer list from the application object, so
                            // it is replaced only on success.
                            KFXiongApplication.mEngineerList = mEngineerDatas;
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        int pst = position;
        // With the banner header attached, list position 0 is the header; for example a tap at
        // position 3 maps to product index 2.
        if (mProductList.getHeaderViewsCount() != 0) {
            pst = position - 1; // 减去header
        }
        mProduct = mProductDatas.get(pst);
        Bundle bundle = mProductDatas.get(pst).toBundle();
        gotoProductDetailActivity(bundle);
    }

    // The four Location callbacks come from the listener interface and are left empty; only the
    // AMapLocation callback is used.
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // A fix is used only when its error code is 0; otherwise the saved point and settings are
        // left unchanged.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            Double geoLat = amapLocation.getLatitude();
            Double geoLon = amapLocation.getLongitude();
            mPoint = new AVGeoPoint(geoLat, geoLon);
            PSConfig.getInstance(mContext).setStreet(amapLocation.getStreet());
            // PSConfig stores the coordinates as floats, so the Double values are narrowed here.
            PSConfig.getInstance(mContext).setLatitude(geoLat.floatValue());
            PSConfig.getInstance(mContext).setLongitude(geoLon.floatValue());
            // The city is saved both as register city and, trimmed, as location city; an empty
            // city leaves both settings untouched.
            if (!Utils.isEmpty(amapLocation.getCity())) {
                PSConfig.getInstance(mContext).setRegisterCity(amapLocation.getCity().toString());
                PSConfig.getInstance(mContext).setLocationCity(amapLocation.getCity().toString().trim());
            }
        }
        // Data loads even when the fix failed, using the city already stored in PSConfig.
        initData(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.quick:
                // The quick button's tag holds the row index as text, which is parsed back into
                // the product index.
                int position = Integer.valueOf(v.getTag().toString());
                mProduct = mProductDatas.get(position);
                Bundle bundle = mProduct.toBundle();
                gotoProductDetailActivity(bundle);
                break;
            case R.id.btn_try_again:
                // With both network and GPS, retry asks for a fresh location (which reloads data
                // in its callback); with network only it reloads straight away; with neither it
                // only dismisses the dialog.
                if (Utils.isNetWorkAvailable(mContext) && Utils.isGpsEnable(mContext)) {
                    // The dialog is opened through mHandler, so it is shown on the main thread
                    // after this click returns.
                    mHandler.sendEmptyMessage(LOADING_START);
                    mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
                    mLocationManagerProxy.requestLocationData("lbs", -1, 15, this);
                    mLocationManagerProxy.setGpsEnable(true);
                } else {
                    if (Utils.isNetWorkAvailable(mContext)) {
                        mHandler.sendEmptyMessage(LOADING_START);
                        initData(false);
                    } else {
                        ProgressUtil.dismissDialog(mProgress);
                    }
                }
                break;
        }
    }

    // Message code used by mHandler to open the loading dialog.
    private final int LOADING_START = 1;

    // The dialog created here is stored in mProgress so later callbacks dismiss the same instance.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOADING_START:
                    mProgress = ProgressUtil.showDialog(mContext,
                            getString(R.string.loading));
                    break;
            }
        }
    };

    /**
     * 初始化图片指示器
     */
    private void initIndicator() {
        // Only the list of dots is cleared here; the dots already added to the layout stay in it.
        mIndicatorList.clear();
        View view = mHeaderView.findViewById(R.id.layout_indicator);
        for (int i = 0; i < mShareList.size(); i++) {
            ImageView imageView = new ImageView(mContext);
            // Each dot is 16 by 16 pixels with a 10-pixel right margin; the first starts as the
            // selected dot.
            LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(16, 16);
            params_linear.setMargins(0, 0, 10, 0);
            imageView.setLayoutParams(params_linear);
            mIndicatorList.add(imageView);
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.indicator_p);
            } else {
                imageView.setBackgroundResource(R.drawable.indicator_n);
            }
            ((ViewGroup) view).addView(imageView);
        }
        // With zero or one share item the dot row is hidden, since there is nothing to page
        // between.
        if (mShareList.size() <= 1) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Before onCreateView has returned a view there is nothing to show or hide, so the call
        // ends here.
        if (getView() == null) {
            return;
        }
        if (menuVisible) {
            // When this page becomes visible it announces its city to the host again.
            mChangeCityListener.changedCity(TAG, mCityName);
        }
        // The root view is hidden while the fragment's menu is hidden, so only the visible page is
        // drawn.
        getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The page index is saved for gotoWebActivity, then every dot is reset and only the dot at
        // this index is marked selected.
        mPosition = position;
        for (int i = 0; i < mIndicatorList.size(); i++) {
            mIndicatorList.get(i).setBackgroundResource(R.drawable.indicator_n);
        }
        mIndicatorList.get(position).setBackgroundResource(R.drawable.indicator_p);
    }

    /*
     * 跳转到产品详情页面
     */
    private void gotoProductDetailActivity(Bundle bundle) {
        Intent intent = new Intent(mContext, ProductDetailActivity.class);
        intent.putExtras(bundle);
        // The product's options and a true productFlag are added on top of the product bundle.
        intent.putExtra("options", mProduct.getOptions());
        intent.putExtra("productFlag", true);
        startActivity(intent);
    }

    /*
     * 跳转到分享页面
     */
    private void gotoWebActivity() {
        // The share item is picked by mPosition, the page last reported by onPageSelected.
        ActivityShareItem item = mShareList.get(mPosition);
        Intent intent = new Intent(mContext, WebActivity.class);
        intent.putExtra("url", item.getWebUrl());
        intent.putExtra("shareTitle", item.getTitle());
        intent.putExtra("shareIcon", item.getIcon());
        intent.putExtra("shareType", item.getType());
        intent.putExtra("shareUrl", item.getShareUrl());
        intent.putExtra("shareContent", item.getShareContent());
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed only if it is still showing, so a dialog left open by a pending
        // callback is closed when the fragment is destroyed.
        if (mProgress.isShowing()) {
            ProgressUtil.dismissDialog(mProgress);
        }
    }
}
