/*
 * Shows a list of engineers near a service location and opens an engineer's detail screen when a
 * row is tapped. refrenshData picks the location source. With a logged-in user it uses the first
 * saved address, and otherwise a one-off location fix or cached coordinates. Every path ends in
 * initData. Loading is chained: engineers the user has used are fetched first and flagged, then
 * the general list for the city and point is fetched. removeDuplicate merges the two and hands the
 * result to the adapter and to KFXiongApplication. The progress dialog is driven through mHandler
 * messages, and picking a different address in the address screens triggers a reload through the
 * same handler.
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
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.EngineerListAdapterNew;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.controller.UserAddressControl;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.ui.address.UserAddressAddActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.base.BaseFragment;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 技师列表新版本
 */

@SuppressLint({ "HandlerLeak", "InflateParams" })
public class EngineerListFragmentNew extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final String TAG = "engineer";

	private ListView mEngineerList;

	private Activity mContext;

	private ProgressDialog mProgress;

	private String mCityName;

	private List<Engineer> allEngineerList;

	private View mView;

	// Point sent with both engineer queries and to the adapter; it stays null when no saved
	// address, location fix or cached coordinates are available.
	private AVGeoPoint mPoint = null;

	// Merged list that backs the adapter; onItemClick indexes into it, so it must match the rows
	// shown.
	private List<Engineer> mEngineerDatas = new ArrayList<Engineer>();

	private Engineer mEngineer;

	private LinearLayout mNoNetworkLayout;

	private RelativeLayout mLocationLayout;

	protected TextView mLocationText, mBtnAgain;

	// Message codes handled by mHandler: show the dialog, dismiss it, or reload the general
	// engineer list.
	private final int LOADING_START = 1;

	private final int LOADING_END = 2;

	private final int INIT_DATA = 3;

	// Engineers returned by the used-engineer query, each flagged as dating; they are placed ahead
	// of the general results.
	private List<Engineer> datingEngineerList;

	private String mLocationAddressStr;

	private Double mLat, mLon;

	// Object id of the address currently in use; onActivityResult compares against it to decide
	// whether to reload.
	private String mAddressId;

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mView = inflater.inflate(R.layout.fragment_engineerlist, null);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCityName = PSConfig.getInstance(mContext).getCity();
		MobclickAgent.onEvent(mContext, "statistics_engineer_list");
		HashMap<String, Object> map = new HashMap<String, Object>();
		ZhugeRequest.onEvent(mContext, "技师列表", map);
		mEngineerList = (ListView) mView.findViewById(R.id.engineer_lv);
		mEngineerList.setOnItemClickListener(this);
		mNoNetworkLayout = (LinearLayout) mView.findViewById(R.id.no_network);
		mBtnAgain = (TextView) mNoNetworkLayout.findViewById(R.id.btn_try_again);
		mBtnAgain.setOnClickListener(this);
		// The location bar and its text are looked up in the host activity rather than in this
		// fragment's view, so the activity layout must contain these ids.
		mLocationLayout = (RelativeLayout) mContext.findViewById(R.id.location_layout_edi);
		mLocationLayout.setOnClickListener(this);
		mLocationText = (TextView) mContext.findViewById(R.id.location_text);
	}

	/**
	 * 刷新页面
	 */
	public void refrenshData() {
		// Network is checked first so that neither the address query nor the location request is
		// started while offline.
		if (!Utils.isNetWorkAvailable(mContext)) {
			showNoNetworkLayout();
		} else if (AVUser.getCurrentUser() != null) {
			getUserAddress();
		} else {
			initGpsLayout();
		}
	}

	/**
	 * 显示无网络
	 */
	private void showNoNetworkLayout() {
		ProgressUtil.dismissDialog(mProgress);
		mHandler.sendEmptyMessage(LOADING_END);
		mEngineerList.setVisibility(View.GONE);
		mNoNetworkLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取用户地址
	 */
	private void getUserAddress() {
		mHandler.sendEmptyMessage(LOADING_START);
		UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, AVException e) {
				// This is the success path when Utils.noException returns true. Any other result
				// shows the no-network layout.
				if (Utils.noException(e)) {
					ArrayList<UserAddress> userAddressArrayList = ParseUtil.parseUserAddressList(result);
					if (!Utils.listIsEmpty(userAddressArrayList)) {
						// Only the first address in the list is used; when the list is empty,
						// device location is used instead.
						initLocationText(userAddressArrayList);
					} else {
						initLocation();
					}
				} else {
					ProgressUtil.dismissDialog(mProgress);
					showNoNetworkLayout();
				}
			}
		});
	}

	private void initGpsLayout() {
		// Offline: the hint text is shown and initData is called, and initData then falls through
		// to the no-network layout because it repeats the same check.
		if (!Utils.isNetWorkAvailable(mContext)) {
			mLocationText.setVisibility(View.VISIBLE);
			mLocationText.setText(getString(R.string.engineer_location_layout_hint));
			initData();
		} else {
			initLocation();
		}
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		if (Utils.isNetWorkAvailable(mContext)) {
			getUserUseEngineerList();
		} else {
			mHandler.sendEmptyMessage(LOADING_END);
			mEngineerList.setVisibility(View.GONE);
			mNoNetworkLayout.setVisibility(View.VISIBLE);
			mLocationLayout.setVisibility(View.GONE);
		}
	}

	private void initLocationText(List<UserAddress> userAddressArrayList) {
		if (userAddressArrayList.size() != 0) {
			// Name and detail are joined with no separator, e.g. name "Home" and detail "Room 5"
			// give "HomeRoom 5".
			mLocationAddressStr = userAddressArrayList.get(0).getName() + userAddressArrayList.get(0).getDetail();
			mLat = userAddressArrayList.get(0).getLatitude();
			mLon = userAddressArrayList.get(0).getLongitude();
			mAddressId = userAddressArrayList.get(0).getObjectId();
			LogUtil.d("yu", mLocationAddressStr);
			mLocationText.setVisibility(View.VISIBLE);
			mLocationText.setText("服务地址:" + mLocationAddressStr);
			mPoint = new AVGeoPoint(mLat, mLon);
			initData();
		}
	}

	/**
	 * 初始化定位
	 */
	private void initLocation() {
		// Only when both network and GPS are off are the coordinates cached by LocationAM reused.
		// A stored 0 for either value counts as no cache, so the point becomes null.
		if (!Utils.isNetWorkAvailable(mContext) && !Utils.isGpsEnable(mContext)) {
			LogUtil.d("yu", "点击");
			mLocationText.setText(getString(R.string.engineer_location_layout_hint));
			if ((PSConfig.getInstance(mContext).getLatitude() != 0) && (PSConfig.getInstance(mContext).getLongitude() != 0)) {
				mPoint = new AVGeoPoint(PSConfig.getInstance(mContext).getLatitude(), PSConfig.getInstance(mContext).getLongitude());
			} else {
				mPoint = null;
			}
			initData();
		} else {
			mLocationText.setText(getString(R.string.engineer_location_layout_hint));
			LocationManagerProxy locationManagerProxy = LocationManagerProxy.getInstance(mContext);
			// The request is asynchronous; LocationAM.onLocationChanged continues the flow and
			// calls initData whether or not the fix succeeds.
			locationManagerProxy.requestLocationData("lbs", -1, 15, new LocationAM());
			locationManagerProxy.setGpsEnable(true);
			LogUtil.d("yu", "有网，有GPS");
		}
	}

	private void findEngineerList() {
		mCityName = PSConfig.getInstance(mContext).getCity();
		allEngineerList = new ArrayList<Engineer>();
		// Runs after the used-engineer query finishes, or from INIT_DATA, so datingEngineerList is
		// already set when removeDuplicate runs.
		EngineerControl.getInstance().getEngineerList(mCityName, mPoint, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, AVException exception) {
				if (Utils.noException(exception)) {
					allEngineerList = ParseUtil.getEngineerList(result);
					removeDuplicate();
				} else {
					showNoNetworkLayout();
				}
			}
		});
	}

	/**
	 * 移除重复技师
	 */
	private void removeDuplicate() {
		mEngineerDatas = new ArrayList<Engineer>();
		if ((allEngineerList == null || allEngineerList.isEmpty()) && datingEngineerList != null) {
			// With no general results, the list is just the dating engineers (none before a full load).
			mEngineerDatas.addAll(datingEngineerList);
		}
		// Deduplication only runs when both lists have entries. Otherwise the general list is
		// appended unchanged below.
		if (allEngineerList == null || allEngineerList.isEmpty() || datingEngineerList == null || datingEngineerList.isEmpty()) {

		} else {
			mEngineerDatas.addAll(datingEngineerList);
			final int datingsize = datingEngineerList.size();
			Iterator<Engineer> iterator = allEngineerList.iterator();
			while (iterator.hasNext()) {
				Engineer engineer = iterator.next();
				for (int i = 0; i < datingsize; i++) {
					Engineer datingEngineer = datingEngineerList.get(i);
					// Matching is by object id. For example, general [A, B, C] and dating [B]
					// leave general as [A, C], and the final list is [B(dating), A, C].
					if (datingEngineer.getObjectId().equals(engineer.getObjectId())) {
						iterator.remove();
						break;
					}
				}
			}
		}
		mEngineerDatas.addAll(allEngineerList);
		// The merged list is also published on the application object, which shares this same list
		// instance.
		KFXiongApplication.mEngineerList = mEngineerDatas;
		findEngineerForPading();
	}

	private void getUserUseEngineerList() {
		mCityName = PSConfig.getInstance(mContext).getCity();
		datingEngineerList = new ArrayList<Engineer>();
		EngineerControl.getInstance().getUserUseEngineerList(mCityName, mPoint, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, AVException exception) {
				// Results are parsed only when Utils.noException returns true. Otherwise
				// datingEngineerList stays the empty list from above and the general list is still
				// loaded.
				if (Utils.noException(exception)) {
					datingEngineerList = ParseUtil.getEngineerList(result);
					final int size = datingEngineerList.size();
					for (int i = 0; i < size; i++) {
						datingEngineerList.get(i).setIsDating(true);
					}
				}
				// The general list is requested even when this query fails, so a failed
				// used-engineer query never blocks the page.
				findEngineerList();
			}
		});
	}

	/**
	 * 设置适配器并显示列表
	 */
	private void findEngineerForPading() {
		// A new adapter is built on every load with the current point, instead of the old adapter
		// being updated.
		EngineerListAdapterNew engineerListAdapter = new EngineerListAdapterNew(mContext, mEngineerDatas, mPoint);
		mEngineerList.setAdapter(engineerListAdapter);
		engineerListAdapter.notifyDataSetChanged();
		mEngineerList.setVisibility(View.VISIBLE);
		mLocationLayout.setVisibility(View.VISIBLE);
		mHandler.sendEmptyMessage(LOADING_END);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only positions inside the data list open the detail screen; any other row position is
		// ignored.
		if (position < mEngineerDatas.size()) {
			mEngineer = mEngineerDatas.get(position); // 取出选中的技师的信息
			gotoEngineerDetailActivity();
		}
	}

	/**
	 * 跳转到详细技师界面
	 */
	private void gotoEngineerDetailActivity() {
		Intent intent = new Intent(mContext, EngineerDetailActivity.class);
		intent.putExtra("engineerFlag", true);
		// Only the engineer's object id is passed on, not the Engineer object itself.
		intent.putExtra("toengnnerinfo", mEngineer.getObjectId());
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_layout_edi:
			// The address screens open only if the user check passes; the dialog shown here is
			// dismissed in getUserAddressList's callback.
			if (Utils.checkUserAndGoToRegisterActivity(mContext)) {
				mProgress = ProgressUtil.showDialog(mContext, getString(R.string.loading));
				getUserAddressList();
			}
			break;
		case R.id.btn_try_again:
			refrenshData();
		default:
			break;
		}
	}

	/**
	 * 获取用户地址列表
	 */
	private void getUserAddressList() {
		UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> result, AVException e) {
				if (Utils.noException(e)) {
					ProgressUtil.dismissDialog(mProgress);
					ArrayList<UserAddress> userAddressList = ParseUtil.parseUserAddressList(result);
					// With no saved address the user is sent to add one, and otherwise to choose
					// one; both screens use request code 27, which onActivityResult checks.
					if (userAddressList.size() == 0) {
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

	/**
	 * 跳转到地址选择界面
	 */
	private void gotoUserAddressSetActivity() {
		Intent intent = new Intent(mContext, UserAddressSetActivity.class);
		intent.putExtra("fromLocation", true);
		startActivityForResult(intent, 27);
	}

	/**
	 * 跳转到添加地址界面
	 */
	private void gotoUserAddressAddActivity() {
		Intent intent = new Intent(mContext, UserAddressAddActivity.class);
		intent.putExtra("fromLocation", true);
		startActivityForResult(intent, 27);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 27 && resultCode == Activity.RESULT_OK && data != null) {
			// Missing coordinates default to 0. The label and point are updated on every
			// successful result, even when no reload follows.
			mLocationAddressStr = data.getStringExtra("address") + data.getStringExtra("addressDetail");
			mLat = data.getDoubleExtra("latitude", 0);
			mLon = data.getDoubleExtra("longitude", 0);
			mPoint = new AVGeoPoint(mLat, mLon);
			mLocationText.setText("预约地址:" + mLocationAddressStr);
			String id = data.getStringExtra("id");
			// A reload happens only when a non-empty id differs from the current address. Picking
			// the same address again updates the text but keeps the list.
			if(!Utils.isEmpty(id)&&!id.equals(mAddressId)){
				mAddressId = id;
				// INIT_DATA reloads only the general list and merges it with the dating list kept
				// from the previous load.
				mHandler.sendEmptyMessage(INIT_DATA);
			}
		}
	}

	class LocationAM implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			System.out.println("onLocationChanged==" + (amapLocation != null ? amapLocation.getAMapException().getErrorCode() : null));
			// Error code 0 is treated as a successful fix. Coordinates are cached as floats so
			// initLocation can reuse them when both network and GPS are off.
			if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
				Double geoLat = amapLocation.getLatitude();
				Double geoLng = amapLocation.getLongitude();
				mPoint = new AVGeoPoint(geoLat, geoLng);
				PSConfig.getInstance(mContext).setLatitude(geoLat.floatValue());
				PSConfig.getInstance(mContext).setLongitude(geoLng.floatValue());
				mLocationText.setVisibility(View.VISIBLE);
				mLocationText.setText("当前位置:" + amapLocation.getStreet().toString().trim());
			}
			// Called even when the fix fails, so the list still loads with whatever mPoint was
			// already set.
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

	/**
	 * 菜单可见性变化时同步显示或隐藏视图
	 */
	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		if (getView() != null) {
			// Hides the whole fragment view while its menu is not visible, and shows it again when
			// the menu becomes visible.
			getView().setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// mLocationText belongs to the host activity, so it is hidden here to stop it staying on
		// screen after this fragment is destroyed.
		mLocationText.setVisibility(View.GONE);
		if (mProgress != null && mProgress.isShowing()) {
			ProgressUtil.dismissDialog(mProgress);
		}
	}

	/**
	 * 显示/隐藏加载框,以及地址变化后重新请求技师列表
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				// The dialog is stored in mProgress, which is also used by the location-bar click.
				// LOADING_END dismisses whichever dialog was stored there most recently.
				mProgress = ProgressUtil.showDialog(mContext, getString(R.string.loading));
				break;
			case LOADING_END:
				ProgressUtil.dismissDialog(mProgress);
				break;
			case INIT_DATA:
				findEngineerList();
				break;
			}
		};
	};
}
