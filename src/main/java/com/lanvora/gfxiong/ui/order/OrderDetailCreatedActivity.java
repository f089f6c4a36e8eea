/*
 * Shows an unpaid order fetched by the id in the starting intent, lets the user pick one of two
 * payment channels, and either pays or cancels the order. initView reads the extras, wires the
 * views, preselects the channel saved in PSConfig and, when the network is up, calls getOrder,
 * whose callback stores mOrder and runs initData to fill the screen. Paying runs PaymentTask,
 * which posts amount and channel and hands the reply to a payment activity. onActivityResult then
 * checks the server, by polling with checkOrderPayThread after a reported success or once after a
 * cancel. Every outcome reaches mHander as PAY_SUCCESS, PAY_FAIL or PAY_CANCEL.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.NetworkManager;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 订单详情
 */
@SuppressLint("HandlerLeak")
public class OrderDetailCreatedActivity extends BaseActivity implements
		View.OnClickListener {

	/*
	 * 支付渠道：1 为支付宝渠道，2 为微信渠道
	 */
	
	private static final String CHANNEL_ALIPAY = "1";
	/**
	 * These channel strings are sent as the "channel" form field by PaymentTask, and they pair
	 * with the 1 and 2 that switchPayMethod returns and that are stored as the last pay type.
	 */
	private static final String CHANNEL_WECHAT = "2";

	/*
	 * ActivityForResult 请求码
	 */
	private static final int REQUEST_CODE_PAYMENT = 10;

	private TextView mOrderId;// 订单号
	private TextView mOrderCreateTime;// 创建时间
	private ImageView mHead;// 工程师头像
	private ImageView mGender;// 工程师性别
	private TextView mName;// 工程师名字
	private TextView mTitle;// 产品名称
	private TextView mMultiplier;// 倍数
	private TextView mTime;//预约时间
	private TextView mCoupon;// 优惠券
	private TextView mAdress;// 地址
	private TextView mPrice;// 金额
	private TextView mPay;// 合计
	private TextView mCancel;// 取消订单

	private TextView mNightMoney;// 夜间交通费
	private RelativeLayout mNightMoneyInfo;// 夜间交通费信息
	/**
	 * Amount read from the first entry of the order's extra prices; it stays 0 when the order has
	 * no extras.
	 */
	private int mNightPrice;

	/**
	 * Stays null until getOrder's callback succeeds, and is replaced by every later query result
	 * (the cancel check and each poll); the pay click is ignored while it is null.
	 */
	private Order mOrder;
	/**
	 * Order id from the intent; it is used both for the first query and for cancelling, so cancel
	 * works even if the order never loaded.
	 */
	private String mId = "";
	/**
	 * The two flags together decide where back navigation goes, in onClick and in onKeyDown alike.
	 */
	private boolean mPushFlag;
	private boolean mOrderFlag;

	/**
	 * Runs on the main thread, so network callbacks hand results here to touch the UI. Every
	 * message first closes mProgress. On success, the channel selected at that moment is saved as
	 * the next default, and the paid-order screen opens with this order's id while this one
	 * finishes.
	 */
	private Handler mHander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			ProgressUtil.dismissDialog(mProgress);

			switch (msg.what) {
			case PAY_SUCCESS:
				ToastUtil.show("支付成功");

				PSConfig.getInstance(OrderDetailCreatedActivity.this)
						.setLastPayType(switchPayMethod());
				
				ProgressUtil.dismissDialog(mProgress);
				Intent intent = new Intent(OrderDetailCreatedActivity.this,
						OrderDetailPaidActivity.class);
				intent.putExtra("orderId", mOrder.getObjectId());
				startActivity(intent);
				finish();
				break;
			case PAY_FAIL:
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show("支付失败"); 
				break;
			case PAY_CANCEL:
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show("取消支付");
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail_created);
	}

	@Override
	protected void initView() {
		if (getIntent() != null) {
			// Null when the extra is absent; it is then passed on as is to the order query and to
			// cancelling.
			mId = getIntent().getStringExtra("orderId");// 接收id
			mPushFlag = getIntent().getBooleanExtra("from_push", false);// 消息推送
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
		mTime = (TextView) findViewById(R.id.orderDetail_serviceTime);
		mCoupon = (TextView) findViewById(R.id.orderDetail_coupon);
		mAdress = (TextView) findViewById(R.id.orderDetail_adress);
		mPrice = (TextView) findViewById(R.id.orderDetail_price);
		mPay = (TextView) findViewById(R.id.orderDetail_pay);
		mPayButton = (Button) findViewById(R.id.btn_pay);
		mPayButton.setOnClickListener(this);
		mAlipayBtn = (RadioButton) findViewById(R.id.order_pay_alipay_btn);
		mAlipayBtn.setOnClickListener(this);
		mWXpayBtn = (RadioButton) findViewById(R.id.order_pay_wx_btn);
		mWXpayBtn.setOnClickListener(this);
		// Must come after both radio buttons are looked up, because it calls setSelected on them.
		switchPayType();

		mAlipay = (RelativeLayout) findViewById(R.id.order_pay_alipay);
		mAlipay.setOnClickListener(this);
		mWXpay = (RelativeLayout) findViewById(R.id.order_pay_wx);
		mWXpay.setOnClickListener(this);
		mNightMoney = (TextView) findViewById(R.id.orderDetail_night_money);
		mNightMoneyInfo = (RelativeLayout) findViewById(R.id.orderDetail_night_money_info);

		mCancel = (TextView) findViewById(R.id.btn_cancel);
		mCancel.setOnClickListener(this);

		// Options for the engineer's head image: memory cache only, 16-bit RGB_565 pixels, and
		// downsampling by powers of two to cut memory.
		mOptions = new DisplayImageOptions.Builder()//
				.showImageOnLoading(R.drawable.defult_head)//
				.cacheOnDisc(false)//
				.cacheInMemory(true)// 开启内存缓存
				.considerExifParams(true)//
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置最低质量为RGB_565
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.build();

		// With no network, no dialog is shown and no fetch is made, so mOrder stays null and the
		// pay button does nothing.
		if (Utils.isNetWorkAvailable(OrderDetailCreatedActivity.this)) {
			mProgress = ProgressUtil.showDialog(OrderDetailCreatedActivity.this,
					getString(R.string.loading));

			getOrder();
		}

	}

	/**
	 * 显示数据
	 */
	private void initData() {
		ProgressUtil.dismissDialog(mProgress);
		
		// The poll runnable is created only after the order is shown; onActivityResult posts it
		// once payment reports success.
		mCheckOrderThread = new checkOrderPayThread();

		mOrderId.setText(getString(R.string.order_id) + mOrder.getObjectId());
		mOrderCreateTime.setText(Utils.Date2StringHaveTime(mOrder
				.getCreatedAt()));
		mName.setText(mOrder.getEngineer().getName());
		mTime.setText(Utils.Date2StringHaveTime(mOrder.getAppointTime()));
		mTitle.setText(mOrder.getProduct().getTitle());
		mMultiplier.setText("(" + mOrder.getMultiplier() + "人)");
		mAdress.setText(mOrder.getAddress());
		// Builds a line such as price 50 with multiplier 2, giving "50*2=" followed by the yuan
		// symbol and "100".
		mPrice.setText(mOrder.getProduct().getPrice() + "*"
				+ mOrder.getMultiplier() + "="
				+ getString(R.string.symbol_yuan)
				+ Utils.object2String(mOrder.getProduct().getPrice()
						* mOrder.getMultiplier()));

		// With a coupon, the row shows the minus sign, the yuan symbol and the coupon money;
		// without one, it shows the yuan symbol and 0.
		if (mOrder.getCoupon() != null) {
			mCoupon.setText(getString(R.string.minus)
					+ Utils.object2String(getString(R.string.symbol_yuan)
							+ mOrder.getCoupon().getMoney()));
		}else{
			mCoupon.setText(getString(R.string.symbol_yuan)
					+ Utils.object2String(0));
		}

		// Only the first map in the list is read, under the night transport fee key. If the list
		// itself is null, the row keeps the visibility set in the layout.
		List<HashMap<String, Integer>> extras = mOrder.getExtraPrice();
		if (extras != null) {
			if (extras.size() != 0) {
				mNightPrice = extras.get(0).get("夜间交通费");
				mNightMoney.setText(getString(R.string.symbol_yuan)
						+ Utils.object2String(mNightPrice));
				mNightMoneyInfo.setVisibility(View.VISIBLE);
			} else {
				mNightMoneyInfo.setVisibility(View.GONE);
			}

		}

		// Whole totals show no decimals; 99.5 is shown as 99.5.
		mPay.setText(getString(R.string.symbol_yuan)
				+ new DecimalFormat("#.##").format(mOrder.getPay()));

		// Gender 1 gets the boy icon; any other value gets the girl icon.
		if (mOrder.getEngineer().getGender() == 1) {
			mGender.setImageResource(R.drawable.item_engineer_boy);
		} else {
			mGender.setImageResource(R.drawable.item_engineer_girl);
		}

		ImageLoader.getInstance().displayImage(mOrder.getEngineer().getEngineerHead(),
				mHead, mOptions);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay:
			// Nothing to pay until the order has loaded.
			if (mOrder == null) {
				break;
			}
			// The dialog is shown before the channel is known; the default branch closes it again.
			mProgress = ProgressUtil.showDialog(OrderDetailCreatedActivity.this,
					getString(R.string.loading));

			// Values come from switchPayMethod. With -1 (nothing selected), no payment task is
			// started and the user is asked to pick a method.
			switch (switchPayMethod()) {
			case 1:
				// 支付宝支付
				new PaymentTask().execute(CHANNEL_ALIPAY);
				break;
			case 2:
				// 微信支付
				new PaymentTask().execute(CHANNEL_WECHAT);
				break;
			default:
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show("请选择支付方式");
				break;
			}
			break;
		// The row and its radio button select the same channel. resetPayBtn runs first so that at
		// most one button is selected at a time.
		case R.id.order_pay_alipay:
			resetPayBtn();
			mAlipayBtn.setSelected(true);
			break;
		case R.id.order_pay_alipay_btn:
			resetPayBtn();
			mAlipayBtn.setSelected(true);
			break;
		case R.id.order_pay_wx:
			resetPayBtn();
			mWXpayBtn.setSelected(true);
			break;
		case R.id.order_pay_wx_btn:
			resetPayBtn();
			mWXpayBtn.setSelected(true);
			break;

		case R.id.btn_cancel:
			// 取消订单
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("是否取消订单")
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The cancel request starts only from the button labelled
									// confirm, which is set as the negative button; the positive
									// button has no listener and just closes the dialog.
									mProgress = ProgressUtil.showDialog(
											OrderDetailCreatedActivity.this,
											getString(R.string.loading));

									cancelOrder();

								}

							}).setPositiveButton("取消", null).create().show();
			break;
		// Opened from a push: go to the order list marked as from push. Opened from neither push
		// nor the order list: return to MainActivity, clearing the activities above it. Opened
		// from the order list: just finish.
		case R.id.back:
			if (mPushFlag) {
				Intent intent = new Intent(this, MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}

			if (!mOrderFlag && !mPushFlag) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		}
	}

	/**
	 * 取消订单
	 */
	private void cancelOrder() {
		// Cancelling sends state -1 to the updateOrder cloud function. The cancel detail screen
		// opens only on the noException-true path. The id given to the screen is used, so this
		// works before the order has loaded.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("id", mId);
		parameters.put("state", Order.STATE_CANCEL);

		AVCloud.callFunctionInBackground("updateOrder", parameters,
				new FunctionCallback() {

					@Override
					public void done(Object object, AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							ToastUtil.show("您的订单已取消");

							Intent intent = new Intent(
									OrderDetailCreatedActivity.this,
									OrderDetailCancelActivity.class);
							intent.putExtra("orderId", mId);
							startActivity(intent);
							finish();
						}else{
							ToastUtil.show("未能取消订单，请重试");
						}
					}
				});

	}

	/**
	 * 查询订单
	 */
	private void getOrder() {
		// The loading dialog closes on every answer. Only when noException returns true is the
		// order stored and displayed.
		OrderControl.getInstance().getOrderById(mId, new GetCallback<Order>() {

			@Override
			public void done(Order order, AVException e) {
				// The dialog closes even on failure, leaving the screen empty and mOrder null.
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
		// Handles the back key with the same routing as the back button; false is returned for
		// every key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {// 按下的是BACK
			if (mPushFlag) {
				Intent intent = new Intent(this, MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}

			if (!mOrderFlag && !mPushFlag) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
		}
		return false;
	}

	/***************************************** 选择支付方式 *****************************************/
	
	private RelativeLayout mAlipay, mWXpay;
	/**
	 * Choice is tracked with setSelected rather than the checked state, and switchPayMethod reads
	 * isSelected.
	 */
	private RadioButton mAlipayBtn, mWXpayBtn;
	private Button mPayButton;
	private DisplayImageOptions mOptions;

	/**
	 * One dialog reference is shared by every flow; each new showDialog replaces the reference, so
	 * only the latest dialog can be dismissed through it.
	 */
	private ProgressDialog mProgress;
	
	/**管理支付方式 **/
	private void resetPayBtn(){
		mAlipayBtn.setSelected(false);
		mWXpayBtn.setSelected(false);
	}
	
	/**
	 * Returns 1 when the first button is selected, 2 for the second and -1 for neither; if both
	 * were selected, 1 wins.
	 */
	private int switchPayMethod(){
		int methodPosition = -1;
		if(mAlipayBtn.isSelected()){
			methodPosition = 1;
		}else if(mWXpayBtn.isSelected()){
			methodPosition = 2;
		}
		return methodPosition;
	}
	
	/** 根据上次缓存的支付方式，直接选取，有缓存的支付方式则设置成选中 **/
	private void switchPayType( ){
		// Stored values other than 1 or 2 leave both buttons unselected, so the user must choose.
		switch(PSConfig.getInstance(this).getLastPayType()){
		case 1:
			mAlipayBtn.setSelected(true);
			break;
		case 2:
			mWXpayBtn.setSelected(true);
			break;
		}
	}

	/**
	 * 异步获取charge数据
	 **/
	class PaymentTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// The pay button stops responding while the request runs, which blocks a second
			// payment; onActivityResult restores the listener.
			mPayButton.setOnClickListener(null);
		}

		@Override
		protected String doInBackground(String... params) {

			String channel = params[0];

			List<NameValuePair> datas = new ArrayList<NameValuePair>();
			// The yuan amount is rounded to whole fen, so 99.5 yuan is sent as 9950.
			datas.add(new BasicNameValuePair("pay", Utils
					.object2String(Math.round(mOrder.getPay() * 100))));// 付款金额（整数），单位为分,1元应该输入100
			datas.add(new BasicNameValuePair("order_id", mOrder.getObjectId()));// 订单号
			datas.add(new BasicNameValuePair("name", mOrder.getProduct()
					.getTitle()));// 商品名称
			datas.add(new BasicNameValuePair("channel", channel));

			// Blocking POST, allowed here because doInBackground runs off the main thread; the
			// returned response string goes unchanged to onPostExecute.
			return NetworkManager.doPost(
					"https://pay.example/app/order_pay/get_pay_info", datas,
					"");
		}

		@Override
		protected void onPostExecute(String data) {
			ProgressUtil.dismissDialog(mProgress);
			// The server reply is passed as the charge extra to the wxapi.WXPayEntryActivity
			// component in this app's own package, and its result comes back under
			// REQUEST_CODE_PAYMENT.
			Intent intent = new Intent();
			String packageName = getPackageName();
			ComponentName componentName = new ComponentName(packageName,
					packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);

			startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Listener is restored for any returned result, whatever the request code.
		mPayButton.setOnClickListener(this);
		if (requestCode == REQUEST_CODE_PAYMENT) {
			ProgressUtil.dismissDialog(mProgress);
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				LogUtil.d("zhe", "result:" + result);
				/* 处理返回值
				 * "success" - payment succeed
				 * "fail"    - payment failed
				 * "cancel"  - user canceld
				 * "invalid" - payment plugin not installed
				 */
				if ("success".equals(result)) {
					mProgress = ProgressUtil.showDialog(OrderDetailCreatedActivity.this,
							getString(R.string.loading));
					// A success reported by the plugin is confirmed by polling the server until
					// the order state is 2, for about ten seconds at most.
					mPollsLeft = 30;
					// post runs the first poll right away on the main thread; later polls are
					// rescheduled from the query callback.
					mHander.post(mCheckOrderThread);
				}else if ("cancel".equals(result)){
					mProgress = ProgressUtil.showDialog(OrderDetailCreatedActivity.this,
							getString(R.string.loading));
					
					// On cancel, the order is checked once. If it is already state 2, it is
					// handled as a success; otherwise, or when the check fails, PAY_CANCEL is
					// sent.
					OrderControl.getInstance().getOrderById(mOrder.getObjectId(), new GetCallback<Order>() {
						
						@Override
						public void done(Order order, AVException e) {
							if (Utils.noException(e)) {
								mOrder = order;
								if(mOrder.getState() == Order.STATE_PAY){
									mHander.sendEmptyMessage(PAY_SUCCESS);
								}else{
									mHander.sendEmptyMessage(PAY_CANCEL);
								}
								
							}else{
								mHander.sendEmptyMessage(PAY_CANCEL);
							}
							
						}
					});
				}else if("invalid".equals(result)){
					ToastUtil.show("未安装支付控件");
				}else{
					ToastUtil.show("支付失败");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				ToastUtil.show("取消支付");
				
			} else if (resultCode == 2) {
				ToastUtil.show("证书无效");
			}
		}
	}
	
	
	/**
	 * Created in initData; holds the polling runnable so onDestroy can remove it.
	 */
	private checkOrderPayThread mCheckOrderThread;
	private int mPollsLeft;// 剩余轮询次数
	
	/**
	 * What codes mHander switches on; sent from the poll and from the cancel check.
	 */
	private static final int PAY_SUCCESS = 1;
	private static final int PAY_FAIL = 2;
	private static final int PAY_CANCEL = 3;
	
	/**
	 * 轮询订单状态，直到订单变为已支付. A failed poll, or mPollsLeft polls without payment, report
	 * PAY_FAIL; once the screen is finishing, an answer is dropped.
	 */
	private class checkOrderPayThread implements Runnable{

		@Override
		public void run() {
			
				// Guards against polling before any order has loaded, and reports failure instead.
				if(mOrder== null){
					mHander.sendEmptyMessage(PAY_FAIL);
				}else{
					OrderControl.getInstance().getOrderById(mOrder.getObjectId(), new GetCallback<Order>() {
						
						@Override
						public void done(Order order, AVException e) {
							if (isFinishing()) {
								return;
							}
							if (Utils.noException(e)) {
								mOrder = order;
								if(mOrder.getState() == Order.STATE_PAY){
									mHander.sendEmptyMessage(PAY_SUCCESS);
								}else if(--mPollsLeft > 0){
									mHander.postDelayed(mCheckOrderThread, 300);
								}else{
									mHander.sendEmptyMessage(PAY_FAIL);
								}
								
							}else{
								mHander.sendEmptyMessage(PAY_FAIL);
							}
						}
					});
				}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removes a poll that is waiting in its delay; a query already in flight still calls back,
		// but its isFinishing check drops the answer.
		mHander.removeCallbacks(mCheckOrderThread);
	}
}
