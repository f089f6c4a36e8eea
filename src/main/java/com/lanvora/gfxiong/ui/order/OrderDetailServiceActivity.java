/*
 * Shows one service order loaded by id from a cloud backend and offers calling customer service,
 * writing a comment or renewing the order. initView reads the intent extras and binds the views.
 * onStart opens a loading dialog and, when the network is up, calls getOrder, whose callback
 * stores mOrder and calls initData to fill the views. addOrder calls a cloud function and, when it
 * reports status 0, passes its result to the next screen through a static map on the application.
 * The back button and the back key share the same rule: the two intent flags decide whether
 * MyOrderActivity, MainActivity or nothing is started before the screen finishes.
 */
package com.lanvora.gfxiong.ui.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.CommentActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailServiceActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mOrderId;

	private TextView mOrderCreateTime;

	private ImageView mHead;

	private ImageView mGender;

	private TextView mName;

	private TextView mTitle;

	private TextView mTime;		//服务时间
	
	private TextView mMultiplier;// 倍数

	private TextView mWarn;

	private TextView mCoupon;

	private TextView mAdress;

	private TextView mPrice;

	private TextView mPay;

	private String mId;

	private Order mOrder;

	private DisplayImageOptions mOptions;

	private Button mComment;

	private TextView mAddOrder;

	/**
	 * Set from the "from_push" extra; when true, leaving opens MyOrderActivity with from_push set
	 * to true.
	 */
	private boolean mPushFlag;

	/**
	 * Set from the "myOrder" extra; when it and mPushFlag are both false, leaving opens
	 * MainActivity instead of just finishing.
	 */
	private boolean mOrderFlag;

	/**
	 * One field serves both the order load and addOrder, so a second showDialog replaces the
	 * reference held here.
	 */
	private ProgressDialog mProgress;

	private LinearLayout mPhone;

	/**
	 * Read from PSConfig first; initView falls back to the online config parameter
	 * "servicePhoneNumber" when that is empty.
	 */
	private String mPhoneNum;

	private TextView mPhoneText;

	private TextView mNightMoney;

	private RelativeLayout mNightMoneyInfo;
	
	private int mNightPrice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail_service);

	}

	@Override
	protected void initView() {
		// Without an intent, mId stays null and both flags stay false, so leaving the screen goes
		// to MainActivity.
		if (null != getIntent()) {
			mId = getIntent().getStringExtra("orderId");
			mPushFlag = getIntent().getBooleanExtra("from_push", false);
			mOrderFlag = getIntent().getBooleanExtra("myOrder", false);
		}
		mBack.setOnClickListener(this);
		mOrderId = (TextView) findViewById(R.id.orderDetail_id);
		mOrderCreateTime = (TextView) findViewById(R.id.orderDetail_ordertime);
		mHead = (ImageView) findViewById(R.id.orderDetail_head);
		mGender = (ImageView) findViewById(R.id.orderDetail_engineerGender);
		mName = (TextView) findViewById(R.id.orderDetail_engineerName);
		mTitle = (TextView) findViewById(R.id.orderDetail_engineerProduct);
		mMultiplier = (TextView) findViewById(R.id.orderDetail_multiplier);
		mWarn = (TextView) findViewById(R.id.orderDetail_warn);
		mTime = (TextView) findViewById(R.id.orderDetail_serviceTime);
		mCoupon = (TextView) findViewById(R.id.orderDetail_coupon);
		mAdress = (TextView) findViewById(R.id.orderDetail_adress);
		mPrice = (TextView) findViewById(R.id.orderDetail_price);
		mPay = (TextView) findViewById(R.id.orderDetail_pay);
		mPhone = (LinearLayout) findViewById(R.id.btn_phone);
		mPhone.setOnClickListener(this);
		mComment = (Button) findViewById(R.id.btn_comment);
		mComment.setOnClickListener(this);
		mAddOrder = (TextView) findViewById(R.id.btn_addOrder);
		mAddOrder.setOnClickListener(this);
		mPhoneText = (TextView) findViewById(R.id.btn_phone_text);
		mPhoneNum = PSConfig.getInstance(this).getServicePhoneNumber();
		mNightMoney = (TextView) findViewById(R.id.orderDetail_night_money);
		mNightMoneyInfo = (RelativeLayout) findViewById(R.id.orderDetail_night_money_info);
		if(Utils.isEmpty(mPhoneNum)){
			mPhoneNum = AVAnalytics.getConfigParams(this, "servicePhoneNumber");
		}
		mPhoneText.setText("联系客服" + mPhoneNum);
		// Shows the default head while loading and caches in memory only. RGB_565 uses two bytes
		// per pixel against four for ARGB_8888, and images are subsampled by powers of two.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head).cacheOnDisc(false)
				.cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

	}

	/**
	 * Runs only after getOrder has set mOrder. It also closes the dialog opened in onStart, which
	 * getOrder closes on a failure too.
	 */
	private void initData() {
		ProgressUtil.dismissDialog(mProgress);
		LogUtil.d("zhe", "mOrder:" + mOrder.getObjectId());
		mOrderId.setText(getString(R.string.order_id) + mOrder.getObjectId());
		mOrderCreateTime.setText(Utils.Date2StringHaveTime(mOrder
				.getCreatedAt()));
		// The warning number is product period times multiplier, e.g. period 2 with multiplier 3
		// fills in 6.
		mWarn.setText(String.format(getString(R.string.order_service_warn),
				mOrder.getProduct().getPeriod() * mOrder.getMultiplier()));
		mName.setText(mOrder.getEngineer().getName());
		mTime.setText(Utils.Date2StringHaveTime(mOrder.getAppointTime()));
		mTitle.setText(mOrder.getProduct().getTitle());
		mMultiplier.setText("(" + mOrder.getMultiplier() + "人)");
		mAdress.setText(mOrder.getAddress());
		// Builds a line such as "50*2=" plus the yuan symbol plus "100" for price 50 and
		// multiplier 2.
		mPrice.setText(mOrder.getProduct().getPrice()
				+ "*"
				+ mOrder.getMultiplier()
				+ "="
				+ getString(R.string.symbol_yuan)
				+ Utils.object2String(mOrder.getProduct().getPrice()	* mOrder.getMultiplier()));
		// A coupon is shown as a minus amount. With no coupon the text is the yuan symbol followed
		// by zero.
		if (null != mOrder.getCoupon()) {
			mCoupon.setText(getString(R.string.minus)
							+ Utils.object2String(getString(R.string.symbol_yuan)
									+ mOrder.getCoupon().getMoney()));
		} else {
			mCoupon.setText(getString(R.string.symbol_yuan)
					+ Utils.object2String(0));
		}
		// Only the first map of the list is read. When the list is null, the night fee row keeps
		// whatever visibility the layout gives it.
		List<HashMap<String, Integer>> mapList = mOrder.getExtraPrice();
		if(null != mapList){
			if(mapList.size() != 0){
				mNightPrice = mapList.get(0).get("夜间交通费");
				mNightMoney.setText(getString(R.string.symbol_yuan) + Utils.object2String(mNightPrice));
				mNightMoneyInfo.setVisibility(View.VISIBLE);
			}else{
				mNightMoneyInfo.setVisibility(View.GONE);
			}
		}
		// "#.##" keeps at most two decimals and drops trailing zeros, e.g. 12.0 shows as "12" and
		// 12.50 as "12.5".
		mPay.setText(getString(R.string.symbol_yuan)
				+ new DecimalFormat("#.##").format(mOrder.getPay()));
		// Gender 1 picks the boy icon; every other value picks the girl icon.
		if (mOrder.getEngineer().getGender() == 1) {
			mGender.setImageResource(R.drawable.item_engineer_boy);
		} else {
			mGender.setImageResource(R.drawable.item_engineer_girl);
		}
		ImageLoader.getInstance()
				.displayImage(mOrder.getEngineer().getEngineerHead(), mHead, mOptions);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs each time the screen becomes visible, so the order is fetched again, e.g.
		// after returning from CommentActivity. Without a network there is no dialog and no load,
		// and the views keep their layout defaults.
		if (Utils.isNetWorkAvailable(this)) {
			mProgress = ProgressUtil.showDialog(this,
					getString(R.string.loading));
			getOrder();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone: {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			intent.setData(Uri.parse("tel:" + mPhoneNum));
			startActivity(intent);
		}
			break;
		case R.id.btn_addOrder:
			addOrder();
			break;
		case R.id.btn_comment: {
			Intent intent = new Intent(OrderDetailServiceActivity.this,
					CommentActivity.class);
			// Passes the id from the intent, so the comment screen can open before the order has
			// loaded.
			intent.putExtra("orderId", mId);
			startActivity(intent);
		}
			break;
		case R.id.back:
			// Coming from a push, the order list is opened before finishing so that back does not
			// leave the app.
			if (mPushFlag) {
				Intent intent = new Intent(OrderDetailServiceActivity.this,
						MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			// Opened from neither a push nor the order list: CLEAR_TOP returns to an existing
			// MainActivity and closes the screens above it. With only mOrderFlag set, finish alone
			// returns to the previous screen.
			if (!mOrderFlag && !mPushFlag) {
				Intent intent = new Intent(OrderDetailServiceActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		}
	}

	/**
	 * Asks the "getOrderRenewal" cloud function whether this order can be renewed. The id given to
	 * the screen is used, so this works before the order has loaded.
	 */
	private void addOrder() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("orderid", mId);
		AVCloud.callFunctionInBackground("getOrderRenewal", params,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> object,
							AVException e) {
						// Closed before the result is checked, so the dialog goes away on errors
						// as well.
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							// The status arrives as an Integer in the result map; 0 means the
							// order may be renewed.
							int status = (Integer) object.get("status");
							if (status == 0) {
								// The whole cloud result is handed over through this static field
								// for AddOrderActivity to read, and this screen is finished.
								KFXiongApplication.mHashMap = object;
								Intent intent = new Intent(OrderDetailServiceActivity.this,AddOrderActivity.class);
								startActivity(intent);
								finish();
							}else{
								// Any other status shows the message text sent back by the cloud
								// function.
								ToastUtil.show(object.get("message").toString());
							}
						}
					}
				});
	}

	private void getOrder() {
		OrderControl.getInstance().getOrderById(mId, new GetCallback<Order>() {

			@Override
			public void done(Order order, AVException e) {
				// On an error, mOrder and the views stay as they were and only the dialog closes.
				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(e)) {
					mOrder = order;
					initData();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeats the back-button logic from onClick for the hardware back key, acting on the
		// key-down event only.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (mPushFlag) {
				Intent intent = new Intent(OrderDetailServiceActivity.this,
						MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			if (!mOrderFlag && !mPushFlag) {
				Intent intent = new Intent(OrderDetailServiceActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
		}
		// False is returned for every key, including back after finish has run.
		return false;
	}
}
