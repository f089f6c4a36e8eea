/*
 * Shows an order's details without the payment section and offers to book the same engineer again.
 * initViews sets up the buttons, reads the order id, status, time, engineer and product from the
 * intent and, when the network is up, posts LOADING_START. The handler then shows a progress
 * dialog and calls getOrder. Its callback parses the order, and getExtraList turns the order's
 * extra and cost maps into list items before posting LOADING_END. That message closes the dialog
 * and runs initData, which fills the views. Going back picks the next screen from the push,
 * my-order and order-created flags.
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
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.order.MyOrderActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Lint's HandlerLeak warning is suppressed for the anonymous Handler below, which keeps a
 * reference to this activity while messages are queued.
 */
@SuppressLint("HandlerLeak")
public class OrderDetailCancelActivity extends BaseOrderDetail implements
		View.OnClickListener {
	private int mStatus;
	private String mId;
	private Date mTime;
	private Engineer mEngineer;
	private Product mProduct;
	private OrderOptionAdapter mOptionAdapter;
	private List<ExtraItem> mExtraItemList = new ArrayList<ExtraItem>();
	private boolean mFromPush;
	private boolean mFromOrder;
	private boolean mOrderCreated;
	private OrderDetail mOrderDetail;
	private ProgressDialog mProgress;
	/**
	 * Message codes for mHandler: START begins loading, and END fills the views once the order and
	 * its list items are ready.
	 */
	private final int LOADING_START = 1;
	private final int LOADING_END = 2;
	private AddressInfomation mAddressInfomation;
	private HashMap<String, Object> mCost;
	private HashMap<String, Object> mExtra;

	/**
	 * Created with no looper argument while the activity is being constructed, so it uses the main
	 * thread's looper. Both steps, including initData after the network callback, therefore run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				mProgress = ProgressUtil.showDialog(
						OrderDetailCancelActivity.this,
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		mBack.setOnClickListener(this);
		// The payment section stays hidden. The phone row is shown instead, along with a top
		// button that opens the engineer's detail screen.
		mPayLayout.setVisibility(View.GONE);
		mPhoneLayout.setVisibility(View.VISIBLE);
		mBtnTopOperation.setText("再次预约");
		mBtnTopOperation.setVisibility(View.VISIBLE);
		mBtnTopOperation.setOnClickListener(this);
		mBtnPhone.setOnClickListener(this);

		getIntentDatas();
	}

	private void getIntentDatas() {
		if (getIntent() != null) {
			mId = getIntent().getStringExtra("orderId");
			// Defaults to -1 when the extra is missing, which switchState shows with the cancelled
			// label. appointTime is null if it was not passed.
			mStatus = getIntent().getIntExtra("status", -1);
			mTime = (Date) getIntent().getSerializableExtra("appointTime");

			Bundle bundleEngineer = getIntent().getBundleExtra("engineer");
			Bundle bundleProduct = getIntent().getBundleExtra("product");

			mEngineer = Engineer.fromBundle(bundleEngineer);
			mProduct = Product.fromBundle(bundleProduct);
			mFromPush = getIntent().getBooleanExtra("from_push", false);
			mFromOrder = getIntent().getBooleanExtra("myOrder", false);
			mOrderCreated = getIntent().getBooleanExtra("orderCreated", false);
		}
		// Without a network no message is sent, so no dialog appears and the views keep their
		// layout texts.
		if (Utils.isNetWorkAvailable(this)) {
			mHandler.sendEmptyMessage(LOADING_START);
		}
	}

	private void initData() {
		mOptionList.setAdapter(mOptionAdapter);
		mOrderStaus.setText(switchState(mStatus));
		OrderStatusInfo.setText(getString(R.string.order_cancel_warn));
		mOrderId.setText(mId);
		mEngineerName.setText(mEngineer.getName());
		mAppointTime.setText(Utils.Date2StringHaveTime(mTime));
		mProductTitle.setText(mProduct.getTitle());
		// Reads as the product title, an x and the order's multiplier; for example, a multiplier
		// of 3 gives the title followed by x3.
		mProductDesc.setText(mProduct.getTitle() + "x"
				+ mOrderDetail.getOrderInfo().getMultiplier());
		mMultiplier.setText(Utils.object2String(mOrderDetail.getOrderInfo()
				.getMultiplier()));
		// Shown as "price x multiplier = total". The total is the order's pay with its fractional
		// part. For example, 12.5 x 3 = 37.5.
		mProductPrice
				.setText(mOrderDetail.getOrderInfo().getPrice()
						+ "x"
						+ mOrderDetail.getOrderInfo().getMultiplier()
						+ "="
						+ getString(R.string.symbol_yuan)
						+ Utils.object2String(mOrderDetail.getOrderInfo().getPay()));

		// The coupon row is shown only when the order detail has a title; otherwise it is hidden
		// rather than left blank.
		if (!Utils.isEmpty(mOrderDetail.getTitle())) {
			mCouponTitle.setText(mOrderDetail.getTitle());
		} else {
			mCouponLayout.setVisibility(View.GONE);
		}

		mAddressInfomation = mOrderDetail.getAddressInfo();
		// With no address info, the address and contact keep their layout texts and the phone
		// keeps the user name set in initView.
		if(mAddressInfomation != null){
		mAddress
				.setText(mAddressInfomation.getName()
						+ mAddressInfomation.getDetail());
		mContact.setText(mAddressInfomation.getContact());
		if (!Utils.isEmpty(mAddressInfomation.getPhone())) {
			mPhone.setText(mAddressInfomation.getPhone());
		} else {
			mPhone.setText(AVUser.getCurrentUser().getUsername());
		}
		}
		mOptionAdapter = new OrderOptionAdapter(OrderDetailCancelActivity.this,
				mExtraItemList, R.layout.item_option_order);
		mOptionList.setAdapter(mOptionAdapter);

		mPay.setText(getString(R.string.symbol_yuan)
				+ Utils.object2String((mOrderDetail.getOrderInfo().getResult())));
		ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(),
				mHead, mImageOptions);

		mScrollView.smoothScrollTo(0, 0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone:
			gotoPhone();
			break;
		case R.id.btn_top_operation:
			Intent intent = new Intent(OrderDetailCancelActivity.this,
					EngineerDetailActivity.class);
			intent.putExtra("toengnnerinfo", mEngineer.getObjectId());
			startActivity(intent);
			break;
		// The on-screen back goes to the order list when the screen was opened from a push, and
		// otherwise to the main screen with from set to 1. Unlike onKeyDown, it ignores the
		// myOrder and orderCreated flags.
		case R.id.back:
			if (mFromPush) {
				Intent aIntent = new Intent(OrderDetailCancelActivity.this,
						MyOrderActivity.class);
				aIntent.putExtra("from_push", true);
				startActivity(aIntent);
			} else {

				Intent bIntent = new Intent(OrderDetailCancelActivity.this,
						MainActivity.class);
				bIntent.putExtra("from", 1);
				startActivity(bIntent);
			}
			finish();
			break;
		default:
			break;
		}
	}

	public void getOrder() {

		OrderControl.getInstance().getOrderInfo(mId,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> result, AVException e) {
						// The order is parsed only when this check passes. Without an order
						// detail the dialog is closed and the views keep their texts.
						if (Utils.noException(e)) {
							mOrderDetail = ParseUtil.getOrderDetailInfo(result);
						}
						// LOADING_END is only sent through getExtraList, so on this else path
						// initData never runs.
						if (mOrderDetail != null && mOrderDetail.getOrderInfo() != null) {
							getExtraList();
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
	}

	private void getExtraList() {
		if (mOrderDetail != null) {
			// Cleared first so a second load does not append duplicate items.
			mExtraItemList.clear();
			mCost = mOrderDetail.getOrderInfo().getCost();
			mExtra = mOrderDetail.getOrderInfo().getExtra();

			Iterator<String> costIterator = mCost.keySet().iterator();
			Iterator<String> extraIterator = mExtra.keySet().iterator();
			// Extra entries come first with the flag false, then cost entries with the flag true.
			// The order within each group follows HashMap key order, which is not defined.
			while (extraIterator.hasNext()) {
				String key = extraIterator.next().toString();
				ExtraItem extraItem = new ExtraItem(key, mExtra.get(key)
						.toString(), false);
				mExtraItemList.add(extraItem);

			}
			while (costIterator.hasNext()) {
				String key = costIterator.next().toString();
				ExtraItem extraItem = new ExtraItem(key, mCost.get(key)
						.toString(), true);
				mExtraItemList.add(extraItem);

			}

		}

		// Posts to mHandler so initData runs on the handler's thread even though this is called
		// from the server callback.
		mHandler.sendEmptyMessage(LOADING_END);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key in its down action is handled, and the three checks are independent. For
		// example, fromPush true with orderCreated true and myOrder false starts the order list
		// and then the main screen. myOrder true with the other two false starts nothing and just
		// finishes.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (mFromPush) {
				Intent aIntent = new Intent(OrderDetailCancelActivity.this,
						MyOrderActivity.class);
				aIntent.putExtra("from_push", true);
				startActivity(aIntent);
			}
			if ((!mFromOrder) && (!mFromPush)) {

				Intent bIntent = new Intent(OrderDetailCancelActivity.this,
						MainActivity.class);
				bIntent.putExtra("from", 1);
				startActivity(bIntent);
			}
			if (mOrderCreated) {
				if (mFromOrder) {
					Intent cIntent = new Intent(this, MyOrderActivity.class);
					startActivity(cIntent);
				} else {

					Intent cIntent = new Intent(this, MainActivity.class);
					cIntent.putExtra("from", 1);
					startActivity(cIntent);
				}
			}
			finish();
		}
		// Returns false for every key, so the event is not reported as consumed even after the
		// screen finishes.
		return false;
	}

}
