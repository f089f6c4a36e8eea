/*
 * Lets the user enter a new address and detail line, pick from typed suggestions or nearby map
 * points, then geocode the address and save it with its coordinates. After onCreate builds the
 * views and map, initData makes sure the saved-address list is known, and only then does
 * initLocation attach the text watchers and the geocoder. Typing requests input tips that appear
 * in a popup. Picking one geocodes it and moves the map, and each camera stop runs a nearby POI
 * search that refills the map list. Submit validates, geocodes and, in onGeocodeSearched, saves.
 * The saved list is shared with KFXiongApplication.mAddressList.
 */
package com.lanvora.gfxiong.ui.address;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.AMap.OnMapTouchListener;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.amap.api.services.poisearch.PoiSearch.Query;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.LocationAddressAdapter;
import com.lanvora.gfxiong.adapter.OrderAddressAdapter;
import com.lanvora.gfxiong.controller.UserAddressControl;
import com.lanvora.gfxiong.model.LocationAddress;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @Title: UserAddressAddActivity.java
 * @Package com.lanvora.gfxiong.ui.address
 * @Description: 添加地址页面
 */
@SuppressLint("InflateParams")
public class UserAddressAddActivity extends BaseActivity implements OnClickListener, OnGeocodeSearchListener, OnDismissListener, OnFocusChangeListener,OnCameraChangeListener, OnPoiSearchListener, LocationSource, OnMapTouchListener, OnKeyListener {
	/**
	 * mAddress is the only text that is geocoded and searched; the detail text is only validated,
	 * compared for duplicates and saved.
	 */
	private EditText mAddress, mAddressDetail;
	private TextView mSubmit;

	/**
	 * At most one of these clear buttons is visible at a time, and only for the focused, non-empty
	 * field.
	 */
	private ImageView mBtnAddressDelete, mBtnAddressDetailDelete;
	/**
	 * The detail layout appears once an address is picked; the no-result layout replaces it when
	 * the tip search returns nothing.
	 */
	private LinearLayout mLayoutAddressDetail, mLayoutNoResult;

	/**
	 * Holds whichever loading dialog was shown last: submit, activate and onTouch each overwrite
	 * it, and onPoiSearched or a failure path dismisses it.
	 */
	private ProgressDialog mProgress;

	private Inputtips mInputtipsinputTips;
	private ListView mListView;
	private OrderAddressAdapter mAdapter;

	/**
	 * Stays null until initLocation runs, which happens only after the saved-address list is
	 * known; submit checks this.
	 */
	private GeocodeSearch mGeocoderSearch;
	private String mAddressStr, mAddressDetailStr, mCityName, mLoctionCityName;
	private PopupWindow mPop;
	/**
	 * Set to 1 whenever the address text becomes non-empty and back to 0 when a popup tip is
	 * picked. Tips open the popup only while it is above 0, and onDismiss clears the address while
	 * it is non-zero.
	 */
	private int count;
	/**
	 * Refers to the same list as KFXiongApplication.mAddressList when that was non-empty; a newly
	 * saved address is inserted at index 0 and the list is written back on leaving.
	 */
	private List<UserAddress> mAddressList = new ArrayList<UserAddress>();
	// 点击提交时为true,地理编码得到经纬度后保存地址
	private boolean clickAdressFlag;
	//默认选中了地图上搜索出的地址
	private boolean mClickLocationAddressFlag;

	private MapView mMapView;
	private AMap mAMap;
	private PoiSearch mPoiSearch;
	/**
	 * onPoiSearched accepts only results whose query equals this field, so replacing it makes
	 * results of the older query be ignored.
	 */
	private Query mQuery;
	private PoiResult mPoiResult;
	private ListView mMapListView;
	private ImageView mLocation;
	private LocationAddressAdapter mLocationAdapter;
	/**
	 * Backing list of mLocationAdapter; it is cleared and refilled in place and the adapter
	 * notified, never reassigned.
	 */
	private List<LocationAddress> mLocationAddressList = new ArrayList<LocationAddress>();
	/**
	 * Touch-down position, compared with the touch-up position in onTouch to tell a drag from a
	 * tap.
	 */
	private float mMoveX,mMoveY;
	private Button mCommit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useraddress_add);
		// The bundle is passed on because MapView.onCreate must receive it.
		initViews(savedInstanceState);
	}

	/**
	 * 初始化TItle、控件
	 */
	private void initViews(Bundle savedInstanceState) {
		//TItle
		mBack.setOnClickListener(this);
		mSubmit = (TextView) findViewById(R.id.submit);
		mSubmit.setOnClickListener(this);
		mSubmit.setVisibility(View.VISIBLE);

		//地址和详细地址
		mAddress = (EditText) findViewById(R.id.address);
		mAddress.setOnFocusChangeListener(this);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		// This synthetic delete key-down is sent before the key listener is attached on the next
		// line, so it does not reach onKey.
		mAddress.onKeyDown(KeyEvent.KEYCODE_DEL, key);
		// Every key-up in the address field hides the detail layout and requests tips again (see
		// onKey).
		mAddress.setOnKeyListener(this);

		mAddressDetail = (EditText) findViewById(R.id.address_detail);
		mAddressDetail.setOnFocusChangeListener(this);

		
		mBtnAddressDelete = (ImageView) findViewById(R.id.btn_address_delete);
		mBtnAddressDelete.setOnClickListener(this);
		mBtnAddressDetailDelete = (ImageView) findViewById(R.id.btn_address_detail_delete);
		mBtnAddressDetailDelete.setOnClickListener(this);
		mLayoutAddressDetail = (LinearLayout) findViewById(R.id.layout_address_detail);
		mLayoutNoResult = (LinearLayout) findViewById(R.id.layout_no_result);
		
		mMapListView = (ListView) findViewById(R.id.address_listview);
		mLocation = (ImageView) findViewById(R.id.icon_loctaion);
		mCommit = (Button) findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
		
		//顶部预搜索结果展示
		mLocationAdapter = new LocationAddressAdapter(getLayoutInflater(), mLocationAddressList);
		// Row clicks arrive in onClick with the id location_address_layout, and the row position
		// is carried in the view tag.
		mLocationAdapter.setOnClickListener(this);
		mMapListView.setAdapter(mLocationAdapter);
		
		//设置预搜索结果的PopwWindow
		View view = LayoutInflater.from(this).inflate(R.layout.layout_order_address_pop, null);
		mListView = (ListView) view.findViewById(R.id.lv);
		mPop = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The popup fills the width under the address field; with the transparent background and
		// outside touches enabled, a tap elsewhere dismisses it and fires onDismiss.
		mPop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// INPUT_METHOD_NEEDED keeps the soft keyboard usable while the popup is showing.
		mPop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mPop.setOutsideTouchable(true);
		mPop.setOnDismissListener(this);
		
		//获取城市信息
		mCityName = PSConfig.getInstance(this).getCity();
		// mCityName scopes tips, geocoding and the POI query rebuilt after a pick;
		// mLoctionCityName is used only for the first POI query below.
		mLoctionCityName = PSConfig.getInstance(this).getLocationCity();
		
		//初始化高德地图
		mMapView = (MapView) findViewById(R.id.map);
		// MapView lifecycle is forwarded here and in onResume, onSaveInstanceState and onDestroy.
		mMapView.onCreate(savedInstanceState);// 此方法必须重写
		if (mAMap == null) {
			mAMap = mMapView.getMap();
		}
		mAMap.setOnMapTouchListener(this);
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		mAMap.getUiSettings().setMyLocationButtonEnabled(true);
		mAMap.getUiSettings().setZoomPosition(1);
		mAMap.setOnCameraChangeListener(this);
		// With this activity as location source and my-location enabled, the map calls activate,
		// which centres on the stored coordinates.
		mAMap.setLocationSource(this);
		mAMap.setMyLocationEnabled(true);
		// First page of 6 results for the keyword "号" with no category; the search area is set per
		// map centre in poiLocation.
		mQuery = new Query("号", "", mLoctionCityName);
		mQuery.setPageSize(6);
		mQuery.setPageNum(0);
		mPoiSearch = new PoiSearch(this, mQuery);
		mPoiSearch.setOnPoiSearchListener(this);
		
		initData();
	}
	private void initData() {
		// Reuses the application-wide list when it has entries; otherwise it fetches from the
		// server, and initLocation runs only inside the callback.
		mAddressList = KFXiongApplication.mAddressList;
		if (Utils.listIsEmpty(mAddressList)) {
			UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {
				@Override
				public void done(HashMap<String, Object> result, AVException e) {
					// On failure the saved addresses stay unknown: the list is left empty, so an
					// address can still be added, only without the duplicate check.
					if (Utils.noException(e)) {
						mAddressList = ParseUtil.parseUserAddressList(result);
					} else {
						mAddressList = new ArrayList<UserAddress>();
					}
					initLocation();
				}
			});
		} else {
			initLocation();
		}
	}

	/**
	 * 定位
	 */
	private void initLocation() {
		// Watchers are attached only here, so no tips are requested before the saved-address list
		// is known.
		mAddress.addTextChangedListener(new AddressWatcher());
		mAddressDetail.addTextChangedListener(new AddressDetailWatcher());
		mGeocoderSearch = new GeocodeSearch(this);
		mGeocoderSearch.setOnGeocodeSearchListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, UserAddressSetActivity.class);
		// Writes the list back to the application so the address list screen sees any change.
		KFXiongApplication.mAddressList = mAddressList;
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_address_delete:
			// 点击删除地址所有内容
			mAddress.setText("");
			mBtnAddressDelete.setVisibility(View.GONE);
			//重置地图listview的点击标识位
			if(!Utils.listIsEmpty(mLocationAddressList)){
				resetLocationAddressFlag();
			}
			break;
		case R.id.btn_address_detail_delete:
			// 点击删除详细地址内容
			mAddressDetail.setText("");
			mBtnAddressDetailDelete.setVisibility(View.GONE);
			break;
			
		case R.id.location_address_layout:
			// 选中顶部地图上搜索出来的
			int position = Integer.valueOf(v.getTag().toString());
			if (mLocationAddressList == null || mLocationAddressList.size() == 0) {
				return;
			}
			// Keeps exactly one row selected: all flags are cleared, then the chosen row is
			// marked.
			resetLocationAddressFlag();				
			mClickLocationAddressFlag = false;
			mLocationAddressList.get(position).setSelected(true);
			mLocationAdapter.notifyDataSetChanged();
			// setText triggers AddressWatcher and a tip request, but showAddressDetailLayout makes
			// the detail layout visible first, so the tips callback does not open the popup.
			mAddress.setText(mLocationAddressList.get(position).getTitle());
			showAddressDetailLayout();
			Utils.openSoftInputKeyboard(this);//默认开启软键盘
			break;
		case R.id.order_address_layout:
			// 点击PopupWindow的地址列表项
			String address = v.getTag().toString();
			mAddress.setText(address);
			clickAdressFlag = false;
			mClickLocationAddressFlag = false;
			showAddressDetailLayout();
			// Must follow setText, whose watcher sets count to 1, and precede dismiss, so
			// onDismiss keeps the picked text and the pending tips callback closes the keyboard
			// instead of reopening the popup.
			count = 0;
			if (mPop.isShowing()) {
				mPop.dismiss();
			}
			GeocodeQuery query = new GeocodeQuery(mAddress.getText().toString().trim(), mCityName);
			// clickAdressFlag was just cleared, so a successful result only re-centres the map and
			// nothing is saved.
			mGeocoderSearch.getFromLocationNameAsyn(query);
			// Rebuilds the POI query with mCityName; the new object also makes results of the
			// previous query be ignored by onPoiSearched.
			mQuery = new Query("号", "", mCityName);
			mQuery.setPageSize(6);
			mQuery.setPageNum(0);
			mPoiSearch = new PoiSearch(this, mQuery);
			mPoiSearch.setOnPoiSearchListener(this);
			break;
			
		case R.id.back:
			onBackPressed();
			break;
		case R.id.submit:
			mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			clickAdressFlag = true;
			// checkInfo reads these two fields, so they are set before it runs.
			mAddressStr = mAddress.getText().toString().trim();
			mAddressDetailStr = mAddressDetail.getText().toString().trim();
			// Null means initData's fetch has not returned yet, so neither the duplicate check nor
			// geocoding can run.
			if (mGeocoderSearch == null) {
				// 地址列表还没取回，查重和地理编码都还不能做
				ToastUtil.show(getString(R.string.loading));
				ProgressUtil.dismissDialog(mProgress);
			} else if (checkInfo()) {
				if (Utils.isNetWorkAvailable(this)) {
					// 记录经纬度
					GeocodeQuery query2 = new GeocodeQuery(mAddressStr, mCityName);
					// With clickAdressFlag true, onGeocodeSearched saves the address once
					// coordinates arrive.
					mGeocoderSearch.getFromLocationNameAsyn(query2);
				} else {
					ToastUtil.show(getString(R.string.error_network));
					ProgressUtil.dismissDialog(mProgress);
				}
			} else {
				ProgressUtil.dismissDialog(mProgress);
			}
			break;
		}
	}

	private void showAddressDetailLayout() {
		// Each new pick clears the detail line; the empty text leaves AddressDetailWatcher without
		// effect.
		mAddressDetail.setText("");
		mLayoutNoResult.setVisibility(View.GONE);
		mLayoutAddressDetail.setVisibility(View.VISIBLE);
		mLayoutAddressDetail.setFocusable(true);
		mLayoutAddressDetail.requestFocus();
	}
	
	/**
	 * 重置地图搜索结果标识位
	 * @Description 设置List<LocationAddress>的selected属性为false
	 */
	private void resetLocationAddressFlag(){
		for(LocationAddress item : mLocationAddressList){
			item.setSelected(false);
		}
	}
	/**
	 * 检测地址信息是否填写
	 */
	private boolean checkInfo() {
		if (Utils.isEmpty(mAddressStr)) {
			ToastUtil.show("请输入地址");
			return false;
		}
		if (Utils.isEmpty(mAddressDetailStr)) {
			ToastUtil.show("请输入详细地址");
			return false;
		}
		// Exact, case-sensitive comparison of trimmed input against each saved name and detail
		// joined the same way, e.g. input "Park Rd" + "Room 3" matches a saved pair that joins to
		// "Park RdRoom 3".
		String address = mAddressStr + mAddressDetailStr;
		for (UserAddress a : mAddressList) {
			String addr = a.getName() + a.getDetail();
			if (address.equals(addr)) {
				ToastUtil.show("这个地址已经存在了");
				return false;
			}
		}
		return true;

	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}
	
	/**
	 * 根据某一位置搜索它附近一定范围内的位置信息列表
	 * @param lp LatLonPoint
	 */
	private void poiLocation(LatLonPoint lp) {
		// Searches a 2000-metre radius around the point; results arrive asynchronously in
		// onPoiSearched.
		mPoiSearch.setBound(new SearchBound(lp, 2000));// 设置周边搜索的中心点以及区域	
		mPoiSearch.searchPOIAsyn();// 异步搜索		
	}

	/**
	 * 根据文字地址定位到一个经纬度,并将地图中心点经纬度改成这个pointD
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// A result code of 0 is the only case that moves the map or saves; any other code (27 for
		// the network) is an error.
		if (rCode == 0) {
			// 解析result获取坐标信息
			if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().isEmpty() == false) {
				// Only the first geocode match is used.
				GeocodeAddress geoAddress = result.getGeocodeAddressList().get(0);
				Double latitude = geoAddress.getLatLonPoint().getLatitude();
				Double longitude = geoAddress.getLatLonPoint().getLongitude();
				LatLng latlon = new LatLng(latitude, longitude);
				// Re-centres the map on the geocoded point at zoom 18 on both the pick path and
				// the submit path.
				locationChanged(latlon);
				// True only on the submit path; picking a popup tip clears it first.
				if (clickAdressFlag) {
					saveAddress(latitude, longitude);
				}
			} else {
				// On a missing result or a non-zero code, the loading dialog is closed here so the
				// user can retry.
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show(getString(R.string.no_result));
			}
		} else {
			ProgressUtil.dismissDialog(mProgress);
			ToastUtil.show("加载失败，请检查是否开启GPS或者网络连接");
		}
	}
	/**
	 * 保存地址到服务器
	 * @param latitude 
	 * @param longitude
	 */
	private void saveAddress(Double latitude, Double longitude) {
		// The trimmed texts stored at submit are saved with the geocoded coordinates; a
		// successfully parsed address is put at index 0 and handed to gotoUserAddressSet.
		UserAddressControl.saveUserAddress(mAddressStr, mAddressDetailStr, latitude, longitude, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, AVException e) {
				if (Utils.noException(e)) {
					UserAddress address = ParseUtil.parseUserAddress(result);
					if (address != null) {
						ToastUtil.show("添加地址成功");
						mAddressList.add(0, address);
						gotoUserAddressSet(address);
					} else {
						ToastUtil.show("添加地址失败");
					}
				}
			}
		});
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}

	/**
	 * 根据来源去更新UI
	 * @param address UserAddress
	 * @Description 如果来源是订单提交页面的地址选择,更新订单页面地址信息反之更新地址列表
	 */
	private void gotoUserAddressSet(UserAddress address) {
		// The "fromLocation" extra picks the mode: true returns the new address as extras, false
		// writes the list back to the application and returns RESULT_OK.
		if(getIntent().getBooleanExtra("fromLocation", false)){
			//如果是订单进行的添加回去
			Intent intent = new Intent();
			intent.putExtra("id", address.getObjectId());
			intent.putExtra("address", address.getName());
			intent.putExtra("addressDetail", address.getDetail());
			intent.putExtra("longitude",address.getLongitude());
			intent.putExtra("latitude",address.getLatitude());
			setResult(RESULT_OK, intent);
			finish();
		}else{
        	//否则就是地址管理界面进行的
        	Intent intent = new Intent(this, UserAddressSetActivity.class);
    		KFXiongApplication.mAddressList = mAddressList;
    		setResult(RESULT_OK, intent);
    		finish();
        }
	}

	/**
	 * 初始化地址信息
	 * @param keyword String
	 */
	private void initAddressList(String keyword) {
		// A new Inputtips is created for each request; the callback runs asynchronously and
		// filters tips to mCityName.
		mInputtipsinputTips = new Inputtips(this, new InputtipsListener() {
			@Override
			public void onGetInputtips(List<Tip> tipList, int rCode) {
				if (!tipList.isEmpty()) {
					List<Tip> listTemp = filterCityInfo(tipList);
					if (!listTemp.isEmpty()) {
						mLayoutNoResult.setVisibility(View.GONE);
						mAdapter = new OrderAddressAdapter(getLayoutInflater(), listTemp);
						mAdapter.setOnClickListener(UserAddressAddActivity.this);
						mListView.setAdapter(mAdapter);
						// While typing (count 1), the popup opens only if not showing and the
						// detail layout is hidden; after a pick (count 0), the keyboard is closed
						// instead.
						if (count > 0){
							if(!mPop.isShowing() && mLayoutAddressDetail.getVisibility() != View.VISIBLE){
								mPop.showAsDropDown(mAddress);
							}
						}							
						else{
							Utils.closeSoftInputKeyboard(UserAddressAddActivity.this);
						}							
						
					} else {
						if (mClickLocationAddressFlag) {
							mLayoutAddressDetail.setVisibility(View.GONE);
							mLayoutNoResult.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// No tips at all: the detail layout is replaced by the no-result layout.
					mLayoutAddressDetail.setVisibility(View.GONE);
					mLayoutNoResult.setVisibility(View.VISIBLE);
				}
			}
		});
		// An AMapException is only printed, so no tips appear for that keyword.
		try {
			mInputtipsinputTips.requestInputtips(keyword, mCityName);
		} catch (AMapException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 过滤只属于mCityName内的地址
	 * @param list
	 * @return
	 */
	private List<Tip> filterCityInfo(List<Tip> list){
		List<Tip> listTemp = new ArrayList<Tip>();
		for(Tip item: list){
			// Substring match on the tip's district, e.g. mCityName "杭州市" keeps a tip whose
			// district is "浙江省杭州市西湖区".
			if(item.getDistrict().contains(mCityName)){
				listTemp.add(item);
			}
		}
		return listTemp;
	}

	/**
	 * 弹窗关闭时若未选中地址项则清空地址
	 */
	@Override
	public void onDismiss() {
		// count is 0 only right after a tip is picked, so dismissing the popup any other way
		// clears the typed address.
		if (count != 0) {
			mAddress.setText("");
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.address:
			if (hasFocus) {
				mBtnAddressDetailDelete.setVisibility(View.GONE);
				// Whitespace-only text is reset to empty, which runs AddressWatcher's empty
				// branch.
				if (mAddress.getText().toString().trim().length() < 1) {
					mAddress.setText("");
				} else {
					mBtnAddressDelete.setVisibility(View.VISIBLE);
				}
			} else {
				mBtnAddressDelete.setVisibility(View.GONE);
			}
			break;
		case R.id.address_detail:
			if (hasFocus) {
				mBtnAddressDelete.setVisibility(View.GONE);
				if (mAddressDetail.getText().toString().trim().length() >= 1) {
					mBtnAddressDetailDelete.setVisibility(View.VISIBLE);
				}
			} else {
				mBtnAddressDetailDelete.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail result, int rCode) {
		
	}

	@Override
	public void onPoiSearched(PoiResult result, int code) {
		// Closes the dialog shown by activate or onTouch; the pin bounce plays whatever the result
		// code.
		ProgressUtil.dismissDialog(mProgress);
		startLocationIconAnimation();
		if (code == 0) {
			if (result != null && result.getQuery() != null) {
				// Results from a replaced query are dropped without touching the list.
				if (result.getQuery().equals(mQuery)) {
					mLocationAddressList.clear();
					mPoiResult = result;
					List<PoiItem> poiItems = mPoiResult.getPois();					
					if (poiItems != null && poiItems.size() > 0) {
						for (PoiItem item : poiItems) {
							LocationAddress address = new LocationAddress();
							address.setTitle(item.getTitle());
							// District text is province name, area name and snippet joined with no
							// separator.
							address.setDistrict(item.getProvinceName() + item.getAdName() + item.getSnippet());
							address.setLat(item.getLatLonPoint().getLatitude());
							address.setLon(item.getLatLonPoint().getLongitude());
							mLocationAddressList.add(address);
						}
						mLocationAdapter.notifyDataSetChanged();
					} else {
						ToastUtil.show(getString(R.string.no_result));
					}
				}
			} else {
				ToastUtil.show(getString(R.string.no_result));
			}
		}else{
			ToastUtil.show("加载失败，请检查是否开启GPS或者网络连接");
		}
	}
	
	/**
	 * 地图位置定位图标的动画
	 */
	private void startLocationIconAnimation() {
		// Moves the pin 15 px up over 300 ms; it returns to its place when the animation ends.
		TranslateAnimation animation = new TranslateAnimation(0,0,0,-15);
		animation.setDuration(300);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		mLocation.startAnimation(animation);
	}
	@Override
	public void onCameraChange(CameraPosition position) {
		
	}
	public void onCameraChangeFinish(CameraPosition position) {
		// Each time the camera stops, a nearby POI search runs around the new centre.
		LatLonPoint lp = new LatLonPoint(position.target.latitude, position.target.longitude);
		poiLocation(lp);
	}
	@Override
	public void activate(OnLocationChangedListener listener) {
		// Shows loading and centres on the coordinates stored in PSConfig; onPoiSearched closes
		// the dialog.
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		LatLng latlng = new LatLng(PSConfig.getInstance(this).getLatitude(), PSConfig.getInstance(this).getLongitude());
		locationChanged(latlng);
	}
	@Override
	public void deactivate() {
		
	}
	/**
	 * 改变地图中心坐标
	 * @param latlng LatLng
	 */
	private void locationChanged(LatLng latlng){
		// Two moves: first to the point, then to zoom level 18.
		CameraUpdate camera = CameraUpdateFactory.changeLatLng(latlng);
		mAMap.moveCamera(camera);
		mAMap.moveCamera(CameraUpdateFactory.zoomTo(18));
	}
	
	@Override
	public void onTouch(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			mMoveX = event.getX();
			mMoveY = event.getY();
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			float X = event.getX();
			float Y = event.getY();
			float offsetX = Math.abs(mMoveX - X);
			float offsetY = Math.abs(mMoveY - Y);
			// A drag over 20 px on either axis shows loading for the coming POI search, e.g. down
			// at (100,100), up at (100,125) gives offsetY 25; a shorter tap shows nothing.
			if(offsetX > 20 || offsetY > 20){
				mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));			
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
	/**
	 * 地址的TextWatcher监听类
	 *
	 */
	private class AddressWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
            
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			// Any text sets count to 1 so the coming tips may open the popup.
			if ( s.toString().length() >= 1) {
				count = 1;
				mBtnAddressDelete.setVisibility(View.VISIBLE);
			}
			// Emptied text resets the popup, the map list selection and both layouts; non-empty
			// text requests tips with the trimmed value.
			if (s.toString().length() < 1) {
				if (mPop.isShowing()){
					mPop.dismiss();
                }
				if(!Utils.listIsEmpty(mLocationAddressList)){
					resetLocationAddressFlag();
				}
				mLayoutNoResult.setVisibility(View.GONE);
				mBtnAddressDelete.setVisibility(View.GONE);
				mLayoutAddressDetail.setVisibility(View.GONE);
			} else {				
				initAddressList(s.toString().trim());
			}
		}
	}
	/**
	 * 详细地址的TextWatcher监听类
	 *
	 */
	private class AddressDetailWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		@Override
		public void afterTextChanged(Editable s) {
			// Only shows the clear button; hiding it is left to the clear button and focus
			// changes.
			if (s.toString().length() >= 1) {
				mBtnAddressDetailDelete.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_UP){
			mLayoutAddressDetail.setVisibility(View.GONE);
			initAddressList(mAddress.getText().toString().trim());
		}
		// Returning false lets the key event still reach the EditText.
		return false;
	}
}
