/*
 * Shows one paid order. It reads the order id, status, appointment time, engineer and product from
 * the launching intent and, when the network is up, loads the full order through mHandler.
 * LOADING_START shows a dialog and calls getOrder, whose callback calls getExtraList only when an
 * order detail with order info came back. getExtraList builds the item list from the card, extra
 * and cost maps and sends LOADING_END, which closes the dialog and runs initData. The back button
 * and back key share one routing on two intent flags.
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
public class OrderDetailPaidActivity extends BaseOrderDetail implements
		View.OnClickListener {
	/**
	 * mFromPush comes from the from_push extra and mFromOrder from the myOrder extra; together
	 * they pick the screen opened on going back.
	 */
	private boolean mFromPush, mFromOrder;
	private OrderDetail mOrderDetail;
	/**
	 * Defaults to -1 when the status extra is absent; it is only handed to switchState.
	 */
	private int mStatus;
	/**
	 * Cleared and refilled on each load; initData wraps this same list in a new adapter.
	 */
	private List<ExtraItem> mExtraItemList = new ArrayList<ExtraItem>();
	private OrderOptionAdapter mOptionAdapter;
	private HashMap<String, Object> mCost;
	private HashMap<String, Object> mExtra;
	/**
	 * Set on LOADING_START; closed on LOADING_END or in getOrder when no usable order came back.
	 */
	private ProgressDialog mProgress;
	/**
	 * Card map from the order info. It may be null; when present, its entries come first in the
	 * item list.
	 */
	HashMap<String, Object> mCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		// The buttons are wired and the phone row is shown before getIntentDatas can start
		// loading.
		mBack.setOnClickListener(this);
		mPhoneLayout.setVisibility(View.VISIBLE);
		mBtnPhone.setOnClickListener(this);
		getIntentDatas();
	}

	/**
	 * All of these come from intent extras except mAddressInfomation, which initData reads from
	 * the loaded order.
	 */
	private String mId;
	private Date mTime;
	private Engineer mEngineer;
	private Product mProduct;
	private AddressInfomation mAddressInfomation;

	private void getIntentDatas() {
		// Without an intent the fields keep their defaults, but the load still starts if the
		// network is up.
		if (getIntent() != null) {
			mId = getIntent().getStringExtra("orderId");
			mStatus = getIntent().getIntExtra("status", -1);
			// Null when absent; a present extra that is not a Date makes the cast throw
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
		// With no network no request or dialog happens and initData is never reached.
		if (Utils.isNetWorkAvailable(OrderDetailPaidActivity.this)) {
			mHandler.sendEmptyMessage(LOADING_START);
		}
	}

	/**
	 * Reads getOrderInfo without a null check, so it relies on being reached only through
	 * LOADING_END after a successful parse.
	 */
	private void initData() {
		mOptionList.setAdapter(mOptionAdapter);
		mOrderStaus.setText(switchState(mStatus));
		OrderStatusInfo.setText(getString(R.string.order_pay_warn));
		mOrderId.setText(mId);
		mEngineerName.setText(mEngineer.getName());
		mAppointTime.setText(Utils.Date2StringHaveTime(mTime));
		mProductTitle.setText(mProduct.getTitle());
		// Title, x and multiplier with no spaces: "Wash" with multiplier 3 gives "Washx3".
		mProductDesc.setText(mProduct.getTitle() + "x"
				+ mOrderDetail.getOrderInfo().getMultiplier());
		mMultiplier.setText(Utils
				.object2String(mOrderDetail.getOrderInfo().getMultiplier()));
		// The total is the order's pay with its fraction. For example, price 12.5 with multiplier
		// 3 shows "12.5x3=", the yuan symbol and "37.5".
		mProductPrice.setText(mOrderDetail.getOrderInfo().getPrice() + "x"
				+ mOrderDetail.getOrderInfo().getMultiplier() + "="
				+ getString(R.string.symbol_yuan)
				+ Utils.object2String(mOrderDetail.getOrderInfo().getPay()));
		// A non-empty detail title fills the coupon row; otherwise the row is hidden.
		if (!Utils.isEmpty(mOrderDetail.getTitle())) {
			mCouponTitle.setText(mOrderDetail.getTitle());
		} else {
			mCouponLayout.setVisibility(View.GONE);
		}
		mAddressInfomation = mOrderDetail.getAddressInfo();
		// Name and detail are concatenated directly. With no address info the address, contact and
		// phone views keep their earlier text.
		if (mAddressInfomation != null) {
			mAddress.setText(mAddressInfomation.getName()
					+ mAddressInfomation.getDetail());
			mContact.setText(mAddressInfomation.getContact());
			// An empty address phone falls back to the logged-in user's username.
			if (!Utils.isEmpty(mAddressInfomation.getPhone())) {
				mPhone.setText(mAddressInfomation.getPhone());
			} else {
				mPhone.setText(AVUser.getCurrentUser().getUsername());
			}
		}

		// Built fresh on each call, over the list getExtraList just filled.
		mOptionAdapter = new OrderOptionAdapter(OrderDetailPaidActivity.this,
				mExtraItemList, R.layout.item_option_order);
		mOptionList.setAdapter(mOptionAdapter);
		// Shows the order info's result, after the yuan symbol, as the amount paid.
		mPay.setText(getString(R.string.symbol_yuan)
				+ Utils.object2String(mOrderDetail.getOrderInfo().getResult()));
		ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(),
				mHead, mImageOptions);
		// Scrolls back to the top after the content is filled in.
		mScrollView.smoothScrollTo(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone:
			gotoPhone();
			break;
		// A push launch opens the order list with from_push true; a launch with neither flag opens
		// the main screen; a launch from the order list only finishes. Both flags set opens only
		// the order list.
		case R.id.back:
			if (mFromPush) {
				Intent intent = new Intent(OrderDetailPaidActivity.this,
						MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			if (!mFromOrder && !mFromPush) {
				Intent intent = new Intent(OrderDetailPaidActivity.this,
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
	 * Fetches the order for mId; it is called from LOADING_START after the dialog appears.
	 */
	public void getOrder() {
		OrderControl.getInstance().getOrderInfo(mId,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> result,
							AVException exception) {
						// The order is parsed only when Utils.noException returns true. Without
						// an order detail the dialog is closed.
						if (Utils.noException(exception)) {
							mOrderDetail = ParseUtil.getOrderDetailInfo(result);
						}
						// A failed call leaves mOrderDetail as it was, null on the first load.
						if (mOrderDetail != null && mOrderDetail.getOrderInfo() != null) {
							getExtraList();
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
	}

	/**
	 * Builds mExtraItemList in three runs, each in HashMap key order: card entries and then extra
	 * entries with flag false, then cost entries with flag true. The cost and extra maps must be
	 * non-null; a null card map is skipped. For example, card {a=1}, extra {b=2} and cost {c=3}
	 * give (a,1,false), (b,2,false), (c,3,true).
	 */
	private void getExtraList() {
		if (mOrderDetail != null) {
			// Clearing first keeps a repeated load from duplicating rows.
			mExtraItemList.clear();
			mCost = mOrderDetail.getOrderInfo()
					.getCost();
			mExtra = mOrderDetail.getOrderInfo()
					.getExtra();
			mCard = mOrderDetail.getOrderInfo()
					.getCard();
			Iterator<String> costIterator = mCost.keySet().iterator();
			Iterator<String> extraIterator = mExtra.keySet().iterator();
			if (mCard != null) {
				Iterator<String> cardIterator = mCard.keySet().iterator();
				while (cardIterator.hasNext()) {
					String key = cardIterator.next().toString();
					// Card values must be non-null because toString is called on each; the same
					// holds for the extra and cost values below.
					String val = mCard.get(key).toString();
					ExtraItem mExtraItem = new ExtraItem(key, val, false);
					mExtraItemList.add(mExtraItem);
				}
			}
			while (extraIterator.hasNext()) {
				String key = extraIterator.next().toString();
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
		// The handler, on LOADING_END, closes the dialog and fills the views on its own thread.
		mHandler.sendEmptyMessage(LOADING_END);
	}

	/**
	 * Codes switched on by mHandler; the two must differ.
	 */
	private final int LOADING_START = 1;
	private final int LOADING_END = 2;
	/**
	 * The no-argument constructor binds this handler to the looper of the thread creating the
	 * activity, where both messages are handled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				mProgress = ProgressUtil
						.showDialog(OrderDetailPaidActivity.this,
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
		// Acts only on the back key's down action, routing as the back button does and finishing.
		// The key is read from the event, not from keyCode, and false is returned for every key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mFromPush) {
					Intent intent = new Intent(OrderDetailPaidActivity.this,
							MyOrderActivity.class);
					intent.putExtra("from_push", true);
					startActivity(intent);
				}
				if (!mFromOrder && !mFromPush) {
					Intent intent = new Intent(OrderDetailPaidActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
				finish();
			}
		}
		return false;
	}
}
