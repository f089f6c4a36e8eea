/*
 * Loads engineers near a reference point into a list, opens an engineer's details on tap, and lets
 * the user change the booking address. refrenshData starts a chain that sets mPoint from one of
 * three sources: a logged-in user's first saved address, an AMap location fix, or coordinates
 * stored in PSConfig. initData then queries engineers by city and point, and findEngineerForPading
 * binds the result to the list. Every failure ends in the no-network layout, whose retry button
 * restarts the chain. mHandler shows and hides the progress dialog, and its INIT_DATA case
 * re-sorts the cached list by distance when an address screen returns a different address.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.EngineerListAdapter;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.controller.UserAddressControl;
import com.lanvora.gfxiong.interfaces.ChangeCityListener;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.ui.address.UserAddressAddActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.base.BaseFragment;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.util.DistanceComparator;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 工程师 列表
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class EngineerListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private final String TAG = "engineer";
	private ListView mEngineerList;
	// Holds the bound engineers. After a successful query this is the same list object as
	// KFXiongApplication.mEngineerList, so INIT_DATA's distance updates and sort change both.
	private List<Engineer> mEngineerDatas = new ArrayList<Engineer>();
	private ProgressDialog mProgress;
	// The location bar and its text belong to the host activity's layout and are looked up through
	// mContext, not through mView.
	private RelativeLayout mLocationLayout;
	protected TextView mLocationText;
	// mAddressId is the object id of the address shown; onActivityResult compares against it to
	// decide whether to re-sort.
	private String mAddressId, mCityName;
	private Double mLat, mLon;
	private String mLocationAddressStr;
	private ChangeCityListener mChangeCityListener;
	private LinearLayout mNoNetworkLayout;
	protected TextView mBtnAgain;
	private View mView;
	// Reference point for the engineer query, the adapter and the distance sort. It stays null
	// until an address, a location fix or the PSConfig fallback sets it.
	private AVGeoPoint mPoint;
	// Message codes handled by mHandler.
	private final int LOADING_START = 1;
	private final int LOADING_END = 2;
	private final int INIT_DATA = 3;
	private Engineer mEngineer;
	private Activity mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every later step, including network callbacks, uses this activity reference.
		mContext = getActivity();
		// Inflated without a parent, hence the InflateParams suppression.
		mView = inflater.inflate(R.layout.fragment_engineerlist, null);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCityName = PSConfig.getInstance(mContext).getCity();
		MobclickAgent.onEvent(mContext, "statistics_engineer_list");
		HashMap<String, Object> map = new HashMap<String, Object>();
		ZhugeRequest.onEvent(mContext, "推拿师列表", map);
		mEngineerList = (ListView) mView.findViewById(R.id.engineer_lv);
		mEngineerList.setOnItemClickListener(this);
		mNoNetworkLayout = (LinearLayout) mView.findViewById(R.id.no_network);
		mBtnAgain = (TextView) mNoNetworkLayout
				.findViewById(R.id.btn_try_again);
		mBtnAgain.setOnClickListener(this);
		// Looked up in the activity, so the activity's layout must already contain
		// location_layout_edi and location_text.
		mLocationLayout = (RelativeLayout) mContext
				.findViewById(R.id.location_layout_edi);
		mLocationLayout.setOnClickListener(this);
		mLocationText = (TextView) mContext.findViewById(R.id.location_text);
	}

	// Both views stay hidden until findEngineerForPading shows them again, or they remain hidden
	// behind the no-network layout.
	public void refrenshData() {
		mEngineerList.setVisibility(View.GONE);
		mLocationLayout.setVisibility(View.GONE);
		if (!Utils.isNetWorkAvailable(mContext)) {
			showNoNetworkLayout();
		} else {
			// Logged-in users start from their saved addresses; everyone else starts from a
			// location fix.
			if (AVUser.getCurrentUser() != null) {
				getUserAddress();
			} else {
				initGpsLayout();
			}
		}

	}

	/**
	 * 显示没有网络提示
	 */
	private void showNoNetworkLayout() {
		// The dialog is dismissed immediately and again through LOADING_END, which also closes a
		// dialog opened by a pending LOADING_START.
		ProgressUtil.dismissDialog(mProgress);
		mHandler.sendEmptyMessage(LOADING_END);
		mEngineerList.setVisibility(View.GONE);
		mNoNetworkLayout.setVisibility(View.VISIBLE);
	}

	private void initLocationInfo() {
		mLocationText.setText("当前定位:"
				+ PSConfig.getInstance(mContext).getStreet());
		mPoint = new AVGeoPoint(PSConfig.getInstance(mContext).getLatitude(),
				PSConfig.getInstance(mContext).getLongitude());
		initLocation();
	}

	private void getUserAddress() {
		// The dialog opened here is closed by LOADING_END from findEngineerForPading or from one
		// of the failure paths.
		mHandler.sendEmptyMessage(LOADING_START);

		UserAddressControl
				.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> map, AVException e) {
						// The result is parsed only when Utils.noException returns true.
						// Otherwise the dialog is closed and the no-network layout is shown.
						if (Utils.noException(e)) {
							ArrayList<UserAddress> userAddressArrayList = ParseUtil
									.parseUserAddressList(map);
							System.out.println("map===" + map);
							if (!Utils.listIsEmpty(userAddressArrayList)) {
								initLocationText(userAddressArrayList);
							} else {
								initGpsLayout();
							}
						} else {
							ProgressUtil.dismissDialog(mProgress);
							showNoNetworkLayout();
						}
					}
				});

	}

	private void initGpsLayout() {
		// Without network the hint is shown and initData takes its no-network branch.
		if (!Utils.isNetWorkAvailable(mContext)) {
			mLocationText
					.setText(getString(R.string.engineer_location_layout_hint));
			initData();
		} else {
			initLocation();
		}
	}

	// Last network check before the query; the no-network branch also closes the dialog.
	private void initData() {
		if (Utils.isNetWorkAvailable(mContext)) {
			findEngineerList();
		} else {
			mHandler.sendEmptyMessage(LOADING_END);
			mEngineerList.setVisibility(View.GONE);
			mNoNetworkLayout.setVisibility(View.VISIBLE);
			mLocationLayout.setVisibility(View.GONE);
		}
	}

	private void initLocationText(List<UserAddress> addressList) {
		// Only the first address is used. For example, with [home, office], home's name plus
		// detail is shown and home's coordinates become mPoint.
		if (addressList.size() != 0) {
			mLocationAddressStr = addressList.get(0).getName()
					+ addressList.get(0).getDetail();
			mLat = addressList.get(0).getLatitude();
			mLon = addressList.get(0).getLongitude();
			mAddressId = addressList.get(0).getObjectId();
			mLocationText.setText("预约地址:" + mLocationAddressStr);
			mPoint = new AVGeoPoint(mLat, mLon);
			initData();
		}

	}

	private void initLocation() {
		// A live fix needs both network and GPS; otherwise the last saved coordinates are used.
		if (Utils.isNetWorkAvailable(mContext)
				&& Utils.isGpsEnable(mContext)) {
			LocationManagerProxy locationManagerProxy = LocationManagerProxy
					.getInstance(mContext);

			// Asks AMap's "lbs" provider for location with the given time and distance arguments;
			// results arrive in LocationAM, which always continues with initData.
			locationManagerProxy.requestLocationData(
					"lbs", -1, 15, new LocationAM());
			locationManagerProxy.setGpsEnable(true);
		} else {
			mLocationText
					.setText(getString(R.string.engineer_location_layout_hint));
			// Fallback point; LocationAM writes these PSConfig values after each successful fix.
			mPoint = new AVGeoPoint(PSConfig.getInstance(mContext)
					.getLatitude(), PSConfig.getInstance(mContext)
					.getLongitude());
			initData();
		}
	}

	private void findEngineerList() {
		// Re-read before each query so a city changed elsewhere takes effect.
		mCityName = PSConfig.getInstance(mContext).getCity();

		System.out.println("mCityName==" + mCityName);
		mEngineerDatas.clear();
		EngineerControl.getInstance().getEngineerList(mCityName, mPoint,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> map, AVException e) {
						System.out.println("arg0==" + map);
						if (Utils.noException(e)) {
							// Published to the application so INIT_DATA can re-sort it without a
							// new request.
							mEngineerDatas = ParseUtil.getEngineerList(map);
							KFXiongApplication.mEngineerList = mEngineerDatas;
							findEngineerForPading();
						} else {
							showNoNetworkLayout();
						}
					}

				});
	}

	private void findEngineerForPading() {
		// A new adapter is built each time with the current mPoint.
		EngineerListAdapter engineerListAdapter = new EngineerListAdapter(
				mContext, mEngineerDatas, mPoint);
		mEngineerList.setAdapter(engineerListAdapter);
		engineerListAdapter.notifyDataSetChanged();

		mEngineerList.setVisibility(View.VISIBLE);
		mLocationLayout.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(LOADING_END);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps at positions at or beyond the data size are ignored.
		if (position < mEngineerDatas.size()) {
			mEngineer = mEngineerDatas.get(position);
			gotoEngineerDetailActivity();
		}
	}

	private void gotoEngineerDetailActivity() {
		Intent intent = new Intent(mContext, EngineerDetailActivity.class);
		intent.putExtra("engineerFlag", true);
		intent.putExtra("toengnnerinfo", mEngineer.getObjectId());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_layout_edi:
			// Continues only when Utils.checkUserAndGoToRegisterActivity returns true; the dialog
			// is closed in either branch of the callback.
			if (Utils.checkUserAndGoToRegisterActivity(mContext)) {
				mProgress = ProgressUtil.showDialog(mContext,
						getString(R.string.loading));
				getUserAddressList();
			}
			break;

		case R.id.btn_try_again:
			refrenshData();
			break;
		default:
			break;
		}

	}

	private void getUserAddressList() {

		UserAddressControl
				.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> map, AVException e) {
						if (Utils.noException(e)) {
							ProgressUtil.dismissDialog(mProgress);
							ArrayList<UserAddress> list = ParseUtil
									.parseUserAddressList(map);
							// With no saved addresses the user goes to the add screen; otherwise
							// to the choose screen. Both use request code 27.
							if (list.size() == 0) {
								gotoUserAddressAddActivity();
							} else {
								gotoUserAddressSetActivity();
							}
						} else {
							ProgressUtil.dismissDialog(mProgress);
							ToastUtil.show("获取地址失败");
						}

					}
				});

	}

	private void gotoUserAddressSetActivity() {
		Intent intent = new Intent(mContext, UserAddressSetActivity.class);
		intent.putExtra("fromLocation", true);
		startActivityForResult(intent, 27);

	}

	private void gotoUserAddressAddActivity() {
		Intent intent = new Intent(mContext, UserAddressAddActivity.class);
		intent.putExtra("fromLocation", true);
		startActivityForResult(intent, 27);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both address screens use request code 27. A result counts only when it is RESULT_OK
		// and carries data. Missing coordinates default to 0, so the point becomes (0, 0).
		if (requestCode == 27 && resultCode == Activity.RESULT_OK
				&& data != null) {
			mLocationAddressStr = data.getStringExtra("address")
					+ data.getStringExtra("addressDetail");
			mLat = data.getDoubleExtra("latitude", 0);
			mLon = data.getDoubleExtra("longitude", 0);
			mPoint = new AVGeoPoint(mLat, mLon);
			mLocationText.setText("预约地址:" + mLocationAddressStr);
			String id = data.getStringExtra("id");
			// A non-empty id that differs from mAddressId triggers a re-sort. Returning the same
			// address still updates mPoint and the text but keeps the current list order.
			if (!Utils.isEmpty(id) && !id.equals(mAddressId)) {
				mAddressId = id;
				mHandler.sendEmptyMessage(INIT_DATA);
			}

		}

	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// Hides the fragment's view whenever it is not the visible menu page.
		if (this.getView() != null)
			this.getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a dialog still showing when the fragment is destroyed.
		if (mProgress != null && mProgress.isShowing())
			ProgressUtil.dismissDialog(mProgress);
	}

	/* 获取当前定位信息监听 */
	class LocationAM implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (amapLocation != null) {
				System.out.println("onLocationChanged=="
						+ amapLocation.getAMapException().getErrorCode());
			}
			// An error code of 0 marks a successful fix. The coordinates are saved as floats, so
			// the PSConfig fallback keeps less precision than mPoint.
			if (amapLocation != null
					&& amapLocation.getAMapException().getErrorCode() == 0) {
				Double geoLat = amapLocation.getLatitude();
				Double geoLng = amapLocation.getLongitude();
				mPoint = new AVGeoPoint(geoLat, geoLng);
				PSConfig.getInstance(mContext).setLatitude(geoLat.floatValue());
				PSConfig.getInstance(mContext).setLongitude(
						geoLng.floatValue());
				mLocationText.setText("当前位置:"
						+ amapLocation.getStreet().toString().trim());
			}
			// Runs whether or not the fix succeeded, so a failed fix loads with whatever mPoint
			// already holds.
			initData();
		}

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

	}

	// Created without a Looper argument, so messages run on the thread that constructed the
	// fragment. This lets network callbacks post dialog changes back to it.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				mProgress = ProgressUtil.showDialog(mContext,
						getString(R.string.loading));
				break;

			case LOADING_END:
				ProgressUtil.dismissDialog(mProgress);
				break;
			case INIT_DATA:
				// Reuses the list from the last query instead of making a new request.
				mEngineerDatas = KFXiongApplication.mEngineerList;
				if (mPoint != null) {
					for (Engineer item : mEngineerDatas) {
						LatLng user_latlng = new LatLng(mPoint.getLatitude(),
								mPoint.getLongitude());
						LatLng engineer_latlng = new LatLng(item.getLocation()
								.getLatitude(), item.getLocation()
								.getLongitude());
						// Straight-line distance in metres. For example, two points 0.01 degrees
						// of latitude apart give about 1112 m.
						float distance = AMapUtils.calculateLineDistance(
								user_latlng, engineer_latlng);
						item.setDistance(distance);
					}
					// Distances are stored on each item first so the comparator can order the
					// shared list.
					Collections.sort(mEngineerDatas, new DistanceComparator());
				}

				// Rebinds with the new mPoint and closes the dialog.
				findEngineerForPading();
				break;
			default:
				break;
			}
		};
	};

}
