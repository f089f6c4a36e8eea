/*
 * Runs the main screen: a title bar with a city button sits above one content area, and four
 * bottom tab buttons choose which fragment fills it. Tabs change on taps, on the extras of the
 * launching or re-delivered intent, and on three broadcast actions. Most of these paths also set
 * mTag and call switchTagRefreshList, which casts the current fragment according to that tag and
 * reloads it. The server's list of cities decides whether the city button is shown, and picking a
 * different city reloads the current tab. At start the activity also copies remote config values
 * into PSConfig, checks for an update, and requests an AMap network location whose coordinates and
 * city are stored in PSConfig.
 */
package com.lanvora.gfxiong.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.CityControl;
import com.lanvora.gfxiong.fragment.EngineerListFragmentNew;
import com.lanvora.gfxiong.fragment.FragmentFactory;
import com.lanvora.gfxiong.fragment.HomeFragment;
import com.lanvora.gfxiong.fragment.OrderFragment;
import com.lanvora.gfxiong.model.SupportCity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.umeng.update.UmengUpdateAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;
import java.util.List;

/**
 * 首页
 */
@SuppressLint("InflateParams")
public class MainActivity extends FragmentActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, AMapLocationListener {

    /**
     * Time of the last Back press that showed the exit toast; a second press within 2000 ms of it
     * finishes the activity.
     */
    private long mExitTime;
    private TextView mTitle;
    private ImageButton mBack;
    private TextView mCityText;
    /**
     * City shown on the city button. It is loaded from PSConfig at start and replaced by the city
     * that CityActivity returns.
     */
    private String mCityNameStr;
    private LocationManagerProxy mLocationManagerProxy;
    private View mView;
    private ImageView mImageViewPoint;

    private TextView mBtnHome, mBtnEngineer, mBtnOrder, mBtnMe;

    private FrameLayout mContainer;
    private FragmentManager mFragmentManager;
    private FragmentFactory mFragmentFactory;
    /**
     * City for which the last reload was triggered. It starts as null, so the first city returned
     * by CityActivity always reloads, even if it matches the one already shown.
     */
    private String mCurrentCityNameStr;
    private AlertDialog mDialog;
    /**
     * True when the launching intent carried a non-empty data string. While true, Back opens the
     * dialog from initDialog instead of the double-press exit; that dialog's finish button sets it
     * back to false.
     */
    private boolean mFromBaiDu;
    /**
     * 是否是推送过来的
     */
    private boolean mFromPush;
    /**
     * Value of the launch extra "allEngineer". It opens the engineer tab first, but only when the
     * launch did not come from a push.
     */
    private boolean mAllEngineerFlag;
    /**
     * Fragment returned by the last switchContent call. switchTagRefreshList casts it to the class
     * matching mTag, so mTag must name the tab that was switched to most recently.
     */
    private Fragment mFragment;
    /**
     * One of "home", "engineer", "orderList", or null. It selects which reload
     * switchTagRefreshList performs, and null makes that method do nothing.
     */
    private String mTag;
    /**
     * Order filter passed to OrderFragment.initData. A tap on the order tab resets it to "-1", and
     * a toorderfragment broadcast sets it from the "state" extra.
     */
    private String STATE = "-1";
    /**
     * Raw share-activity config JSON read by ProductListFragment; nothing fills it yet.
     */
    public static String mActivityShareInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Keeps the analytics session alive for 60 000 ms (1000 * 60) between pauses.
        AVAnalytics.setSessionContinueMillis(1000 * 60);

        PSConfig.getInstance(MainActivity.this).setAppFirstStart(false);
        // initView runs before the receiver is registered, so the views that the receiver touches
        // are already bound when the first broadcast can arrive.
        initView();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tomainactivity");
        intentFilter.addAction("toenginnerfragment");
        intentFilter.addAction("toorderfragment");
        // These are the three actions handled by TOFragmentBroadCast; the receiver is unregistered
        // in onDestroy.
        registerReceiver(mToFragmentBroadCast, intentFilter);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Pairs with AVAnalytics.onPause in onPause to mark the session boundaries for analytics.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {

        super.onPause();
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, so only an explicit value of 1 leads to
            // the order tab.
            int from = bundle.getInt("from");
            // from == 1 时返回订单tab
            if (from == 1) {
                // The tab changes only when Utils.checkUserAndGoToRegisterActivity returns true;
                // otherwise the current tab stays as it is.
                if (Utils.checkUserAndGoToRegisterActivity(this)) {
                    mTag = "orderList";
                    mCityText.setVisibility(View.GONE);
                    mTitle.setText(getString(R.string.my_order));
                    resetButton();
                    mBtnOrder.setSelected(true);
                    // 切换fragment
                    switchContent(R.id.bottom_order_list);
                    switchTagRefreshList();
                }

            }
        }
        // 带 CLEAR_TOP 标志时退出
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // This check runs after any tab switch above, so an intent that carries both from == 1
            // and CLEAR_TOP still ends the activity.
            LogUtil.d("yu", "退出主界面");
            finish();
        }
    }

    private void initView() {
        // Six remote config values are copied into PSConfig here, before checkUpdate at the end of
        // this method reads the minimum version back from PSConfig.
        String shareLink = AVAnalytics.getConfigParams(MainActivity.this, "shareLink1");
        String shareText = AVAnalytics.getConfigParams(MainActivity.this, "shareText");
        String minVersion = AVAnalytics.getConfigParams(MainActivity.this, "minAndroidVersion");
        String servicePhoneNumber = AVAnalytics.getConfigParams(MainActivity.this, "servicePhoneNumber");
        String defaultPassword = AVAnalytics.getConfigParams(MainActivity.this, "defaultPassword");
        String companyExperienceUrl = AVAnalytics.getConfigParams(MainActivity.this, "companyExperienceUrl");

        PSConfig.getInstance(MainActivity.this).setShareLink(shareLink);
        PSConfig.getInstance(MainActivity.this).setShareText(shareText);
        PSConfig.getInstance(MainActivity.this).setMinVersion(minVersion);
        PSConfig.getInstance(MainActivity.this).setServicePhoneNumber(servicePhoneNumber);
        PSConfig.getInstance(MainActivity.this).setDefaultPassword(defaultPassword);
        PSConfig.getInstance(MainActivity.this).setCompanyExperienceUrl(companyExperienceUrl);

        // Stays "" when there is no intent. getStringExtra can return null, and Utils.isEmpty is
        // used to test both cases below.
        String orderId = "";
        if (getIntent() != null) {
            if (!Utils.isEmpty(getIntent().getDataString())) {
                mFromBaiDu = true;
            } else {
                mFromBaiDu = false;
            }
            // 获取是否是通知推送进来的
            mFromPush = getIntent().getBooleanExtra("from_push", false);
            orderId = getIntent().getStringExtra("orderId");
            mAllEngineerFlag = getIntent().getBooleanExtra("allEngineer",
                    false);

        }

        mView = this.findViewById(R.id.titlebar);
        mBack = (ImageButton) mView.findViewById(R.id.back);
        mBack.setVisibility(View.INVISIBLE);
        mImageViewPoint = (ImageView) findViewById(R.id.red_point);
        mTitle = (TextView) mView.findViewById(R.id.title);
        mTitle.setText(getString(R.string.app_name));

        // fragment
        mFragmentManager = getSupportFragmentManager();
        // The factory must exist before the first switchContent call below, because switchContent
        // gets every tab's fragment from it.
        mFragmentFactory = new FragmentFactory(mFragmentManager, this);

        // 城市按钮
        mCityText = (TextView) findViewById(R.id.current_city);
        mCityText.setOnClickListener(this);

        mContainer = (FrameLayout) findViewById(R.id.container);

        // 首页，工程师，订单，我的
        mBtnHome = (TextView) findViewById(R.id.bottom_home);
        mBtnHome.setOnClickListener(this);
        mBtnEngineer = (TextView) findViewById(R.id.bottom_engineer_list);
        mBtnEngineer.setOnClickListener(this);
        mBtnOrder = (TextView) findViewById(R.id.bottom_order_list);
        mBtnOrder.setOnClickListener(this);
        mBtnMe = (TextView) findViewById(R.id.bottom_me);
        mBtnMe.setOnClickListener(this);
        // Initial tab: a push without an orderId opens the "me" tab, a push with one opens the
        // order tab, and otherwise allEngineer chooses between the engineer and home tabs. Both
        // push branches leave mTag null, so switchTagRefreshList does nothing until a tab is
        // chosen later.
        if (mFromPush) {
            if (Utils.isEmpty(orderId)) {
                mBtnMe.setSelected(true);
                // 切换fragment
                switchContent(R.id.bottom_me);
            } else {
                mBtnOrder.setSelected(true);
                // 切换fragment
                switchContent(R.id.bottom_order_list);
            }

        } else {
            if (mAllEngineerFlag) {
                mTag = "engineer";
                mBtnEngineer.setSelected(true);
                mTitle.setText(getString(R.string.engineer_list));
                // 切换fragment
                switchContent(R.id.bottom_engineer_list);
                switchTagRefreshList();
            } else {
                mTag = "home";
                mBtnHome.setSelected(true);
                // 切换fragment
                switchContent(R.id.bottom_home);
                switchTagRefreshList();
            }

        }

        // The red point is hidden once newModuleFlag is true. Later changes arrive through
        // onSharedPreferenceChanged, which only ever hides it.
        if (PSConfig.getInstance(MainActivity.this).getNewModuleFlag()) {
            mImageViewPoint.setVisibility(View.GONE);
        } else {
            mImageViewPoint.setVisibility(View.VISIBLE);
        }

        // 注册本地改变监听事件
        PSConfig.getInstance(MainActivity.this).getSharePreferences().registerOnSharedPreferenceChangeListener(this);

        // Asynchronous. The callback decides later whether the city button stays visible, which
        // can override the default visibility set here.
        getSupportCity();

        // 定位控件
        mCityNameStr = PSConfig.getInstance(MainActivity.this).getCity();
        mCityText.setText(mCityNameStr);

        // 检查更新
        checkUpdate(PSConfig.getInstance(MainActivity.this).getMinVersion());

        // 定位，网络可用的时候才定位
        if (Utils.isNetWorkAvailable(MainActivity.this)) {
            // 初始化定位，只采用网络定位
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);
            // 时间间隔为-1 表示单次定位，最短距离15米
            mLocationManagerProxy.setGpsEnable(false);
            // Results arrive in onLocationChanged(AMapLocation). No location is requested when the
            // network is unavailable at start.
            mLocationManagerProxy.requestLocationData("lbs", -1,
                    15, this);
        }

    }

    /**
     * 切换fragment
     */
    public Fragment switchContent(int res) {
        // The tab button's view id is the item key given to FragmentFactory. The returned fragment
        // is made primary, finishUpdate is called, and the fragment is kept in mFragment so that
        // switchTagRefreshList can reach it.
        mFragment = (Fragment) mFragmentFactory.instantiateItem(mContainer, res);
        mFragmentFactory.setPrimaryItem(mContainer, 0, mFragment);
        mFragmentFactory.finishUpdate(mContainer);

        return mFragment;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bottom_home:

                // Tapping a tab that is already selected does nothing, so repeated taps do not
                // reload it.
                if (!mBtnHome.isSelected()) {
                    mTag = "home";
                    mCityText.setVisibility(View.VISIBLE);
                    mTitle.setText(getString(R.string.app_name));
                    resetButton();
                    mBtnHome.setSelected(true);
                    // 切换fragment
                    switchContent(R.id.bottom_home);
                    switchTagRefreshList();
                }

                break;
            case R.id.bottom_engineer_list:

                if (!mBtnEngineer.isSelected()) {
                    if (Utils.checkUserAndGoToRegisterActivity(this)) {
                        mTag = "engineer";
                        mCityText.setVisibility(View.VISIBLE);
                        mTitle.setText(getString(R.string.engineer_list));
                        resetButton();
                        mBtnEngineer.setSelected(true);
                        // 切换fragment
                        switchContent(R.id.bottom_engineer_list);
                        switchTagRefreshList();
                    }

                }
                break;
            case R.id.bottom_order_list:
                if (!mBtnOrder.isSelected()) {
                    if (Utils.checkUserAndGoToRegisterActivity(this)) {
                        mTag = "orderList";
                        mCityText.setVisibility(View.GONE);
                        // Resetting here discards any state set by an earlier toorderfragment
                        // broadcast.
                        STATE = "-1";
                        mTitle.setText(getString(R.string.my_order));
                        resetButton();
                        mBtnOrder.setSelected(true);
                        // 切换fragment
                        switchContent(R.id.bottom_order_list);
                        switchTagRefreshList();
                    }
                }
                break;
            case R.id.bottom_me:
                // Unlike the other tabs, "me" has no already-selected check and leaves mTag
                // unchanged, so it is switched again on every tap.
                if (Utils.checkUserAndGoToRegisterActivity(this)) {
                    mCityText.setVisibility(View.GONE);
                    mTitle.setText(getString(R.string.me_manage));
                    resetButton();
                    mBtnMe.setSelected(true);
                    // 切换fragment
                    switchContent(R.id.bottom_me);
                }
                break;
            case R.id.current_city:
                // Without a network connection the tap does nothing and the city picker does not
                // open.
                if (Utils.isNetWorkAvailable(this)) {
                    switchCity();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Clears all four tabs so that, once the caller selects one, only one tab is shown as
     * selected.
     */
    private void resetButton() {
        mBtnOrder.setSelected(false);
        mBtnEngineer.setSelected(false);
        mBtnHome.setSelected(false);
        mBtnMe.setSelected(false);
    }

    // 监听 newModuleFlag 改变
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The key null check comes first, so a null key never reaches equals. A change to false is
        // ignored, so the point is never shown again here.
        if (key != null && key.equals("newModuleFlag")) {
            boolean newModuleFlag = PSConfig.getInstance(MainActivity.this).getNewModuleFlag();
            if (newModuleFlag) {
                mImageViewPoint.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFromBaiDu) {
                initDialog();
            } else {
                // Example: with mExitTime at 0, a press at time 10000 gives 10000 > 2000, so the
                // toast shows and mExitTime becomes 10000. A press at 11500 gives 1500, which
                // finishes the activity; a press at 12500 gives 2500, which shows the toast again.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    ToastUtil.show("再按一次退出功夫熊");
                    mExitTime = System.currentTimeMillis();
                } else {
                    finish();
                }
            }
            // Consuming the key stops the default Back handling from closing the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取支持的城市信息
     */
    private void getSupportCity() {
        CityControl.getInstance().findSupportCites(new FunctionCallback<HashMap<String, Object>>() {

            @Override
            public void done(HashMap<String, Object> result, AVException e) {

                // The list is parsed only when Utils.noException(e) returns true; otherwise the
                // city button is hidden.
                if (Utils.noException(e)) {
                    List<SupportCity> supportCities = ParseUtil.getSupportCitesList(result);
                    // A null or empty list shows a toast and leaves the button's visibility
                    // unchanged.
                    if (supportCities != null && supportCities.size() != 0) {
                        KFXiongApplication.mSupportCities = supportCities;

                        // Example: one city makes the button INVISIBLE, keeping its layout space,
                        // while three cities make it VISIBLE.
                        if (supportCities.size() <= 1) {
                            mCityText.setVisibility(View.INVISIBLE);
                        } else {
                            mCityText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ToastUtil.show("获取城市失败");
                    }

                } else {
                    mCityText.setVisibility(View.INVISIBLE);
                }

            }
        });

    }

    /**
     * 跳转选择城市页面
     */
    private void switchCity() {
        Intent intent = new Intent(MainActivity.this, CityActivity.class);
        // Request code 21 is matched in onActivityResult to take the chosen city.
        startActivityForResult(intent, 21);
        overridePendingTransition(R.anim.timelayout_up, R.anim.layout_no_anim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 21:
                if (resultCode == RESULT_OK) {

                    mCityNameStr = data.getStringExtra("city");
                    mCityText.setText(mCityNameStr);

                    // 刷新数据
                    if (!mCityNameStr.equals(mCurrentCityNameStr)) {
                        switchTagRefreshList();
                        mCurrentCityNameStr = mCityNameStr;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 刷新列表
     */
    private void switchTagRefreshList() {
        LogUtil.d("yu", "tag:" + mTag);
        // A null mTag (for example after a push launch) means there is nothing to reload.
        if (mTag == null) {
            return;
        }
        // Each case casts mFragment to the fragment class of that tab and calls its own reload
        // method; orderList passes the current STATE.
        switch (mTag) {
            case "engineer":
                if (mFragment != null) {
                    ((EngineerListFragmentNew) mFragment).refrenshData();
                }
                break;
            case "home":

                if (mFragment != null) {
                    ((HomeFragment) mFragment).getBanner(true);
                }
                break;
            case "orderList":
                if (mFragment != null) {
                    ((OrderFragment) mFragment).initData(STATE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * @Desc: 检查更新
     */
    private void checkUpdate(String minVersion) {

        // Sets the update check to run only on Wi-Fi before starting it; the minVersion argument
        // is not read here.
        UmengUpdateAgent.setUpdateOnlyWifi(true);
        UmengUpdateAgent.update(this);
    }

    /*
     * 百度来处的dialog
     */
    private void initDialog() {
        mDialog = new AlertDialog.Builder(this).create();
        mDialog.setCanceledOnTouchOutside(false);
        // The layout is put into the window only after show(), because show() builds the dialog's
        // default content, which would replace a layout set earlier.
        mDialog.show();
        mDialog.getWindow().setContentView(R.layout.layout_baidu_back);
        TextView finish = (TextView) mDialog.getWindow().findViewById(R.id.finish_dialog);
        finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mDialog.isShowing()) {
                    // Clearing the flag makes later Back presses use the double-press exit instead
                    // of reopening this dialog.
                    mFromBaiDu = false;
                    mDialog.dismiss();
                }

            }
        });

        TextView baiduBack = (TextView) mDialog.getWindow()
                .findViewById(R.id.baidu_back);
        baiduBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Dismisses the dialog before finishing the activity.
                mDialog.dismiss();

                finish();

            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Flushes pending analytics data, then unregisters the receiver that was registered in
        // onCreate.
        ZhugeSDK.getInstance().flush(getApplicationContext());
        unregisterReceiver(mToFragmentBroadCast);
    }

    /**
     * Inner, non-static class, so it can change the activity's views and fields directly. Each
     * action is checked separately, with no else between the checks.
     */
    public class TOFragmentBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtil.d("yu", "首页收到的广播===" + action);
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("tomainactivity")) {
                    // Switches to home without calling switchTagRefreshList, so the home fragment
                    // is not reloaded here.
                    mTag = "home";
                    mCityText.setVisibility(View.VISIBLE);
                    mTitle.setText(getString(R.string.app_name));
                    resetButton();
                    mBtnHome.setSelected(true);
                    // 切换fragment
                    switchContent(R.id.bottom_home);
                }
                if (action.equals("toenginnerfragment")) {
                    // performClick goes through onClick, so the same already-selected check and
                    // login check apply.
                    mBtnEngineer.performClick();
                }

                if (action.equals("toorderfragment")) {
                    // STATE is set before the login check, so it is kept even if the switch is
                    // refused. A missing extra makes it null.
                    STATE = intent.getStringExtra("state");
                    if (Utils.checkUserAndGoToRegisterActivity(MainActivity.this)) {
                        mTag = "orderList";
                        mCityText.setVisibility(View.GONE);
                        mTitle.setText(getString(R.string.my_order));
                        resetButton();
                        mBtnOrder.setSelected(true);
                        // 切换fragment
                        switchContent(R.id.bottom_order_list);
                        switchTagRefreshList();
                    }
                }

            }

        }
    }

    /**
     * Created when the activity is constructed, before onCreate registers it.
     */
    private BroadcastReceiver mToFragmentBroadCast = new TOFragmentBroadCast();

    private AVGeoPoint mGeoPoint;

    /**
     * This and the three callbacks below come from the listener interface and do nothing; fixes
     * are handled in the AMapLocation overload at the end of the file.
     */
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

    /**
     * 高德定位
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {

        if (aMapLocation != null) {
            System.out.println("onLocationChanged==" + aMapLocation.getAMapException().getErrorCode());
        }
        // Only a fix with error code 0 is stored; any other code leaves PSConfig unchanged.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            Double geoLat = aMapLocation.getLatitude();
            Double geoLon = aMapLocation.getLongitude();
            mGeoPoint = new AVGeoPoint(geoLat, geoLon);
            System.out.println("geoLat==" + geoLat + "geoLon==" + geoLon);
            PSConfig.getInstance(MainActivity.this).setStreet(aMapLocation.getStreet());
            // 获取定位有效地址
            PSConfig.getInstance(MainActivity.this).setLatitude(geoLat.floatValue());
            PSConfig.getInstance(MainActivity.this).setLongitude(geoLon.floatValue());
            // 存储注册时的城市信息
            if (!Utils.isEmpty(aMapLocation.getCity())) {
                PSConfig.getInstance(MainActivity.this).setRegisterCity(aMapLocation.getCity().toString());
                PSConfig.getInstance(MainActivity.this).setLocationCity(aMapLocation.getCity().toString().trim());
            }
        }
    }

}
