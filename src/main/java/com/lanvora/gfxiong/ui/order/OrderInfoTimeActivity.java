/*
 * Lets the user pick an appointment slot from free times fetched for four days, then returns the
 * chosen start, end, day label and, when opened from a product, the engineer ids to the calling
 * activity. initView finds the views and reads the intent extras, which starts getFreeTimes; its
 * callback fills mFreeTimes and reveals the slot grid. The four day layouts act as tabs, and their
 * selected state is what chooseDate reads back whenever a grid cell or day name is needed. Tapping
 * an open slot either returns at once or first asks the server which engineers are free at that
 * time.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.FreeTimeAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.model.FreeTime;
import com.lanvora.gfxiong.model.FreeTimeItem;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.CustomListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 订单信息选择时间界面
 * 
 */
@SuppressLint("HandlerLeak")
public class OrderInfoTimeActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button mNext;
	private GridView mTimeGrid;
	private TextView mAppointTimeText;
	private CustomListView mEngineerList;
	private TextView mFourInfoText;
	private LinearLayout mLayoutOneInfo;
	private LinearLayout mLayoutTwoInfo;
	private LinearLayout mLayoutThreeInfo;
	private LinearLayout mLayoutFourInfo;
	private LinearLayout mTimeLayout;
	private FreeTimeAdapter mTimeAdapter;
	/**
	 * One FreeTime per day, indexed 0 to 3 in the same order as the four day tabs; the fetch
	 * callback replaces the whole list.
	 */
	private List<FreeTime> mFreeTimes = new ArrayList<FreeTime>();
	/**
	 * Set when an open slot is tapped; later used to compute the end time and returned as epoch
	 * milliseconds.
	 */
	private Date mAppointTime;
	private String mEngineerId;
	private String mProductId;
	/**
	 * Multiplied by mPeriod to give the appointment length in minutes; defaults to 0 when the
	 * extra is missing, which gives a zero-length slot.
	 */
	private int mMultiplier;
	private int mPeriod;
	private Double mLatitude;
	private Double mLongitue;
	private int mEngineerStar;
	private String mCity;
	private ProgressDialog mProgress;
	/**
	 * Filled only in the product flow; otherwise it stays null and null is what the result intent
	 * carries.
	 */
	private ArrayList<String> mEngineerIds;
	private boolean mFromProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info_time);
	}

	@Override
	protected void initView() {

		mBack.setOnClickListener(this);
		mAppointTimeText = (TextView) findViewById(R.id.appoint_time);
		mAppointTimeText.setOnClickListener(this);
		mNext = (Button) findViewById(R.id.next);
		mNext.setOnClickListener(this);
		mEngineerList = (CustomListView) findViewById(R.id.engineer_list);
		mEngineerList.setOnItemClickListener(this);

		mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
		mLayoutOneInfo = (LinearLayout) findViewById(R.id.time_one_info);
		mLayoutOneInfo.setOnClickListener(this);
		// Day one starts selected so chooseDate returns 0 before any tab is tapped, matching the
		// grid that initTimeData first shows.
		mLayoutOneInfo.setSelected(true);
		mLayoutTwoInfo = (LinearLayout) findViewById(R.id.time_two_info);
		mLayoutTwoInfo.setOnClickListener(this);
		mLayoutThreeInfo = (LinearLayout) findViewById(R.id.time_three_info);
		mLayoutThreeInfo.setOnClickListener(this);
		mLayoutFourInfo = (LinearLayout) findViewById(R.id.time_four_info);
		mLayoutFourInfo.setOnClickListener(this);
		mFourInfoText = (TextView) findViewById(R.id.time_four_info_text);
		mTimeGrid = (GridView) findViewById(R.id.time_gv);
		mTimeGrid.setOnItemClickListener(this);
		// Must run after the views are found, because the fetch it starts touches mTimeLayout,
		// mFourInfoText and mTimeGrid in its callback.
		getIntentDatas();
	}
	
	private void getIntentDatas() {
		mCity = PSConfig.getInstance(this).getCity();
		if (getIntent() != null) {
			// Defaults to -1 when absent; with a non-zero multiplier that yields an end time
			// before the start.
			mPeriod = getIntent().getIntExtra("period", -1);
			mEngineerId = getIntent().getStringExtra("engineerId");
			mProductId = getIntent().getStringExtra("productId");
			mMultiplier = getIntent().getIntExtra("multiplier", 0);
			mEngineerStar = getIntent().getIntExtra("engineerStar", -1);
			mLatitude = getIntent().getDoubleExtra("latitude", 0);
			mLongitue = getIntent().getDoubleExtra("longitude", 0);
			mFromProduct = getIntent().getBooleanExtra("productFlag", false);
			// The fetch starts only when an intent is present, so without one the time layout
			// stays hidden.
			getFreeTimes();
		}
	}

	/**
	 * 初始化时间数据
	 */
	private void initTimeData() {
		mTimeLayout.setVisibility(View.VISIBLE);
		// The fourth tab is labelled with the weekday of the fourth day's start;
		// switchAppointDateName returns the same text for day 3.
		String week = Utils.DateToWeek(mFreeTimes.get(3).getStartTime());
		mFourInfoText.setText(week);
		mTimeAdapter = new FreeTimeAdapter(this, mFreeTimes.get(0).getFreeTimeItems());
		mTimeGrid.setAdapter(mTimeAdapter);
		checkFullTime(0);
	}

	@Override
	public void onClick(View v) {

		// Each day tab clears all four selections before selecting itself, so exactly one stays
		// selected for chooseDate, then loads that day's slots.
		switch (v.getId()) {
		case R.id.time_one_info:
			resetState();
			mLayoutOneInfo.setSelected(true);
			checkFullTime(0);
			break;
		case R.id.time_two_info:
			resetState();
			mLayoutTwoInfo.setSelected(true);
			checkFullTime(1);
			break;
		case R.id.time_three_info:
			resetState();
			mLayoutThreeInfo.setSelected(true);
			checkFullTime(2);
			break;
		case R.id.time_four_info:
			resetState();
			mLayoutFourInfo.setSelected(true);
			checkFullTime(3);
			break;

		case R.id.back:
			finish();
			break;
		}
	}
	
	/**
	 * 确定选择哪一天
	 * @param position
	 */
	private void checkFullTime(int position) {
		// A fresh adapter is built on every switch instead of updating the existing one.
		mTimeAdapter = new FreeTimeAdapter(this, mFreeTimes.get(position).getFreeTimeItems());
		mTimeGrid.setAdapter(mTimeAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The grid shows only the selected day's items, so the clicked position indexes that day's
		// list.
		int num = chooseDate();
		FreeTimeItem item = mFreeTimes.get(num).getFreeTimeItems().get(position);
		// Only items with state 1 react; taps on any other state are ignored.
		if (item.getState() == 1) {
			mAppointTime = item.getDate();
			// In the product flow the engineer list must arrive before returning; the dialog shown
			// here is dismissed in that request's callback.
			if (mFromProduct) {
				mProgress = ProgressUtil.showDialog(this,
						getString(R.string.loading));
				getEngineerIdForAppointTime();
			} else {
				changeStartAndEndTimeText();
			}
		}
	}
	
	/**
	 * 获取空闲的时间
	 */
	private void getFreeTimes() {
		mProgress = ProgressUtil.showDialog(this,
				getString(R.string.loading));
		// In the product flow the engineer id is cleared, so the free-time query is not tied to a
		// single engineer.
		mEngineerId = mFromProduct ? null : mEngineerId;
		// Asks for 4 days; the same count is passed to the parser so the list lines up with the
		// four tabs.
		OrderControl.getInstance().getOrderFreeTime(mProductId, mEngineerId,
				new AVGeoPoint(mLatitude, mLongitue), mCity, 4, mEngineerStar,
				mMultiplier, new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> result,
							AVException e) {
						// Dismissed on success and on error alike; on error nothing else happens
						// and the grid stays hidden.
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							mFreeTimes = ParseUtil.getFreeTimeEngineerItems(
									result, 4);
							// An empty result leaves the time layout hidden.
							if (mFreeTimes.size() != 0) {
								initTimeData();
							}
						}
					}
				});
	}

	/**
	 * 获取指定时间可接单的工程师
	 */
	private void getEngineerIdForAppointTime() {
		OrderControl.getInstance().getAvailableEngineerList(mProductId,
				new AVGeoPoint(mLatitude, mLongitue), mCity, mEngineerStar,
				mAppointTime, mMultiplier,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> result,
							AVException e) {
						// On failure the dialog closes and the activity stays open, so the user
						// can tap another slot.
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							mEngineerIds = ParseUtil
									.getFreeTimeItemEngineerIds(result);
							changeStartAndEndTimeText();
						}
					}
				});
	}

	private void changeStartAndEndTimeText() {
		String startTime = Utils.Date2StringNoHaveDate(mAppointTime);
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(mAppointTime);
		// End equals start plus mPeriod times mMultiplier minutes, e.g. period 30 and multiplier 3
		// at 10:00 give 11:30; Calendar carries past midnight.
		endDate.add(Calendar.MINUTE, mPeriod * mMultiplier);
		String endTime = Utils.Date2StringNoHaveDate(endDate.getTime());
		String day = switchAppointDateName();
		gobackOrderInfoActivity(startTime, endTime, day);
	}

	/**
	 * 转换 选择的今天明天 为具体的日期
	 * @return
	 */
	private String switchAppointDateName() {
		// The empty fallback is never returned, since chooseDate only yields 0 to 3.
		String str = "";
		String week = Utils.DateToWeek(mFreeTimes.get(3).getStartTime());
		switch (chooseDate()) {
		case 0:
			str = "今天";
			break;
		case 1:
			str = "明天";
			break;
		case 2:
			str = "后天";
			break;
		case 3:
			str = week;
			break;
		}
		return str;
	}

	/**
	 * 重置日期选择状态
	 */
	private void resetState() {
		
		mLayoutOneInfo.setSelected(false);
		mLayoutTwoInfo.setSelected(false);
		mLayoutThreeInfo.setSelected(false);
		mLayoutFourInfo.setSelected(false);
	}

	/**
	 * 判断选择的哪一天
	 * @return
	 */
	private int chooseDate() {
		
		// Stays 0 when no tab is selected.
		int position = 0; // 选中日期的位置
		if (mLayoutOneInfo.isSelected()) {
			position = 0;
		} else if (mLayoutTwoInfo.isSelected()) {
			position = 1;
		} else if (mLayoutThreeInfo.isSelected()) {
			position = 2;
		} else if (mLayoutFourInfo.isSelected()) {
			position = 3;
		}
		return position;
	}
	
	/**
	 * 返回上一级界面传递时间值
	 * @param startTime
	 * @param endTime
	 * @param day
	 */
	private void gobackOrderInfoActivity(String startTime, String endTime, String day) {
		Intent intent = new Intent();
		// Sent as epoch milliseconds so the caller can rebuild the Date.
		intent.putExtra("appointTime", mAppointTime.getTime());
		intent.putExtra("appointStartTime", startTime);
		intent.putExtra("appointDay", day);
		intent.putExtra("appointEndTime", endTime);
		intent.putStringArrayListExtra("id",
				mEngineerIds);
		// RESULT_OK with the extras, then finish hands control back to the activity that started
		// this one for a result.
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
