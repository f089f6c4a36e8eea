/*
 * Lets the user pick an engineer from a list and returns the picked engineer's id as this screen's
 * result. The intent supplies the currently chosen engineer id, a list of engineer ids and a
 * latitude/longitude. getEngineers fetches all of them once and parses them into mWorkEngineers.
 * filterEnginerrList then pages that list locally, ten at a time, into mEngineers.
 * calculateEngineerDistance keeps each new engineer within 20000 m of the given point as a
 * CheckItem in mCheckes, which the adapter shows. Reaching the footer while idle moves the cursor
 * and repeats the local paging. A row tap or the popup's commit button returns the id.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.EngineerAdapter;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class OrderInfoOtherEngineerActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Built anew each time an engineer's detail is shown; the popup's back button dismisses it.
	 */
	private PopupWindow popupWindow;
	private List<Engineer> mEngineers = new ArrayList<Engineer>();
	/**
	 * Read from the "id" extra and sent as-is to the single info request.
	 */
	private List<String> mEngineerIds;
	// 真正在上班的人
	private List<Engineer> mWorkEngineers = new ArrayList<Engineer>();
	private EngineerAdapter mEngineerAdapter;
	/**
	 * mPosition indexes mCheckes, not mEngineers, because engineers beyond 20000 m are dropped
	 * from mCheckes.
	 */
	private int mPosition, mLastItem;
	private String mEngineerId;
	private ListView mEngineerListView;
	/**
	 * Both fall back to 0.0 when the extras are absent and serve as the start point of every
	 * distance.
	 */
	private Double mLatitude, mLongitude;
	private DisplayImageOptions mImageOptions;
	private ProgressDialog mProgress;
	// 完整的工程师model
	private List<CheckItem> mCheckes = new ArrayList<CheckItem>();
	// listview foot

	private LinearLayout mLayoutListLoading, mLayoutListNull;

	// count
	private int mCursor;
	/**
	 * mCount is the local page size (10); mCursor is the index in mWorkEngineers where the newest
	 * page starts.
	 */
	private int mCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_engineer);
	}

	@Override
	protected void initView() {

		mBack.setOnClickListener(this);
		mLayoutListLoading = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_listloading, null);
		mLayoutListNull = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_listloading_null, null);
		mEngineerListView = (ListView) findViewById(R.id.engineer_list);
		mEngineerListView.setOnItemClickListener(this);
		mEngineerListView.setOnScrollListener(this);
		getIntentDatas();

	}

	private void getIntentDatas() {

		if (getIntent() != null) {

			mEngineerId = getIntent().getStringExtra("engineerId");
			mEngineerIds = getIntent().getStringArrayListExtra("id");
			mLatitude = getIntent()
					.getDoubleExtra("latitude", 0.0);
			mLongitude = getIntent().getDoubleExtra("longitude",
					0.0);

		}

		// Head images are cached in memory only, decoded as RGB_565 and scaled down by powers of
		// two.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head).cacheOnDisc(false)
				.cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		mCursor = 0;
		mCount = 10;

		// The dialog is dismissed in the request callback and again in initAdapter.
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		getEngineers();
	}

	/**
	 * Copies at most mCount engineers starting at mCursor; with 23 engineers, cursor 10 gives
	 * items 10-19, cursor 20 gives 20-22, and cursor 30 gives an empty list.
	 */
	private ArrayList<Engineer> filterEnginerrList() {

		int j = 0;
		ArrayList<Engineer> array = new ArrayList<Engineer>();
		for (int i = mCursor; i < mWorkEngineers.size(); i++) {
			if (j < mCount) {
				j++;
				array.add(mWorkEngineers.get(i));
			} else {
				break;
			}
		}
		return array;
	}

	/**
	 * The only network request; later pages come from mWorkEngineers without fetching again.
	 */
	private void getEngineers() {

		EngineerControl.getInstance().getEngineerInfoList(mEngineerIds,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> results,
							AVException error) {
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(error)) {
							mWorkEngineers = ParseUtil
									.getAvailableEngineers(results);

							ArrayList<Engineer> array = filterEnginerrList();
							// With no engineers the list stays empty and no adapter is created.
							if (array == null || array.size() == 0) {
								return;
							}

							mEngineers.addAll(array);

							// The loading footer appears only when there is more than one page,
							// for example 23 > 10.
							if (mEngineerListView.getFooterViewsCount() == 0
									&& mWorkEngineers.size() > mCount) {
								mEngineerListView.addFooterView(
										mLayoutListLoading, null, false);
							}

							calculateEngineerDistance();
						}

					}
				});
	}

	/**
	 * Each page appended to mEngineers is mCount long except the last, so starting at mCursor
	 * visits just the newest page; after a second page of 10 it scans indexes 10-19.
	 */
	private void calculateEngineerDistance() {

		for (int i = mCursor; i < mEngineers.size(); i++) {
			Engineer engineer = mEngineers.get(i);
			com.amap.api.maps.model.LatLng startPoint = new com.amap.api.maps.model.LatLng(
					mLatitude, mLongitude);
			com.amap.api.maps.model.LatLng endPoint = new com.amap.api.maps.model.LatLng(
					engineer.getLocation().getLatitude(), engineer
							.getLocation().getLongitude());
			float distance = AMapUtils
					.calculateLineDistance(startPoint, endPoint);

			// calculateLineDistance returns meters, so only engineers within 20 km are listed.
			if (distance <= 20000f) {
				engineer.setDistance(distance);
				CheckItem check = new CheckItem();
				// The engineer already chosen, given by the "engineerId" extra, starts checked.
				if (mEngineerId.equals(engineer.getObjectId())) {
					check.setCheck(true);
				} else
					check.setCheck(false);
				check.setObject(engineer);
				mCheckes.add(check);
			}

		}

		initAdapter();
	}

	/**
	 * The adapter is built once over mCheckes; later pages only notify it of the appended items.
	 */
	private void initAdapter() {
		ProgressUtil.dismissDialog(mProgress);
		if (mEngineerAdapter == null) {
			mEngineerAdapter = new EngineerAdapter(this, mCheckes,
					new AVGeoPoint(mLatitude, mLongitude));
			mEngineerAdapter.setOnClickListener(this);
			mEngineerListView.setAdapter(mEngineerAdapter);
		}

		mEngineerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head:
			// The head view's tag is read as the row's index into mCheckes.
			mPosition = Integer.valueOf(v.getTag().toString());
			showEngineerDetail((Engineer) mCheckes.get(mPosition).getObject());
			break;

		case R.id.btn_commit:
			gobackOrderInfoActivity();
			break;

		case R.id.btn_back:
			if (popupWindow.isShowing())
				popupWindow.dismiss();
			break;

		case R.id.back:
			this.finish();
			break;

		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Footers are added as non-selectable, so this position indexes mCheckes.
		mPosition = position;
		gobackOrderInfoActivity();
	}

	/**
	 * Shows the engineer's name, gender (1 shows the male label, anything else the female one),
	 * head image, order count, distance and description in a full-screen popup; commit returns the
	 * engineer at mPosition.
	 */
	private void showEngineerDetail(Engineer engineer) {

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = mLayoutInflater.inflate(R.layout.layout_engineer_detail,
				null);

		TextView name = (TextView) layout.findViewById(R.id.name);
		TextView gender = (TextView) layout.findViewById(R.id.gender);
		TextView orderCount = (TextView) layout.findViewById(R.id.orderCount);
		TextView location = (TextView) layout.findViewById(R.id.location);
		TextView serviceAddress = (TextView) layout
				.findViewById(R.id.service_address);
		TextView back = (TextView) layout.findViewById(R.id.btn_back);
		back.setOnClickListener(this);
		TextView commit = (TextView) layout.findViewById(R.id.btn_commit);
		commit.setOnClickListener(this);
		LinearLayout enginerLayout = (LinearLayout) layout
				.findViewById(R.id.engineer_layout);
		enginerLayout.setOnClickListener(this);
		ImageView head = (ImageView) layout.findViewById(R.id.head);

		name.setText(engineer.getName());
		if (engineer.getGender() == 1)
			gender.setText("男");
		else
			gender.setText("女");

		ImageLoader.getInstance().displayImage(engineer.getEngineerHead(),
				head, mImageOptions);
		orderCount.setText(String.format(
				getString(R.string.order_count),
				Integer.valueOf(engineer.getOrderCount())));
		String distance = Utils.computeDistance(engineer.getDistance());
		location.setText(Utils.object2String(distance));
		serviceAddress.setText(engineer.getDescription());
		popupWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER_VERTICAL, 0,
				0);
	}

	/**
	 * Puts the chosen engineer's object id in "engineerId", sets RESULT_OK and finishes this
	 * screen.
	 */
	private void gobackOrderInfoActivity() {
		Intent intent = new Intent();
		intent.putExtra("engineerId", ((AVObject) mCheckes.get(mPosition).getObject())
				.getObjectId());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Paging here is local: the cursor moves ahead by mCount and the next slice of mWorkEngineers
	 * is taken; an empty slice replaces the loading footer with the end-of-list footer.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		int index = mEngineerAdapter.getCount();

		if (mLastItem == index
				&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

			mCursor = mCursor + mCount;
			ArrayList<Engineer> array = filterEnginerrList();

			if (!Utils.listIsEmpty(array)) {
				mEngineers.addAll(array);
				if (mEngineerListView.getFooterViewsCount() == 0) {
					mEngineerListView.addFooterView(mLayoutListLoading, null,
							false);
				}
				calculateEngineerDistance();

			} else {
				if (mEngineerListView.getFooterViewsCount() != 0) {
					mEngineerListView.removeFooterView(mLayoutListLoading);
				}
				if (mEngineerListView.getFooterViewsCount() == 0) {
					mEngineerListView.addFooterView(mLayoutListNull, null,
							false);
				}
			}
		}
	}

	/**
	 * As in the order list, firstVisibleItem 3 with 8 visible rows gives mLastItem 10, the
	 * footer's index under 10 rows.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		mLastItem = firstVisibleItem + visibleItemCount - 1;
	}
}
