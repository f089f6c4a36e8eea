/*
 * Shows one order, fetched by the id in the launching intent, and decides where the user goes on
 * leaving. initView reads the intent extras and binds the views. onStart shows a loading dialog
 * and calls getOrder when the network is available. Its callback stores the order and its
 * engineer, then calls initData to fill the views. The btn_again button opens the engineer's
 * detail screen, while the back button and back key choose a next screen from the from_push,
 * myOrder and orderCreated flags before finishing.
 */
package com.lanvora.gfxiong.ui.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

/**
 * 订单详情界面
 */
public class OrderDetailCancelActivity extends BaseActivity implements View.OnClickListener{

	private TextView mCoupon, mAdress, mPrice, mPay, mNightMoney;
	private ImageView mHead;
	private ImageView mGender;
	private TextView mTitle;
	private TextView mName;
	private TextView mTime;
	private TextView mOrderId;
	private TextView mOrderCreateTime;
	private TextView mMultiplier;
	private RelativeLayout mNightMoneyInfo;
	private String mId;
	private ProgressDialog mProgress;
	private TextView mAgain;
	/**
	 * True when the "myOrder" extra is set; with mPushFlag it decides whether leaving returns to
	 * the previous screen or starts another one.
	 */
	private boolean mOrderFlag;
	private Order mOrder;
	private DisplayImageOptions mOptions;
	private Engineer mEngineer;
	/**
	 * Holds the night fee read from the first entry of the order's extra prices.
	 */
	private int mNightPrice;
	private boolean mPushFlag;
	/**
	 * Read only by onKeyDown, never by the on-screen back button.
	 */
	private boolean mOrderCreated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail_cancel);
	}
	
	@Override
	protected void initView() {
		// Absent boolean extras default to false; without an intent mId stays null.
		if (getIntent() != null) {
			mId = getIntent().getStringExtra("orderId");
			mPushFlag = getIntent().getBooleanExtra("from_push", false);
			mOrderFlag = getIntent().getBooleanExtra("myOrder", false);
			mOrderCreated = getIntent().getBooleanExtra("orderCreated", false);
		}
		
		mBack.setOnClickListener(this);
		
		mOrderId = (TextView) findViewById(R.id.orderDetail_id);
		mOrderCreateTime = (TextView) findViewById(R.id.orderDetail_ordertime);
		
		mHead = (ImageView) findViewById(R.id.orderDetail_head);
		mGender = (ImageView) findViewById(R.id.orderDetail_engineerGender);
		
		mName = (TextView) findViewById(R.id.orderDetail_engineerName);
		mTitle = (TextView) findViewById(R.id.orderDetail_engineerProduct);
		mMultiplier = (TextView) findViewById(R.id.orderDetail_multiplier);
		
		mTime = (TextView) findViewById(R.id.orderDetail_serviceTime);
		mCoupon = (TextView) findViewById(R.id.orderDetail_coupon);
		mAdress = (TextView) findViewById(R.id.orderDetail_adress);
		mPrice = (TextView) findViewById(R.id.orderDetail_price);
		mPay = (TextView) findViewById(R.id.orderDetail_pay);
		
		mAgain = (TextView) findViewById(R.id.btn_again);
		mAgain.setOnClickListener(this);

		mNightMoney = (TextView) findViewById(R.id.orderDetail_night_money);
		mNightMoneyInfo = (RelativeLayout) findViewById(R.id.orderDetail_night_money_info);
		
		// Shows the default head while loading, caches in memory only, and decodes as RGB_565 with
		// power-of-two downsampling to keep bitmaps small.
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head)
				.cacheOnDisc(false)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();
	}
	
	private void initData() {
		ProgressUtil.dismissDialog(mProgress);
		
		mOrderId.setText(getString(R.string.order_id) + mOrder.getObjectId());
		mOrderCreateTime.setText(Utils.Date2StringHaveTime(mOrder.getCreatedAt()));
		
		mName.setText(mOrder.getEngineer().getName());
		mTime.setText(Utils.Date2StringHaveTime(mOrder.getAppointTime()));
		mTitle.setText(mOrder.getProduct().getTitle());
		// A multiplier of 2 shows "(2人)".
		mMultiplier.setText("(" + mOrder.getMultiplier() + "人)");
		mAdress.setText(mOrder.getAddress());
		// A price of 50 and a multiplier of 2 give "50*2=", then the yuan symbol, then 100 as
		// formatted by Utils.object2String.
		mPrice.setText(mOrder.getProduct().getPrice()+"*"+mOrder.getMultiplier()+"="+getString(R.string.symbol_yuan) + 
				Utils.object2String(mOrder.getProduct().getPrice() * mOrder.getMultiplier()));
		
		// A coupon shows as the minus string followed by the yuan amount; with no coupon the field
		// shows zero yuan.
		if (mOrder.getCoupon()!=null) {
			mCoupon.setText(getString(R.string.minus) + Utils.object2String(getString(R.string.symbol_yuan) + mOrder.getCoupon().getMoney()));
		} else {
			mCoupon.setText(getString(R.string.symbol_yuan) + Utils.object2String(0));
		}
		
		List<HashMap<String, Integer>> list =  mOrder.getExtraPrice();
		
		// A null list leaves the night-fee row at its layout default. Only the first map is read,
		// and it must hold the 夜间交通费 key for the unboxing to succeed.
		if (list != null) {
			if (list.size() != 0) {
				mNightPrice = list.get(0).get("夜间交通费");
				mNightMoney.setText(getString(R.string.symbol_yuan) + Utils.object2String(mNightPrice));
				mNightMoneyInfo.setVisibility(View.VISIBLE);
			} else {
				mNightMoneyInfo.setVisibility(View.GONE);
			}
		}
		// Whole amounts show no decimals; 99.5 shows as 99.5.
		mPay.setText(getString(R.string.symbol_yuan) + new DecimalFormat("#.##").format(mOrder.getPay()));
		
		// Gender 1 shows the boy icon, and every other value shows the girl icon.
		if (mOrder.getEngineer().getGender() == 1) {
			mGender.setImageResource(R.drawable.item_engineer_boy);
		} else {
			mGender.setImageResource(R.drawable.item_engineer_girl);
		}
		
		// ImageLoader fetches the engineer's head asynchronously using the options built in
		// initView.
		ImageLoader.getInstance().displayImage(mOrder.getEngineer().getEngineerHead(), mHead, mOptions);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen fetches the order again. When offline,
		// no dialog or fetch happens and the views keep their layout defaults.
		if (Utils.isNetWorkAvailable(this)) {
			mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			getOrder();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_again:
			// mEngineer is set only after getOrder succeeds, so until the order has loaded this
			// button does nothing.
			if (mEngineer == null) {
				break;
			}
			// Sends the engineer's bundle plus its objectId under the "toengnnerinfo" key.
			Intent i = new Intent(OrderDetailCancelActivity.this, EngineerDetailActivity.class);
			Bundle bundle = mEngineer.toBundle();
			i.putExtras(bundle);
			i.putExtra("toengnnerinfo", mEngineer.getObjectId());
			startActivity(i);
			break;
		case R.id.back:
			// A push opening goes to MyOrderActivity. With neither flag set, MainActivity is
			// brought forward with clear-top. With only myOrder set, finishing just returns to the
			// previous screen.
			if (mPushFlag) {
				Intent intent = new Intent(OrderDetailCancelActivity.this, MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			if (!mOrderFlag && !mPushFlag) {
				Intent intent = new Intent(OrderDetailCancelActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据订单id获取订单
	 */
	private void getOrder() {
		// Fetches the order with mId and closes the loading dialog on any answer. Views are filled
		// only when Utils.noException reports success; otherwise they keep their layout defaults.
		OrderControl.getInstance().getOrderById(mId, new GetCallback<Order>() {
			@Override
			public void done(Order order, AVException exception) {
				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(exception)) {
					mOrder = order;
					mEngineer = mOrder.getEngineer();
					initData();
				}
			}
		} );
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int action = event.getAction();
		// Repeats the back button's routing, then adds a step for orderCreated. In that case it
		// starts MyOrderActivity when myOrder is set and MainActivity otherwise, both with
		// clear-top. For example, push plus orderCreated without myOrder starts MyOrderActivity
		// and then MainActivity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN) {
			if (mPushFlag) {
				Intent i = new Intent(OrderDetailCancelActivity.this, MyOrderActivity.class);
				i.putExtra("from_push", true);
				startActivity(i);
			}
			if (!mOrderFlag && !mPushFlag) {
				Intent i = new Intent(OrderDetailCancelActivity.this, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			if (mOrderCreated) {
				if (mOrderFlag) {
					Intent i = new Intent(OrderDetailCancelActivity.this, MyOrderActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					Intent i = new Intent(OrderDetailCancelActivity.this, MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
			finish();
		}
		// Returns false for every key, including back after finish(). super.onKeyDown is never
		// called, so other keys get no handling here.
		return false;
	}
	
}
