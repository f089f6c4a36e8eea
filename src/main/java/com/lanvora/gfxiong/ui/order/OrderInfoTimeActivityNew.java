/*
 * Lets the user pick a service time slot across several days and returns the choice to the calling
 * screen as an activity result. After the views are bound, it reads the request parameters from
 * the intent and asks OrderControl for 8 days of free times; each parsed day becomes one tab and
 * one ViewPager page, in the same order. Tapping a tab or swiping a page goes through
 * setCurrentView, which animates the cursor, recolours the tab titles and fills that page's grid
 * with the day's slots after a short delay. Submit uses the selected slot; when the screen was
 * opened from a product, it first fetches the available engineer ids, then builds the start and
 * end times and finishes with RESULT_OK.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.FreeTimeAdapter;
import com.lanvora.gfxiong.adapter.SelectTimeViewPageAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.interfaces.SelectTimeListener;
import com.lanvora.gfxiong.model.FreeTime;
import com.lanvora.gfxiong.model.FreeTimeItem;
import com.lanvora.gfxiong.model.TabTimeItem;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.CustomGridView;
import com.lanvora.gfxiong.widget.SyncHorizontalScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class OrderInfoTimeActivityNew extends BaseActivity implements View.OnClickListener {
	// viewpager
	private ViewPager vPager;
	/**
	 * Holds the tab views from rb_pages, so child index i is the tab for day i.
	 */
	private RadioGroup tab_content;
	private RelativeLayout rl_scroll;
	private RelativeLayout cursor_layout;
	private CustomGridView customGridView;
	// week text
	private TextView back_text;

	private String currentWeek;// 记录被选中的那个星期几(星期四，或星期m五)
	private String mCity;
	/**
	 * A quarter of the screen width; every tab gets this width, so the cursor covers exactly one
	 * tab.
	 */
	private int cursorWidth;// 游标宽度
	/**
	 * Defaults to -1 when the intent has no "period" extra.
	 */
	private int mPeriod;//一次服务的时间长度
	private Double mLatitude;
	private Double mLongitue;
	private String mEngineerId;
	private String mProductId;
	private ImageView leftImage, rightImage;

	/**
	 * X offset where the next cursor animation starts; it is updated after each tab change.
	 */
	private int mCurrentCheckedRadioLeft;// 当前被 选中的RadioButton距离左侧的距离
	private ProgressDialog mProgress;
	/**
	 * One entry per day, indexed the same as tabTimeItems, listViews and rb_pages.
	 */
	private List<FreeTime> mFreeTimes = new ArrayList<>();
	private Date mAppointTime;
	private TextView submit;
	/**
	 * Service length in minutes is mPeriod * mMultiplier, e.g. 60 * 2 = 120.
	 */
	private int mMultiplier;
	private int mEngineerStar;
	/**
	 * Filled from the "taxi" key of the free-time result and shown in the night-fee message.
	 */
	private String taxiStr;
	private ArrayList<TabTimeItem> tabTimeItems;
	/**
	 * Only assigned on the product path, so on the engineer path it is returned as null.
	 */
	private ArrayList<String> mEngineerIds;
	private boolean mFromProduct;
	private List<View> listViews = null;
	Handler handler = new Handler();
	/**
	 * Tab views; setCurrentView returns early when a position is at or beyond their count.
	 */
	private List<View> rb_pages = new ArrayList<>();
	/**
	 * Holds the one currently highlighted tab under the key "view", so it can be reset to the
	 * normal colour.
	 */
	private HashMap<String, View> tabMap = new HashMap<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info_time_new);

	}

	private SyncHorizontalScrollView mhsv;
	private LayoutInflater mInflater;
	private FreeTimeItem freeTimeItem;
	private LinearLayout msgLinearLayout;
	private FreeTimeAdapter mTimeAdapter;
	private SelectTimeViewPageAdapter selectTimeViewPageAdapter;

	@Override
	protected void initView() {
		mInflater = LayoutInflater.from(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1080 px wide display gives 270 px per tab, so four tabs fit on screen.
		cursorWidth = dm.widthPixels / 4;
		back_text = (TextView) mTitleBar.findViewById(R.id.back_text);
		submit = (TextView) mTitleBar.findViewById(R.id.submit);
		submit.setVisibility(View.VISIBLE);
		submit.setOnClickListener(this);
		back_text.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mTitleBar.setText("服务时间");
		mhsv = ((SyncHorizontalScrollView) findViewById(R.id.mhsv));
		rl_scroll = ((RelativeLayout) findViewById(R.id.rl_scroll));
		tab_content = ((RadioGroup) findViewById(R.id.tab_content));
		cursor_layout = ((RelativeLayout) findViewById(R.id.cursor_layout));
		leftImage = ((ImageView) findViewById(R.id.leftImage));
		rightImage = ((ImageView) findViewById(R.id.rightImage));

		vPager = ((ViewPager) findViewById(R.id.month_Pager));

		ViewGroup.LayoutParams cursor_Params = cursor_layout.getLayoutParams();
		cursor_Params.width = cursorWidth;// 设置游标宽度
		cursor_layout.setLayoutParams(cursor_Params);
		mhsv.setSomeParam(rl_scroll, this, leftImage, rightImage);
		setListener();
		// Must run before getFreeTimes, because the request is built from these fields.
		getIntentDatas();
		getFreeTimes();
	}
	
	private void getIntentDatas() {
		mCity = PSConfig.getInstance(this).getCity();
		if (getIntent() != null) {
			mPeriod = getIntent().getIntExtra("period", -1);
			mEngineerId = getIntent().getStringExtra("engineerId");
			mProductId = getIntent().getStringExtra("productId");
			mMultiplier = getIntent().getIntExtra("multiplier", 0);
			mEngineerStar = getIntent().getIntExtra("engineerStar", -1);
			mLatitude = getIntent().getDoubleExtra("latitude", 0);
			mLongitue = getIntent().getDoubleExtra("longitude", 0);
			mFromProduct = getIntent().getBooleanExtra("productFlag", false);

		}
	}

	/**
	 * Inflates one empty page per tab; the grid inside each page is filled only when that page
	 * becomes current.
	 */
	private void prepareViewPagerViews() {
		listViews = new ArrayList<View>();
		for (int i = 0; i < tabTimeItems.size(); i++) {
			View view = mInflater.inflate(R.layout.select_time_item_layout, null);
			listViews.add(view);

		}
		selectTimeViewPageAdapter = new SelectTimeViewPageAdapter(listViews);
		vPager.setAdapter(selectTimeViewPageAdapter);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			if (freeTimeItem == null) {
				ToastUtil.show("请选择时间");
				return;
			}
			// Only a slot whose state is above zero is submitted; otherwise the tap just logs.
			if (freeTimeItem.getState() > 0) {
				mAppointTime = freeTimeItem.getDate();
				if (mFromProduct) {
					mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
					// The progress dialog is dismissed inside the engineer-list callback.
					getEngineerIdForAppointTime();
				} else {
					changeStartAndEndTimeText();
				}
			}
			LogUtil.d("yu", "getState==" + freeTimeItem.getState() + "==getDate"
					+ Utils.Date2StringNoHaveDate(freeTimeItem.getDate())+"currentWeek"+currentWeek);
			break;

		}

	}
	
	// 选择时间调度算法
	private void getEngineerIdForAppointTime() {
		OrderControl.getInstance().getAvailableEngineerList(mProductId,
				new AVGeoPoint(mLatitude, mLongitue), mCity, mEngineerStar, mAppointTime, mMultiplier,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> result, AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						// The result is parsed only when Utils.noException(e) returns true.
						// Otherwise the dialog closes and the screen stays open.
						if (Utils.noException(e)) {
							mEngineerIds = ParseUtil.getFreeTimeItemEngineerIds(result);
							changeStartAndEndTimeText();
						}
					}
				});
	}

	/**
	 * End time is the appointment plus mPeriod * mMultiplier minutes, e.g. 14:00 with 60 * 2 gives
	 * 16:00.
	 */
	private void changeStartAndEndTimeText() {
		String startTime = Utils.Date2StringNoHaveDate(mAppointTime);
		Calendar endDate = Calendar.getInstance();
		endDate.setTime(mAppointTime);
		endDate.add(Calendar.MINUTE, mPeriod * mMultiplier);
		String endTime = Utils.Date2StringNoHaveDate(endDate.getTime());
		gobackOrderInfoActivity( startTime,endTime,currentWeek);
	}

	/**
	 * Hands the slot back to the caller as epoch millis, start and end text, the day label from
	 * currentWeek and the engineer ids, then closes.
	 */
	private void gobackOrderInfoActivity(String startTime,String endTime,String day) {
		Intent intent = new Intent();
		intent.putExtra("appointTime", mAppointTime.getTime());
		intent.putExtra("appointStartTime", startTime);
		intent.putExtra("appointDay", day);
		intent.putExtra("appointEndTime", endTime);
		intent.putStringArrayListExtra("id", mEngineerIds);
		setResult(RESULT_OK, intent);
		finish();
	}

	// 根据根据当前点，来推测可预约的时间段
	private void getFreeTimes() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		// On the product path the engineer id is cleared, so the query passes null instead.
		mEngineerId = mFromProduct ? null : mEngineerId;
		// Requests 8 days, and the parser below is given the same count.
		OrderControl.getInstance().getOrderFreeTime(mProductId, mEngineerId, new AVGeoPoint(mLatitude, mLongitue),
				mCity, 8, mEngineerStar, mMultiplier, new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> freetimeResult, AVException e) {
						LogUtil.d("yu", String.valueOf(freetimeResult));
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							mFreeTimes = ParseUtil.getFreeTimeEngineerItems(freetimeResult, 8);
							if (freetimeResult.containsKey("taxi")) {
								// Assumes the "taxi" value is an Integer.
								taxiStr = "" + ((Integer) freetimeResult.get("taxi")).intValue();
							}
							// With no days returned, no tabs or pages are built and the screen
							// stays empty.
							if (mFreeTimes != null && !mFreeTimes.isEmpty()) {
								initTimeData();
							}
						}
					}
				});
	}
	
	/**
	 * The first three days get the labels today, tomorrow and the day after; later days get their
	 * weekday name. The pages, tab views and RadioGroup children are built in that order, and then
	 * day 0 is selected.
	 */
	private void initTimeData() {
		tabTimeItems = new ArrayList<TabTimeItem>();
		int size = mFreeTimes.size();
		for (int i = 0; i < size; i++) {
			String week_day;
			String week_date = Utils.Date2StringMMDD(mFreeTimes.get(i).getStartTime());
			if (i == 0) {
				tabTimeItems.add(new TabTimeItem("今天", week_date));
			} else if (i == 1) {
				tabTimeItems.add(new TabTimeItem("明天", week_date));
			} else if (i == 2) {
				tabTimeItems.add(new TabTimeItem("后天", week_date));
			}else {
				week_day = Utils.DateToWeek(mFreeTimes.get(i).getStartTime());
				tabTimeItems.add(new TabTimeItem(week_day,week_date));
			}
			
		}
		prepareViewPagerViews();
		initTabContent();
		initTabValue();
		setCurrentView(0);
	}
	
	/**
	 * Shows one day: it moves the tab cursor, binds that page's grid and clears the previous
	 * selection.
	 */
	private void setCurrentView(final int position) {
		if (rb_pages == null || rb_pages.size() <= position) {
			return;
		}
		 setRadioButtonSelectEd(position); //让tabBar和头标滑动适配
		View view = listViews.get(position);
		customGridView = ((CustomGridView) view.findViewById(R.id.time_gv));  //必须每次都要去重新找到对应的view，才能保证当前显示的界面刷新数据成功
		customGridView.setAdapter(null);
		msgLinearLayout = ((LinearLayout) view.findViewById(R.id.msg));
		msgLinearLayout.setVisibility(View.GONE);
		// Resetting the selection means submit needs a new pick on each page.
		freeTimeItem = null;
		// The grid adapter for the day's slots is created 180 ms later through the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTimeAdapter = new FreeTimeAdapter(OrderInfoTimeActivityNew.this, mFreeTimes.get(position).getFreeTimeItems());
				customGridView.setAdapter(mTimeAdapter);
				mTimeAdapter.setSelectTimeListener(new SelectTimeListener() {

					@Override
					public void select(FreeTimeItem item) {
						// The chosen slot is kept in the field until the adapter reports another
						// item or another day's page is shown.
						freeTimeItem = item;
						if (freeTimeItem == null) {
							msgLinearLayout.setVisibility(View.GONE);
						} else {
							// Builds 22:00 on the slot's own date as the limit for the end of
							// service.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							String ymd = sdf.format(freeTimeItem.getDate());
							ymd = ymd + " " + "22:00:00";
							Calendar maxDate = Calendar.getInstance();
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date maxdate = null;
							try {
								maxdate = format.parse(ymd);
								maxDate.setTime(maxdate);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							Calendar endDate = Calendar.getInstance();
							endDate.setTime(freeTimeItem.getDate());
							endDate.add(Calendar.MINUTE, mPeriod * mMultiplier);
							// Example: slot at 21:00 and 60 minutes gives 22:00, so compareTo
							// returns 0 and the message stays hidden; with a multiplier of 2 the
							// end is 23:00, the result is negative and the fee message shows.
							int result = maxDate.compareTo(endDate);
							TextView taxi = ((TextView) msgLinearLayout.findViewById(R.id.taxi));
							if (result < 0) {
								msgLinearLayout.setVisibility(View.VISIBLE);
								taxi.setText("服务结束时间超过晚上10点,需加收" + taxiStr+"元夜间服务费");
							} else {
								msgLinearLayout.setVisibility(View.GONE);
							}
						}
					}
				});
				
			}
		}, 180);
	

	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		// A swipe then reaches setCurrentView through onPageSelected.
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void initTabContent() {
		for (int i = 0; i < tabTimeItems.size(); i++) {
			View view = mInflater.inflate(R.layout.week_item_view, null);
			setTabText(view, tabTimeItems.get(i).getWeek_day(),tabTimeItems.get(i).getWeek_date());
			// Each tab is cursorWidth wide, which keeps the tab positions in line with the cursor.
			view.setLayoutParams(new ViewGroup.LayoutParams(cursorWidth, ViewGroup.LayoutParams.MATCH_PARENT));
			view.setClickable(true);
			rb_pages.add(view);
		}
	}

	private void initTabValue() {
		// Cleared first so the tabs are not added twice to the RadioGroup.
		tab_content.removeAllViews();
		for (int i = 0; i < rb_pages.size(); i++) {
			View view = rb_pages.get(i);
			// Each listener keeps its own index, so a tap selects the matching day.
			view.setOnClickListener(new viewClick(i));
			tab_content.addView(rb_pages.get(i));
		}
		

	}

	// 头标
	private void setTabText(View view, String week_day_text,String week_date_text) {
		TextView week_day = (TextView) view.findViewById(R.id.week_day);
		TextView week_date = (TextView) view.findViewById(R.id.week_date);
		week_day.setText(week_day_text);
		week_date.setText(week_date_text);
		week_day.setTextColor(getResources().getColor(R.color.juli));
		week_date.setTextColor(getResources().getColor(R.color.juli));
	}

	// 点击生星期
	private void setRadioButtonSelectEd(int checkedId) {
		// Slides the cursor from the last tab's left edge to the new one over 150 ms; fillAfter
		// keeps it at the end position.
		TranslateAnimation translateAnimation = new TranslateAnimation(mCurrentCheckedRadioLeft, tab_content
				.getChildAt(checkedId).getLeft(), 0f, 0f);
		translateAnimation.setInterpolator(new LinearInterpolator());
		translateAnimation.setDuration(150);
		translateAnimation.setFillAfter(true);
		// The listener clears the old tab's colour when the animation starts and highlights the
		// new tab when it ends.
		translateAnimation.setAnimationListener(new TranslateAnimationListener(tab_content.getChildAt(checkedId)));
		cursor_layout.startAnimation(translateAnimation);
		// When the page actually changes, the ViewPager listener calls setCurrentView, which loads
		// that day's grid.
		vPager.setCurrentItem(checkedId);
		mCurrentCheckedRadioLeft = tab_content.getChildAt(checkedId).getLeft();
		// For tab index above 1 it scrolls by the tab's left minus the third tab's left, e.g. 1350
		// - 540 = 810 px for index 5 with 270 px tabs; indexes 0 and 1 use 0 - 540.
		mhsv.smoothScrollTo((checkedId > 1 ? tab_content.getChildAt(checkedId).getLeft() : 0)
				- tab_content.getChildAt(2).getLeft(), 0);
	}

	/**
	 * 第一个view标题颜色变化，并且之前tab选中标题颜色变化
	 * */
	private void titleAnimationBefore() {
		// Resets the previously highlighted tab to the normal colour; it does nothing before any
		// tab has been highlighted.
		View view = tabMap.get("view");
		if (view != null) {
			TextView week_day = (TextView) view.findViewById(R.id.week_day);
			TextView week_date = (TextView) view.findViewById(R.id.week_date);
			week_day.setTextColor(getResources().getColor(R.color.juli));
			week_date.setTextColor(getResources().getColor(R.color.juli));
		}
	}

	/**
	 * 第二个view标题颜色变化
	 * */
	private void titleAnimationAfter(View view) {
		if (view != null) {
			TextView week_day = (TextView) view.findViewById(R.id.week_day);
			TextView week_date = (TextView) view.findViewById(R.id.week_date);
			week_day.setTextColor(getResources().getColor(R.color.lignt_green));
			week_date.setTextColor(getResources().getColor(R.color.lignt_green));
			// currentWeek is set only here, when the animation ends, and it becomes the returned
			// appointDay.
			currentWeek = week_day.getText().toString();
		}

		// Stored even when null, which replaces the earlier highlighted tab.
		tabMap.put("view", view);
	}

	/**
	 * Tab tap handler that selects the day at its stored index.
	 */
	class viewClick implements View.OnClickListener {
		int position;

		public viewClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			LogUtil.d("yu", "position==" + position);
			setRadioButtonSelectEd(position);
		}

	}
	/**
	 * Ties the title recolouring to the cursor animation, so colours change as the slide starts
	 * and ends.
	 */
	class TranslateAnimationListener implements Animation.AnimationListener {

		View view;

		public TranslateAnimationListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			titleAnimationBefore();
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			titleAnimationAfter(view);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Only page selection matters here; the scroll callbacks are left empty.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			setCurrentView(position);
		}
	}
}
