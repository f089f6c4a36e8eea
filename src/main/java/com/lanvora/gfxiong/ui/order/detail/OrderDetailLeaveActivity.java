/*
 * Shows one order in its leave state. It reads the order id, status, appointment time, engineer
 * and product from the launching intent and, when the network is up, loads the full order through
 * mHandler. LOADING_START shows a dialog and calls getOrder. The callback calls getExtraList only
 * when an order detail with order info came back, and getExtraList rebuilds the item list and
 * sends LOADING_END. LOADING_END closes the dialog and runs initData, so initData always follows a
 * successful parse. The back button and back key share one routing on two intent flags.
 */
package com.lanvora.gfxiong.ui.order.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.OrderOptionAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.ExtraItem;
import com.lanvora.gfxiong.model.OrderDetail;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.order.MyOrderActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("HandlerLeak")
public class OrderDetailLeaveActivity extends BaseOrderDetail implements
		View.OnClickListener {
	/**
	 * mFromPush comes from the from_push extra and mFromOrder from the myOrder extra; together
	 * they decide which screen, if any, opens when the user goes back.
	 */
	private boolean mFromPush, mFromOrder;
	private OrderDetail mOrderDetail;
	/**
	 * Status from the status extra, -1 when the extra is absent; it is only passed to switchState
	 * for display.
	 */
	private int mStatus;
	/**
	 * The same list instance is cleared and refilled on each load and is the backing list of the
	 * adapter built in initData.
	 */
	private List<ExtraItem> mExtraItemList = new ArrayList<ExtraItem>();
	private OrderOptionAdapter mOptionAdapter;
	/**
	 * Cost and extra maps copied from the order info by the last getExtraList call.
	 */
	private HashMap<String, Object> mCost;
	private HashMap<String, Object> mExtra;
	/**
	 * Set on LOADING_START; closed on LOADING_END or in getOrder when no usable order came back.
	 */
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		// The back and phone buttons are wired and the phone row is shown before getIntentDatas
		// can start the load.
		mBack.setOnClickListener(this);
		mPhoneLayout.setVisibility(View.VISIBLE);
		mBtnPhone.setOnClickListener(this);
		getIntentDatas();
	}

	/**
	 * These are filled from intent extras, except mAddressInfomation, which initData takes from
	 * the loaded order.
	 */
	private String mId;
	private Date mTime;
	private Engineer mEngineer;
	private Product mProduct;
	private AddressInfomation mAddressInfomation;

	private void getIntentDatas() {
		// Without an intent these fields keep their defaults, yet the load below still starts when
		// the network is up.
		if (getIntent() != null) {
			mId = getIntent().getStringExtra("orderId");
			mStatus = getIntent().getIntExtra("status", -1);
			// Null when the extra is absent; a present extra must be a Date or the cast throws
			// ClassCastException.
			mTime = (Date) getIntent().getSerializableExtra(
					"appointTime");
			Bundle bundle = getIntent().getBundleExtra("engineer");
			Bundle productBundle = getIntent().getBundleExtra(
					"product");
			mEngineer = Engineer.fromBundle(bundle);
			mProduct = Product.fromBundle(productBundle);
			mFromPush = getIntent().getBooleanExtra("from_push", false);
			mFromOrder = getIntent().getBooleanExtra("myOrder", false);
		}
		// With no network nothing is requested, no dialog appears and initData never runs, so the
		// order views stay unfilled.
		if (Utils.isNetWorkAvailable(OrderDetailLeaveActivity.this)) {
			mHandler.sendEmptyMessage(LOADING_START);
		}
	}

	/**
	 * Runs from LOADING_END and dereferences getOrderInfo without a check, so it relies on
	 * getOrder having set mOrderDetail with order info.
	 */
	private void initData() {
		mOptionList.setAdapter(mOptionAdapter);
		mOrderStaus.setText(switchState(mStatus));
		OrderStatusInfo.setText(getString(R.string.order_leave_warn));
		mOrderId.setText(mId);
		mEngineerName.setText(mEngineer.getName());
		mAppointTime.setText(Utils.Date2StringHaveTime(mTime));
		mProductTitle.setText(mProduct.getTitle());
		// Title, then x, then the multiplier, with no spaces: title "Repair" with multiplier 2
		// gives "Repairx2".
		mProductDesc.setText(mProduct.getTitle() + "x"
				+ mOrderDetail.getOrderInfo().getMultiplier());
		mMultiplier.setText(Utils
				.object2String(mOrderDetail.getOrderInfo().getMultiplier()));
		// The total is the order's pay with its fraction. For example, price 49.5 with multiplier
		// 3 shows "49.5x3=", the yuan symbol and "148.5".
		mProductPrice.setText(mOrderDetail.getOrderInfo().getPrice() + "x"
				+ mOrderDetail.getOrderInfo().getMultiplier() + "="
				+ getString(R.string.symbol_yuan)
				+ Utils.object2String(mOrderDetail.getOrderInfo().getPay()));
		// An empty detail title hides the whole coupon row instead of showing a blank title.
		if (!Utils.isEmpty(mOrderDetail.getTitle())) {
			mCouponTitle.setText(mOrderDetail.getTitle());
		} else {
			mCouponLayout.setVisibility(View.GONE);
		}
		mAddressInfomation = mOrderDetail.getAddressInfo();
		// Name and detail are joined with no separator. Without address info the address, contact
		// and phone views are left untouched.
		if (mAddressInfomation != null) {
			mAddress.setText(mAddressInfomation.getName()
					+ mAddressInfomation.getDetail());
			mContact.setText(mAddressInfomation.getContact());
			// When the address has no phone, the logged-in user's username is shown in its place.
			if (!Utils.isEmpty(mAddressInfomation.getPhone())) {
				mPhone.setText(mAddressInfomation.getPhone());
			} else {
				mPhone.setText(AVUser.getCurrentUser().getUsername());
			}
		}
		// A new adapter over mExtraItemList is built on each call, after getExtraList has filled
		// the list.
		mOptionAdapter = new OrderOptionAdapter(OrderDetailLeaveActivity.this,
				mExtraItemList, R.layout.item_option_order);
		mOptionList.setAdapter(mOptionAdapter);
		// The amount to pay comes from the order info's result, shown after the yuan symbol.
		mPay.setText(getString(R.string.symbol_yuan)
				+ Utils.object2String(mOrderDetail.getOrderInfo().getResult()));
		ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(),
				mHead, mImageOptions);
		// Returns the scroll view to the top once all content is set.
		mScrollView.smoothScrollTo(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone:
			gotoPhone();
			break;
		// From a push the order list opens with from_push true. With neither flag set the main
		// screen opens. From the order list alone the activity just finishes. With both flags set
		// only the order list opens, since the second test needs mFromPush false.
		case R.id.back:
			if (mFromPush) {
				Intent intent = new Intent(OrderDetailLeaveActivity.this,
						MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			if (!mFromOrder && !mFromPush) {
				Intent intent = new Intent(OrderDetailLeaveActivity.this,
						MainActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Requests the order by mId. It is reached only from LOADING_START, after the dialog is shown.
	 */
	public void getOrder() {
		OrderControl.getInstance().getOrderInfo(mId,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> result, AVException exception) {
						// Only a parsed order detail goes on to LOADING_END; otherwise the
						// dialog is closed.
						if (Utils.noException(exception)) {
							mOrderDetail = ParseUtil.getOrderDetailInfo(result);
						}
						// After a failed call mOrderDetail keeps its previous value, which is null
						// on the first load.
						if (mOrderDetail != null && mOrderDetail.getOrderInfo() != null) {
							getExtraList();
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
	}

	/**
	 * Puts extra entries first (flag false), then cost entries (flag true), in HashMap key order.
	 * Both maps must be non-null. Called only with a parsed order detail.
	 */
	private void getExtraList() {
		if (mOrderDetail != null) {
			// Cleared first so that a repeated load does not append the same rows again.
			mExtraItemList.clear();
			mCost = mOrderDetail.getOrderInfo()
					.getCost();
			mExtra = mOrderDetail.getOrderInfo()
					.getExtra();
			Iterator<String> costIterator = mCost.keySet().iterator();
			Iterator<String> extraIterator = mExtra.keySet().iterator();
			while (extraIterator.hasNext()) {
				String key = extraIterator.next().toString();
				// Each value must be non-null, since toString is called on it.
				String val = mExtra.get(key).toString();
				ExtraItem mExtraItem = new ExtraItem(key, val, false);
				mExtraItemList.add(mExtraItem);
			}
			while (costIterator.hasNext()) {
				String key = costIterator.next().toString();
				String val = mCost.get(key).toString();
				ExtraItem mExtraItem = new ExtraItem(key, val, true);
				mExtraItemList.add(mExtraItem);
			}
		}
		// LOADING_END makes the handler close the dialog and fill the views on its own thread.
		mHandler.sendEmptyMessage(LOADING_END);
	}

	/**
	 * Message codes for mHandler; they must stay distinct for its switch.
	 */
	private final int LOADING_START = 1;
	private final int LOADING_END = 2;
	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that creates the activity.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				mProgress = ProgressUtil
						.showDialog(OrderDetailLeaveActivity.this,
								getString(R.string.loading));
				getOrder();
				break;
			case LOADING_END:
				ProgressUtil.dismissDialog(mProgress);
				initData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down action is acted on: it routes like the back button and
		// finishes. The event's key code is tested rather than keyCode. Every key returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mFromPush) {
					Intent intent = new Intent(OrderDetailLeaveActivity.this,
							MyOrderActivity.class);
					intent.putExtra("from_push", true);
					startActivity(intent);
				}
				if (!mFromOrder && !mFromPush) {
					Intent intent = new Intent(OrderDetailLeaveActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		}
		return false;
	}
}
