/*
 * Lets the user pick a coupon for an order and hands the choice back to the screen that started
 * it. initView reads the order's details from the launching intent and requests the usable coupons
 * through UserControl. The callback refills mWorkableCoupons, and updateViews marks the coupon
 * whose id matches mCheckedCouponId before attaching a fresh adapter. Entering a code activates
 * it, and a result of 0 reloads the list. Tapping a row returns that coupon's id and title with
 * result code 24 and finishes, while resetView hides the list, empty and no-network layouts before
 * each new state is shown.
 */
package com.lanvora.gfxiong.ui.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.Common;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 优惠券选择Activity
 * 
 */
@SuppressLint("InflateParams")
public class ChooseCouponActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/** 布局中的网络异常布局 */
	private LinearLayout mLayoutNoNetwork;
	/** 网络异常重试按钮 */
	private TextView mAgain;
	/** 优惠券为空 */
	private LinearLayout mLayoutNoCoupon;
	/** 优惠券编码 */
	private EditText mCouponEdit;
	/** 提交按钮 */
	private TextView mCommit;
	/** 可用优惠券列表 */
	private ListView mList;
	/** 优惠券列表适配器 */
	private ChooseCouponAdapter mAdapter;
	/** 可用优惠券列表 */
	private List<Coupon> mWorkableCoupons = new ArrayList<Coupon>();
	/** 阮客Id */
	private String mEngineerId;
	/** 产品Id */
	private String mProductId;
	/** 订单Id */
	private String mOrderId;
	/** 优惠券Id */
	private String mCouponId;
	/** 已选中的优惠券的Id */
	private String mCheckedCouponId;
	/** 订单的预约时间 */
	private Date mAppointTime;
	/** 订单价格信息 */
	private OrderPriceInfo mOrderPriceInfo;
	/** 进度条 */
	private ProgressDialog mProgress;
	/** 订单的选项信息 */
	private HashMap<String, Object> mSelectOptions = new HashMap<String, Object>();
	/** 是否为其他订单 */
	private boolean mOtherOrderFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_coupon);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);
		mLayoutNoNetwork = (LinearLayout) findViewById(R.id.no_network);
		mAgain = (TextView) mLayoutNoNetwork
				.findViewById(R.id.btn_try_again);
		mAgain.setOnClickListener(this);
		mLayoutNoCoupon = (LinearLayout) findViewById(R.id.my_coupon_no_coupon);
		mCouponEdit = (EditText) findViewById(R.id.coupon_code);
		mCommit = (TextView) findViewById(R.id.coupon_commit);
		mCommit.setOnClickListener(this);
		mList = (ListView) findViewById(R.id.coupon_lv);
		mList.setOnItemClickListener(this);
		// The adapter wraps the same mWorkableCoupons instance but is not attached here;
		// updateViews builds and attaches a new one once data arrives.
		mAdapter = new ChooseCouponAdapter(this, mWorkableCoupons);
		if (getIntent() != null) {
			mEngineerId = getIntent().getStringExtra("engineerId");
			mProductId = getIntent().getStringExtra("productId");
			mOrderId = getIntent().getStringExtra("orderId");
			mCouponId = getIntent().getStringExtra("couponId");
			mCheckedCouponId = getIntent().getStringExtra("checkedCouponId");
			mOrderPriceInfo = (OrderPriceInfo) getIntent().getSerializableExtra(
					"orderPriceInfo");
			// A missing appointTime extra yields 0, so mAppointTime becomes the epoch date rather
			// than null.
			long time = getIntent().getLongExtra("appointTime", 0);
			mAppointTime = new Date(time);
			// If the options extra is absent, getSerializableExtra returns null and replaces the
			// empty map the field started with.
			mSelectOptions = (HashMap<String, Object>) getIntent()
					.getSerializableExtra("options");
			mOtherOrderFlag = getIntent()
					.getBooleanExtra("otherOrder", false);
		}
		mWorkableCoupons.clear();
		// Offline, nothing is requested and only the no-network layout appears; its retry button
		// checks the network again.
		if (Utils.isNetWorkAvailable(this)) {
			requestAvailableCoupon();
		} else {
			mLayoutNoNetwork.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coupon_commit:
			String code = mCouponEdit.getText().toString();
			// An empty code only shows a toast; the progress dialog is opened only when a request
			// is sent, and activeCoupon's callback dismisses it.
			if (!Utils.isEmpty(code)) {
				mProgress = ProgressUtil.showDialog(ChooseCouponActivity.this,
						getString(R.string.loading));
				activeCoupon(code);
			} else {
				ToastUtil.show(getString(R.string.please_input_code));
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.btn_try_again:
			// Retry does nothing while still offline, and the no-network layout stays visible
			// until a successful response calls resetView.
			if (Utils.isNetWorkAvailable(this)) {
				requestAvailableCoupon();
			}
			break;
		}
	}

	/**
	 * 获取可用优惠券数据
	 */
	private void requestAvailableCoupon() {
		mProgress = ProgressUtil.showDialog(ChooseCouponActivity.this, getString(R.string.loading));
		// An empty coupon id is normalised to null before the request, so "" is sent as null.
		mCouponId = Utils.isEmpty(mCouponId) ? null : mCouponId;
		// mOrderPriceInfo must have been supplied in the intent, since its multiplier is read
		// here.
		UserControl.getMyAvailableCoupon(this, mOtherOrderFlag, 
				mOrderPriceInfo.getMultiplier(), 
				mAppointTime, mProductId, mEngineerId, mOrderId, mCouponId, mSelectOptions, new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> data, AVException exception) {
				// The dialog is dismissed for errors as well, but on an error the layouts are left
				// exactly as they were.
				ProgressUtil.dismissDialog(mProgress);
				if(Utils.noException(exception)){
					ArrayList<Coupon> temp = ParseUtil.getUserAvailableCoupon(data);
					mWorkableCoupons.clear();
					// Both a null and an empty result hide the list and the no-network layout,
					// then show the empty layout. Coupons hide both layouts and show the list.
					if (temp == null || temp.size() == 0) {
						resetView();
						mLayoutNoCoupon.setVisibility(View.VISIBLE);
					} else {
						resetView();
						mWorkableCoupons.addAll(temp);
						updateViews();
					}
				}
			}
		});
	}

	/**
	 * 刷新界面
	 */
	private void updateViews() {
		ProgressUtil.dismissDialog(mProgress);
		if (mWorkableCoupons.size() != 0) {
			for (int i = 0; i < mWorkableCoupons.size(); i++) {
				// equals is called on the coupon id, so a null mCheckedCouponId simply leaves
				// every coupon unchosen (0).
				if (mWorkableCoupons.get(i).getObjectId().equals(mCheckedCouponId)) {
					mWorkableCoupons.get(i).setChoose(1);
				} else {
					mWorkableCoupons.get(i).setChoose(0);
				}
			}
			// A new adapter is built on every refresh rather than notifying the existing one.
			mAdapter = new ChooseCouponAdapter(this, mWorkableCoupons);
			mList.setAdapter(mAdapter);
			mList.setVisibility(View.VISIBLE);
		} else {
			mLayoutNoCoupon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 优惠券激活
	 * 
	 * @param code
	 * 激活码
	 */
	private void activeCoupon(String code) {
		UserControl.getCouponActive(code, new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> data, AVException exception) {
				ProgressUtil.dismissDialog(mProgress);
				if(Utils.noException(exception)){
					LogUtil.d("yu", "json:" + data.toString());
					int result = ParseUtil.getCouponActive(data);
					// Only a result of 0 reloads the list, which also opens a new progress dialog;
					// any other result leaves the screen unchanged.
					if (result == 0) {
						requestAvailableCoupon();
					}
				}
			}
		});
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mWorkableCoupons directly, which matches the rows because the
		// adapter reads that same list.
		gobackOrderInfoActivity(position);
	}

	/**
	 * 重置数据
	 */
	private void resetView() {
		// Callers make exactly one of these views visible again afterwards.
		mList.setVisibility(View.GONE);
		mLayoutNoNetwork.setVisibility(View.GONE);
		mLayoutNoCoupon.setVisibility(View.GONE);
	}

	/**
	 * 优惠券列表的适配器
	 */
	private class ChooseCouponAdapter extends BaseAdapter {
		/** 上下文 */
		private Activity mContext;
		/** 数据源 */
		private List<Coupon> mDatas;

		public ChooseCouponAdapter(Activity context, List<Coupon> list) {
			super();
			mContext = context;
			mDatas = list;
		}

		@Override
		public int getCount() {
			// A null source list shows as zero rows.
			return mDatas == null ? 0 : mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas == null ? null : mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled row views are reused; only the inflate happens once per view.
			Coupon item = mDatas.get(position);
			if (view == null) {
				view = mContext.getLayoutInflater().inflate(
						R.layout.item_coupon_dialog, null);
			}
			TextView conponType = ViewHolder
					.get(view, R.id.coupon_hint);
			TextView title = ViewHolder
					.get(view, R.id.coupon_title);
			TextView price = ViewHolder
					.get(view, R.id.coupon_price);
			TextView peroidDate = ViewHolder.get(
					view, R.id.coupon_peroid_date);
			ImageView check = ViewHolder
					.get(view, R.id.coupon_radio);
			// recycled views must not keep a previous item's selection
			check.setSelected(item.getChoose() == 1);
			Calendar newDate = Calendar.getInstance();
			newDate.setTime(item.getExpireAt());
			Calendar nowDate = Calendar.getInstance();
			Date nowdate = new Date();
			nowDate.setTime(nowdate);
			// Remaining days are the millisecond gap divided by Common.ONEDAY_TIMES and rounded
			// up, so a gap of 1.2 days shows 2 days.
			int day = (int) Math.ceil((double) (newDate.getTime().getTime() - nowDate
					.getTime().getTime()) / Common.ONEDAY_TIMES);
			// A coupon expired by less than a day gives ceil of a value in (-1, 0], which is 0 and
			// is shown as 1; earlier expiries stay negative.
			if (day == 0) {
				day = 1;
			}
			// The hint label is only made visible here when the coupon has a hint.
			if (!Utils.isEmpty(item.getHint())) {
				conponType.setText(item.getHint());
				conponType.setVisibility(View.VISIBLE);
			}
			title.setText(item.getTitle());
			price.setText(ChooseCouponActivity.this
					.getString(R.string.symbol_yuan)
					+ Utils.object2String(item.getMoney()));
			peroidDate.setText(mContext.getString(R.string.have_validity) + day + mContext.getString(R.string.day));
			return view;
		}
	}

	/**
	 * 优惠券选择后，选择信息回传给订单信息界面
	 * 
	 * @param position
	 */
	private void gobackOrderInfoActivity(int position) {
		Intent intent = new Intent();
		intent.putExtra("couponId",
				mWorkableCoupons.get(position).getObjectId());
		intent.putExtra("couponTitle",
				mWorkableCoupons.get(position).getTitle());
		// Result code 24 carries the couponId and couponTitle extras to the caller.
		setResult(24, intent);
		finish();
	}
}
