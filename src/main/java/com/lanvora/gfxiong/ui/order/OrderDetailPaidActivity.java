/*
 * Displays a paid order, fetched by the id passed in the intent, with its engineer, product,
 * prices and night fee, and lets the user dial customer service or request a renewal. initView
 * reads the intent extras and binds the views. Each onStart shows a progress dialog and calls
 * getOrder, whose callback stores mOrder and fills the views through initData. The renewal reply
 * is checked for a duplicate flag before its status. The back button and the hardware back key
 * share one routing rule based on the from_push and myOrder extras.
 */
package com.lanvora.gfxiong.ui.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

public class OrderDetailPaidActivity extends BaseActivity implements
View.OnClickListener {
	
	private TextView mOrderId; //订单号
	private TextView mOrderCreateTime; //订单创建时间
	private TextView mName;//工程师昵称
	private TextView mTitle;//产品名称
	private TextView mTime;//服务时间
	private TextView mMultiplier;//服务人数
	private TextView mAdress;//地址
	private TextView mPrice;//价格
	private TextView mCoupon;//抵用券
	private TextView mNightMoney;//夜间交通费
	private TextView mPay;//合计
	private TextView mAddOrder;//续单
	
	private LinearLayout mPhone;//联系客服
	private TextView mPhoneText;//客服电话
	
	private ImageView mHead;//头像
	private ImageView mGender; //性别
	
	/**
	 * Set from the "orderId" extra; the order fetch and the renewal request both send this value.
	 */
	private String mId; //获取到的订单ID
	
	private Order mOrder;
	
	private DisplayImageOptions mOptions;
	
	private String mPhoneNum;
	
	private RelativeLayout mNightMoneyInfo;
	/**
	 * Written by both onStart and addOrder; each callback dismisses whatever dialog the field
	 * holds at that moment.
	 */
	private ProgressDialog mProgress;
	
	private boolean mPushFlag; //true:来自推送消息中；
	
	private int mNightPrice; // 夜间交通费
	
	/**
	 * Set from the "myOrder" extra; when true without from_push, going back just finishes this
	 * screen.
	 */
	private boolean mOrderFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail_paid);
		
	}

	/**
	 * initView:(初始化控件). <br/>
	 *
	 */
	@Override
	protected void initView(){
		//获取传递过来的参数
		if(getIntent()!=null){
		    this.mId =getIntent().getStringExtra("orderId");
		    // A missing extra reads as false; with both flags false, going back opens
		    // MainActivity.
		    mPushFlag = getIntent().getBooleanExtra("from_push", false);
		    mOrderFlag =getIntent().getBooleanExtra("myOrder", false);
		}
			
		//返回
		mBack.setOnClickListener(this);
		//订单号
		mOrderId=(TextView)findViewById(R.id.orderDetail_id);
		//订单创建时间
		mOrderCreateTime = (TextView)findViewById(R.id.orderDetail_ordertime);
		//头像
		mHead = (ImageView)findViewById(R.id.orderDetail_head);
		//性别
		mGender = (ImageView)findViewById(R.id.orderDetail_engineerGender);
		//名字
		mName = (TextView)findViewById(R.id.orderDetail_engineerName);
		//产品名称
		mTitle = (TextView)findViewById(R.id.orderDetail_engineerProduct);
		//服务人数
		mMultiplier = (TextView)findViewById(R.id.orderDetail_multiplier);
		//服务时间
		mTime = (TextView)findViewById(R.id.orderDetail_serviceTime);
		//优惠券
		mCoupon = (TextView)findViewById(R.id.orderDetail_coupon);
		//服务地址
		mAdress = (TextView)findViewById(R.id.orderDetail_adress);
		//总价
		mPrice = (TextView)findViewById(R.id.orderDetail_price);
		//服务费用
		mPay = (TextView)findViewById(R.id.orderDetail_pay);
		//联系客服
		mPhone = (LinearLayout)findViewById(R.id.btn_phone);
		mPhone.setOnClickListener(this);
		
		mPhoneText = (TextView)findViewById(R.id.btn_phone_text);
		
		//夜间交通费
		mNightMoney = (TextView)findViewById(R.id.orderDetail_night_money);
		mNightMoneyInfo = (RelativeLayout)findViewById(R.id.orderDetail_night_money_info);
		
		// The stored number is preferred; the online config parameter "servicePhoneNumber" is read
		// only when this is empty.
		mPhoneNum = PSConfig.getInstance(this).getServicePhoneNumber();
		
		mAddOrder = (TextView)findViewById(R.id.btn_addOrder);
		mAddOrder.setOnClickListener(this);
		
		if (Utils.isEmpty(mPhoneNum)) {
			mPhoneNum = AVAnalytics.getConfigParams(this, "servicePhoneNumber");
		}
		mPhoneText.setText("联系客服" +mPhoneNum);
		
		
		// Avatars show the default head while loading, are cached in memory only, are decoded as
		// RGB_565 (2 bytes per pixel) and are downsampled by powers of two.
		mOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defult_head)
		.cacheOnDisc(false)
		.cacheInMemory(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		
	}
	
	 /**
	  * initData:(将订单数据填充到控件). <br/>
	  */
	 private void initData(){
		 // Closes the dialog shown in onStart, as getOrder does on a failure. Expects mOrder to
		 // carry an engineer and a product.
		 ProgressUtil.dismissDialog(mProgress);
        //订单号
		mOrderId.setText(getString(R.string.order_id)+mOrder.getObjectId());
		//订单创建时间
		mOrderCreateTime.setText(Utils.Date2StringHaveTime(mOrder.getCreatedAt()));
		//名字
		mName.setText(mOrder.getEngineer().getName());
		//服务时间
		mTime.setText(Utils.Date2StringHaveTime(mOrder.getAppointTime()));
		//产品名称
		mTitle.setText(mOrder.getProduct().getTitle());
		//服务人数
		mMultiplier.setText("("+mOrder.getMultiplier()+"人)");
		//服务地址
		mAdress.setText(mOrder.getAddress());
		//价格
		mPrice.setText(mOrder.getProduct().getPrice()+"*"+mOrder.getMultiplier()+"="+getString(R.string.symbol_yuan)+ 
				Utils.object2String(mOrder.getProduct().getPrice()*mOrder.getMultiplier()));
		//优惠券
		if(mOrder.getCoupon()!=null){
			// The minus string precedes the yuan symbol and the coupon money; with no coupon the
			// field shows the yuan symbol and 0.
			mCoupon.setText(getString(R.string.minus)+Utils.object2String(getString(R.string.symbol_yuan)+mOrder.getCoupon().getMoney()));
		}else{
			mCoupon.setText(getString(R.string.symbol_yuan)+Utils.object2String(0));
		}
		//夜间交通费
		List<HashMap<String, Integer>> list=mOrder.getExtraPrice();
		// A null list leaves the night-fee row as the layout defines it; an empty list hides the
		// row.
		if(list!=null){
			if(list.size()!=0){
				// Only the first map's "夜间交通费" entry is used, unboxed from Integer into
				// mNightPrice.
				mNightPrice=list.get(0).get("夜间交通费");
				mNightMoney.setText(getString(R.string.symbol_yuan)+Utils.object2String(mNightPrice));
				mNightMoneyInfo.setVisibility(View.VISIBLE);
			}else{
				mNightMoneyInfo.setVisibility(View.GONE);
			}
			
		}
		//服务费用
		mPay.setText(getString(R.string.symbol_yuan)+new DecimalFormat("#.##").format(mOrder.getPay()));
		
		// Gender 1 shows the boy icon; any other value shows the girl icon.
		if (mOrder.getEngineer().getGender() == 1) {
			mGender.setImageResource(R.drawable.item_engineer_boy);
		} else {
			mGender.setImageResource(R.drawable.item_engineer_girl);
		}
		// The image loads asynchronously, so the default head set in mOptions stays visible until
		// it arrives.
		ImageLoader.getInstance().displayImage(mOrder.getEngineer().getEngineerHead(), mHead,
				mOptions);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// When offline, neither the dialog nor the fetch happens and the views stay empty; as this
		// runs on every start, the order is fetched again each time the screen returns.
		if (!Utils.isNetWorkAvailable(this)) {
			return;
		}
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		getOrder();
	}
	
	/**
     * onClick:(各个控件的监听事件). <br/>
     *
     * 除联系客服、续单之外，返回键需要做判断是否返回首页.
     * @param v
     */
    @Override
    public void onClick(View v) {
		switch (v.getId()) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call
		// itself.
		case R.id.btn_phone:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + mPhoneNum));
			startActivity(intent);
			break;
		case R.id.btn_addOrder:
			addOrder();
			break;
		// from_push opens MyOrderActivity marked as coming from a push; with neither extra,
		// MainActivity opens with FLAG_ACTIVITY_CLEAR_TOP; with only myOrder, nothing opens. This
		// screen is finished in every case.
		case R.id.back:
			if (mPushFlag) {
				//由推送进入订单详情页面
				intent = new Intent(this, MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			
			if (!mOrderFlag&&!mPushFlag) {
				// 非“我的订单进入订单详情”时，返回键返回首页
				intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	}
    
    private void addOrder() {
		// 获取订单续期信息
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		final Map<String, Object> params = new HashMap<String, Object>();
		// The id given to the screen is used, so this works before the order has loaded.
		params.put("orderid", mId);
		// The cloud function "getOrderRenewal" replies with a map holding "status", an optional
		// "duplicate" flag and a "message" for failures.
		AVCloud.callFunctionInBackground("getOrderRenewal", params,
				new FunctionCallback<HashMap<String, Object>> () {
					@Override
					public void done(HashMap<String, Object> result,
							AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							// Logs the whole response under the "dev" tag before it is parsed.
							LogUtil.d("dev", "object:" + result.toString());	
							int status= (int) result.get("status");		
							boolean alreadyRenewed = false;
							// A missing "duplicate" key counts as false; when the key is present,
							// the cast needs a Boolean.
							if (result.get("duplicate") != null) {
								alreadyRenewed = (boolean) result.get("duplicate");
							}
							
							// A duplicate is refused before status is checked, so a reply such as
							// status 0 with duplicate true only shows the add_order_warn toast and
							// opens nothing.
							if (alreadyRenewed) {
								// 重复续单；提示用户
								ToastUtil.show(getString(R.string.add_order_warn));
								return;
							}
							
							if (status == 0) {
								// 获取成功
								KFXiongApplication.mHashMap = result;
								Intent intent = new Intent(OrderDetailPaidActivity.this,
										AddOrderActivity.class);
								startActivity(intent);
								finish();
							} else {			
						    	ToastUtil.show(result.get("message").toString());
							}
						}
					}
				});
	}
    
    private void getOrder() {
		// On an error, the callback only closes the dialog, so mOrder and the views keep their
		// earlier state.
		OrderControl.getInstance().getOrderById(mId, new GetCallback<Order>() {

			@Override
			public void done(Order order, AVException e) {
				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(e)) {
					mOrder = order;
					initData();
				}
			}
		});
	}
  
    
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	// Only the back key's down event runs the same routing as the back button in onClick.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
    		if (mPushFlag) {
				//由推送进入订单详情页面
				Intent intent = new Intent(this, MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
    		
    		if (!mOrderFlag&&!mPushFlag) {
    			// 非“我的订单进入订单详情”时，返回键返回首页
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finish();
		}
    	// Returns false for every key, leaving the event reported as unhandled even after finish.
    	return false;
    }
}
