/*
 * Base screen for order detail pages. onCreate sets the shared order-detail layout and then calls
 * the initViews hook, which is empty here and is filled in by subclasses. initView overrides the
 * BaseActivity hook: it looks up every widget into protected fields and builds the image options
 * for the engineer's head. Subclasses that use these fields in initViews therefore need initView
 * to have run first. switchState turns an order status code into a display label, and gotoPhone
 * opens the dialer with a fixed service number.
 */
package com.lanvora.gfxiong.ui.order.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.widget.CustomListView;
import com.lanvora.gfxiong.widget.RoundImageView;

public class BaseOrderDetail extends BaseActivity {

	/**
	 * Widget fields stay null until initView binds them. They are protected so subclasses can fill
	 * them from loaded order data.
	 */
	protected TextView OrderStatusInfo;
	protected TextView mPhone;
	protected RoundImageView mHead;
	protected TextView mContact;
	protected TextView mEngineerName;
	protected TextView mMultiplier;
	protected TextView mAppointTime;
	protected TextView mAddress;
	protected TextView mOrderId;
	protected TextView mProductTitle;
	protected TextView mProductDesc;
	protected TextView mProductPrice;
	protected TextView mPay;

	protected TextView mOrderStaus;
	protected TextView mBalanceTitle;
	protected TextView mTotalPriceText;
	protected TextView mCouponTitle;
	protected int mOptionMoney;
	protected ImageView mBalanceCheckBox;
	protected TextView mMyCommentText;

	/**
	 * Built once in initView and passed to the image loader by subclasses when they show the
	 * engineer's head.
	 */
	protected DisplayImageOptions mImageOptions;

	protected LinearLayout mBottomLayout;
	protected RelativeLayout mCreateOrderLayout;
	protected LinearLayout mPayInfo;
	protected RelativeLayout mPayLayout;
	protected RelativeLayout mAlipayLayout;
	protected RelativeLayout mWXLayout;
	protected LinearLayout mPhoneLayout;
	protected LinearLayout mBalanceInfo;
	protected LinearLayout mMyCommentInfo;

	protected RelativeLayout mCouponLayout;
	
	protected ScrollView mScrollView;
	
	protected CustomListView mOptionList;

	protected TextView mBtnPay;
	protected TextView mBtnOperation;
	protected TextView mBtnPhone;
	protected TextView mBtnTopOperation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		// Called after setContentView, so the layout already exists when subclass overrides run.
		initViews();
	}

	protected void initViews() {
	}

	@Override
	protected void initView() {
		mScrollView = (ScrollView) findViewById(R.id.scroll);
		mOrderStaus = (TextView) findViewById(R.id.order_state);
		mBtnTopOperation = (TextView) findViewById(R.id.btn_top_operation);
		mHead = (RoundImageView) findViewById(R.id.head);
		OrderStatusInfo = (TextView) findViewById(R.id.order_status_info);
		mContact = (TextView) findViewById(R.id.contact);
		mAddress = (TextView) findViewById(R.id.address);
		mPhone = (TextView) findViewById(R.id.num);
		// The current user's name is shown as the phone text by default. Subclasses may replace it
		// with the phone from the order's address.
		mPhone.setText(AVUser.getCurrentUser().getUsername());
		mOrderId = (TextView) findViewById(R.id.order_id);
		mProductTitle = (TextView) findViewById(R.id.product_title);
		mEngineerName = (TextView) findViewById(R.id.engineer_name);
		mMultiplier = (TextView) findViewById(R.id.product_multiplier);
		mAppointTime = (TextView) findViewById(R.id.appoint_time);
		mCouponLayout = (RelativeLayout) findViewById(R.id.choose_coupon);
		mCouponTitle = (TextView) findViewById(R.id.coupon_title);
		mProductDesc = (TextView) findViewById(R.id.product_desc);
		mProductPrice = (TextView) findViewById(R.id.product_price);
		mPay = (TextView) findViewById(R.id.pay);
		mTotalPriceText = (TextView) findViewById(R.id.total_price);

		mBtnPay = (TextView) findViewById(R.id.btn_pay);

		mBalanceCheckBox = (ImageView) findViewById(R.id.balance_right_icon);
		mOptionList = (CustomListView) findViewById(R.id.option_list);
		mMyCommentInfo = (LinearLayout) findViewById(R.id.my_comment);
		mBalanceInfo = (LinearLayout) findViewById(R.id.choose_balance);
		mPayInfo = (LinearLayout) findViewById(R.id.pay_info);
		mPayLayout = (RelativeLayout) findViewById(R.id.pay_layout);
		mPhoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
		mCreateOrderLayout = (RelativeLayout) findViewById(R.id.create_order_layout);
		mWXLayout = (RelativeLayout) findViewById(R.id.wx_info);
		mAlipayLayout = (RelativeLayout) findViewById(R.id.alipay_info);
		mMyCommentText = (TextView) findViewById(R.id.order_comment);
		mBalanceTitle = (TextView) findViewById(R.id.balance_title);
		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);

		mBtnOperation = (TextView) findViewById(R.id.btn_operation);
		mBtnPhone = (TextView) findViewById(R.id.btn_phone);
		// Shows the default head drawable while loading and caches only in memory. It honours EXIF
		// rotation, decodes to RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888) and
		// downsamples by powers of two to cut memory use.
		mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defult_head).cacheOnDisc(false).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}
	/**
	 * Any code not matched by a case, such as -1 when no status was passed, falls to default and
	 * gets the same label as STATE_CANCEL. Because every branch assigns a label, the result is
	 * never null.
	 */
	protected String switchState(int status) {
		String statu = "已取消";
		switch (status) {
		case Order.STATE_CANCEL:
			statu = "已取消";
			break;
		case Order.STATE_CREATE:
			statu = "待支付";
			break;
		case Order.STATE_PAY:
			statu = "已支付";
			break;
		case Order.STATE_LEAVE:
			statu = "已出发";
			break;
		case Order.STATE_SERVICE:
			statu = "服务中";
			break;
		case Order.STATE_COMPLETE:
			statu = "已完成";
			break;
		default:
			statu = "已取消";
			break;

		}
		return statu;
	}
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in. The user still has to place the
	 * call, so no call permission is needed.
	 */
	protected void gotoPhone() {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:4000000000"));
		startActivity(intent);
	}

}
