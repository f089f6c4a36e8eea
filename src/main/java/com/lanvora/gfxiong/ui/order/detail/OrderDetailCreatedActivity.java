/*
 * Shows a booked but unpaid order and lets the user pay it, optionally with the membership-card
 * balance or a coupon, or cancel it. Loading runs as a chain of server callbacks. getOrder fetches
 * the order and copies its address and options, then requestAvailableCoupon and getUserBalance run
 * side by side, and the balance reply triggers requestOrderInfo, whose price reply feeds
 * getExtraList, initBalanceAndCouponLayout and finally initData to fill the views. Paying goes
 * from payOrder to requestPayResult, then either straight to the paid screen for a zero fee or
 * through PaymentTask to a payment screen whose answer arrives in onActivityResult. The order
 * state is then re-read and reported through mHander, which opens the paid or failed screen, and
 * mProgress holds whichever loading dialog was shown last.
 */
package com.lanvora.gfxiong.ui.order.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.OrderOptionAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.ExtraItem;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.coupon.ChooseCouponActivity;
import com.lanvora.gfxiong.ui.order.MyOrderActivity;
import com.lanvora.gfxiong.util.AVCloudRequest;
import com.lanvora.gfxiong.util.DoubleUtil;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.NetworkManager;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 订单基本信息显示界面  预约后
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class OrderDetailCreatedActivity extends BaseOrderDetail implements View.OnClickListener {
	// Channel codes sent as the channel parameter by PaymentTask; requestPayResult maps pay method
	// 1 to CHANNEL_ALIPAY and 2 to CHANNEL_WECHAT.
	private static final String CHANNEL_WECHAT = "2";// 微信
	private static final String CHANNEL_ALIPAY = "1";// 支付宝
	// Request code for the payment screen started in PaymentTask.onPostExecute, matched in
	// onActivityResult.
	private static final int REQUEST_CODE_PAYMENT = 10;
	private Context mContext;
	// Address object read from the order in getOrder; initData shows name and detail joined
	// together plus the contact, and getOrder copies the same four fields into mInfomation.
	private JSONObject mAddressInfomation;// 地址信息的json
	// Set from the available-coupon reply and used only to word the coupon line in
	// initBalanceAndCouponLayout; it keeps its previous value, false at start, until that reply
	// arrives.
	boolean isHaveCoupon;// 是否有优惠券
	// Launch flags read in initViews; together they decide where the back button and back key
	// lead.
	private boolean mFromOrder;
	private boolean mFromPush;
	// Price rows shown by mOptionAdapter; getExtraList clears and refills this same list on each
	// price reply.
	private List<ExtraItem> mExtraItemList = new ArrayList<ExtraItem>(); 
	private HashMap<String, Object> mCost;
	private HashMap<String, Object> mExtra;
	// Card part of the latest price info, refreshed in getExtraList.
	HashMap<String, Object>mCard;
	private String mOrderIdStr;
	// Coupon id sent with payOrder and to the coupon chooser; it starts as the order's own coupon,
	// is replaced by the chooser's answer and is cleared when the balance is switched on.
	private String mCouponIdStr;
	// Set only by the coupon chooser and cleared with the balance toggle; while it is non-empty,
	// initBalanceAndCouponLayout leaves the balance selection alone.
	private String currentCouponId;
	private String mCouponTitleStr;
	// Holds the loading dialog shown last; each show replaces it, so a dismiss closes only the
	// newest one.
	private ProgressDialog mProgress;
	// Order options copied from the order in getOrder and sent unchanged with the coupon and price
	// requests and to the coupon chooser.
	private HashMap<String, Object> mSelectOptions = new HashMap<String, Object>();
	private OrderOptionAdapter mOptionAdapter;




	// Runnable, recreated in initData, that re-reads the order after the payment screen reports
	// success; it is posted to mHander, so it runs on the handler's thread.
	private checkOrderPayThread mCheckOrderThread;
	// Message codes handled by mHander.
	private static final int PAY_SUCCESS = 1;
	private static final int PAY_FAIL = 2;
	private static final int PAY_CANCEL = 3;
	private Order mOrder;
	// Prices from the latest price reply; it stays null until one arrives, which the pay and
	// coupon buttons check for.
	private OrderPriceInfo mOrderPriceInfo;
	// Address in the form the price and coupon requests take; built in getOrder, with fields
	// filled only when the order has an address JSON.
	private AddressInfomation mInfomation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		mContext = this;
	}
	@Override
	protected void initViews() {
		// Reads the order id and where the screen was opened from; with no intent these stay null
		// and false.
		if (getIntent()!=null) {
			mOrderIdStr = getIntent().getStringExtra("orderId");
			mFromPush = getIntent().getBooleanExtra("from_push", false);
			mFromOrder = getIntent().getBooleanExtra("myOrder", false);
		}
		mBack.setOnClickListener(this);
		// The top button becomes the cancel-order action.
		mBtnTopOperation.setText("取消订单");
		mBtnTopOperation.setVisibility(View.VISIBLE);
		mBtnTopOperation.setOnClickListener(this);
		mCouponLayout.setOnClickListener(this);
		mPayLayout.setVisibility(View.GONE);
		mPayInfo.setVisibility(View.VISIBLE);		
		mBalanceInfo.setVisibility(View.VISIBLE);		
		mBottomLayout.setVisibility(View.VISIBLE);		
		mBtnOperation.setVisibility(View.GONE);
		mCreateOrderLayout.setVisibility(View.VISIBLE);
		mBtnPay.setOnClickListener(this);	
		mAlipayLayout.setOnClickListener(this);	
		mWXLayout.setOnClickListener(this);	
		mBtnPhone.setOnClickListener(this);	
		// Preselects the pay method used in the last successful payment, as saved by mHander.
		switchPayType();
		// Without network no load starts, so mOrderPriceInfo stays null and the pay button only
		// shows a toast.
		if (Utils.isNetWorkAvailable(this)) {
			mProgress = ProgressUtil.showDialog(this,getString(R.string.loading));
			// Starts the load chain; the progress dialog is closed in its callbacks.
			getOrder();//获取订单信息 
		}
	}
	//初始化自身的数据
	private void  initData(){
		// Runs after every price reply, so the check runnable and the adapter are rebuilt each
		// time, and the new adapter reads the freshly filled mExtraItemList.
		mCheckOrderThread = new checkOrderPayThread();
		mOptionAdapter = new OrderOptionAdapter(this,mExtraItemList,R.layout.item_option_order);
		mOptionList.setAdapter(mOptionAdapter);
		mOrderId.setText(mOrder.getObjectId());
		mOrderStaus.setText(switchState(mOrder.getState()));
		OrderStatusInfo.setText(getString(R.string.order_create_warn));
		mEngineerName.setText(mOrder.getEngineer().getName());
		mAppointTime.setText(Utils.Date2StringHaveTime(mOrder.getAppointTime()));
		mProductTitle.setText(mOrder.getProduct().getTitle());
		mProductDesc.setText(mOrder.getProduct().getTitle()+"x"+mOrderPriceInfo.getMultiplier());

		mMultiplier.setText(Utils.object2String(mOrderPriceInfo.getMultiplier()));
		// The price line is built as price x multiplier = currency symbol plus pay, all taken from
		// the server reply rather than computed here.
		mProductPrice.setText(mOrderPriceInfo.getPrice()+"x"+mOrderPriceInfo.getMultiplier()+"="+getString(R.string.symbol_yuan)+Utils.object2String(mOrderPriceInfo.getPay()));
		if (mAddressInfomation!=null) {
			String name = mAddressInfomation.optString("name");
			String detail = mAddressInfomation.optString("detail");
			String contact = mAddressInfomation.optString("contact");
			String phone = mAddressInfomation.optString("phone");
			mAddress.setText(name+detail);
			mContact.setText(contact);
			// An empty phone leaves whatever text the view already had.
			if (!Utils.isEmpty(phone)) {
				mPhone.setText(phone);
			}
		}
		//费用
		mTotalPriceText.setText(getString(R.string.symbol_yuan)+Utils.object2String(mOrderPriceInfo.getResult()));	
		ImageLoader.getInstance().displayImage(mOrder.getEngineer().getEngineerHead(), mHead,mImageOptions);
		// Scrolls back to the top after the list is rebuilt.
		mScrollView.smoothScrollTo(0, 0);
	}
	/**
	 * @Description:获取各种费用列表
	 */
	private void getExtraList(){
		// Nothing to show until a price reply has been parsed.
		if (mOrderPriceInfo==null) {
			return;
		}
		mExtraItemList.clear();
		 // These locals hide the fields of the same names; only mCard is stored on the activity.
		 HashMap<String, Object> mCost = mOrderPriceInfo.getCost();
		 HashMap<String, Object> mExtra =  mOrderPriceInfo.getExtra();
		 mCard =  mOrderPriceInfo.getCard();
		 ExtraItem item;
		 String key;
		 List<NameValuePair> extraList = new ArrayList<NameValuePair>();
		 LogUtil.d("yu", "json=="+mOrderPriceInfo.toString());
		 // Rows are added card first, then extra, then cost, each map in its own iteration order;
		 // a null map adds nothing.
		 if (mCard!=null) {
			 Iterator<String> iterator = mCard.keySet().iterator();
		     while(iterator.hasNext()) {
		    	   key = iterator.next().toString();
		    	   item = new ExtraItem(key, mCard.get(key).toString(), false);
	
		    	   mExtraItemList.add(item);
		     }
		}
		 if (mExtra!=null) {
		     Iterator<String> iterator = mExtra.keySet().iterator();
		     while(iterator.hasNext()) {
		    	   key = iterator.next().toString();   
		    	   item = new ExtraItem(key, mExtra.get(key).toString(), false);
		    	   mExtraItemList.add(item);
		     }			
		}
		 if (mCost!=null) {
		     Iterator<String>  iterator = mCost.keySet().iterator();
		     while(iterator.hasNext()) {
		    	   key = iterator.next().toString(); 
		    	   item = new ExtraItem(key, mCost.get(key).toString(), false);
		    	   mExtraItemList.add(item);
		     }
		}

		// Marks as preferential the first row whose name equals each sign entry. For example, with
		// signs ["A"] and a row A from card and another A from cost, only the card row is marked;
		// signs with no matching row are ignored.
		ArrayList<String> signList = mOrderPriceInfo.getSign();
    	int ssize = signList.size();
    	int extraSize = mExtraItemList.size();
    	for (int i = 0; i < ssize; i++) {
			String sign = signList.get(i);
			for (int j = 0; j < extraSize; j++) {
				ExtraItem extraItem = mExtraItemList.get(j);
				if (extraItem.getName().equals(sign)) {
					extraItem.setPreferential(true);
					break;
				}
			}
		}
    	// Continues the chain: the balance and coupon layout, then initData.
    	initBalanceAndCouponLayout();
	}
	//显示底部会员卡和优惠券的使用情况
	private void initBalanceAndCouponLayout(){
		// Balance as stored on the current user by getUserBalance, compared against the onSale
		// amount from the price reply.
		Double balance = AVUser.getCurrentUser().getDouble("balance");
		Double DoubleZhe = mOrderPriceInfo.getOnSale();
		// With a balance and no chosen coupon, each price reply flips mBalanceInfo's selection.
		// The first request asks with the balance on and its reply selects it; the toggle button
		// then asks with the opposite flag, so each reply flips the selection to match the
		// request.
		if (balance!=0) {
			//判断是否是不可选状态
			if (TextUtils.isEmpty(currentCouponId)) {
				//判断是否可选
				if (!mBalanceInfo.isSelected()) {
					//判断可用会员卡是否充足
					updateBalanceAndCouponLayout(balance, DoubleZhe);
					// The coupon line says coupons can't be combined with the card only when
					// coupons exist.
					if (isHaveCoupon) {
						mCouponTitle.setText(R.string.no_use_coupon_same_time);
					}else {
						mCouponTitle.setText(getString(R.string.no_available_coupon));
					}
					mBalanceInfo.setSelected(true);
					// The pay-method panel is hidden only when the balance is strictly larger than
					// onSale; at equality it stays visible.
					if (balance>DoubleZhe) {
						mPayInfo.setVisibility(View.GONE);
					}
				}else {
					// Deselecting shows zero from the card and offers coupons again if any are
					// available.
					mBalanceTitle.setText("* 会员卡支付0元");
					mBalanceInfo.setSelected(false);
					if (isHaveCoupon) {
						mCouponTitle.setText(getString(R.string.please_use_coupon));
					}else {
						mCouponTitle.setText(getString(R.string.no_available_coupon));
					}
					mPayInfo.setVisibility(View.VISIBLE);		
				}
			}
			// The balance toggle is wired only when there is a balance, including while a coupon
			// is chosen.
			mBalanceInfo.setOnClickListener(this);		
		}else {
			// With no balance the card is shown as unusable, and the coupon line shows the chosen
			// coupon title only when both the id and the title are set.
			mBalanceInfo.setSelected(false);
			mBalanceCheckBox.setImageResource(R.drawable.balance_checkbox_unused);
			mBalanceTitle.setText("* 会员卡支付0.0元");
			if (!Utils.isEmpty(mCouponIdStr)&&!Utils.isEmpty(mCouponTitleStr)) {
				mCouponTitle.setText(mCouponTitleStr);
			}else {
				mCouponTitle.setText(getString(R.string.no_available_coupon));
			}
		}

		// initData runs after every price reply, whichever branch was taken.
		initData();
	}
	// Writes the card line. For example, full 50 and balance 30 give a card part of 30.0 and a
	// remainder of 20.00, from DoubleUtil.sub formatted by decimalFormat; when full is not above
	// balance, full alone is shown as the card part.
	private void updateBalanceAndCouponLayout(Double balance,Double full){
		if (full>balance) {
			mBalanceTitle.setText("*会员卡支付"+balance+"元，剩余"+decimalFormat.format(DoubleUtil.sub(full, balance))+"元请选择支付方式");
		}else {
			mBalanceTitle.setText("* 会员卡支付"+full+"元");
		}		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone:
			gotoPhone();
			break;
		case R.id.wx_info:
			// resetPayBtn runs before selecting, so at most one pay method is selected.
			resetPayBtn();
			mWXLayout.setSelected(true);
			break;
		case R.id.alipay_info:
			resetPayBtn();
			mAlipayLayout.setSelected(true);
			break;
		case R.id.btn_pay://支付
			// Without the prices (not yet answered, or no network at start) nothing can be paid.
			if (mOrderPriceInfo==null) {
				ToastUtil.show("请返回预约页面，重新预约");
				return;
			}
			// Without the balance, a pay method is required.
			if (!mBalanceInfo.isSelected()) {
				int IntPayMethot = switchPayMethod();
				if (IntPayMethot==-1) {
					ToastUtil.show("请选择支付方式");
					return;
				}
			}
			// With the balance selected, a method is still needed while a result above zero
			// remains; a result of 0 with the balance selected pays with no method chosen.
			if (mOrderPriceInfo.getResult()>0) {
				int IntPayMethot = switchPayMethod();
				if (IntPayMethot==-1) {
					ToastUtil.show("余额不足，请选择支付方式");
					return;
				}
			}
            // The dialog is dismissed in payOrder's callback.
            mProgress = ProgressUtil.showDialog(this,getString(R.string.loading));
			payOrder();
			break;
		case R.id.btn_top_operation://取消订单
			  showCancelOrderDialog();
			break;
		case R.id.choose_coupon://选择优惠券
			// Card and coupon are exclusive: with the balance selected, only a notice shows.
			if (mBalanceInfo.isSelected()) {
				showAlertDialog();//当余额选中时，弹出提示框，不允许选择优惠券
				return;
			}
			if (mOrderPriceInfo!=null) {
				gotoChooseCouponActivity();
			}else {
				ToastUtil.show("请返回预约页面，重新预约");
			}
			break;
		case R.id.choose_balance://余额按钮
			mProgress = ProgressUtil.showDialog(this,getString(R.string.loading));
			// Asks for prices with the opposite of the current selection;
			// initBalanceAndCouponLayout in the reply flips the selection to match.
			if (mBalanceInfo.isSelected()) {
				requestOrderInfo(false, "");
			}else {
				// Turning the balance on drops any chosen coupon; clearing currentCouponId also
				// lets the reply flip the selection.
				mCouponIdStr = "";
				currentCouponId = "";
				requestOrderInfo(true, "");
			}
			break;
		case R.id.back://用户点击了返回按钮
		// From a push, the order list opens; when opened neither from a push nor from the order
		// list, the main screen opens; from the order list, the screen only closes.
		if (mFromPush) {
				Intent intent = new Intent(this,MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			if (!mFromOrder&&!mFromPush) {
					Intent intent = new Intent(this,MainActivity.class);
					startActivity(intent);
			}
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * @Description:弹出取消订单的提示框
	 */
	private void showCancelOrderDialog(){
		// The confirming action sits on the negative button labelled 确定, and the positive button
		// 取消 just closes the dialog.
		new AlertDialog.Builder(this).setTitle("提示").setMessage("是否取消订单").setNegativeButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mProgress = ProgressUtil.showDialog(OrderDetailCreatedActivity.this,getString(R.string.loading));
					cancelOrder();//取消订单
				}
			})
			.setPositiveButton("取消", null).create().show();
	}
	/**
	 * @Description:跳转到选择优惠券界面
	 */
	private void gotoChooseCouponActivity() {
		// Request code 23 pairs with result code 24 in onActivityResult.
		Intent couponIntent = new Intent(this,ChooseCouponActivity.class);
		couponIntent.putExtra("orderPriceInfo", mOrderPriceInfo);
		couponIntent.putExtra("engineerId", mOrder.getEngineer().getObjectId());
		couponIntent.putExtra("productId", mOrder.getProduct().getObjectId());
		couponIntent.putExtra("orderId", mOrder.getObjectId());
		// The appointment time goes as milliseconds here, unlike the Date passed to the result
		// screens.
		couponIntent.putExtra("appointTime", mOrder.getAppointTime().getTime());
		couponIntent.putExtra("options", mSelectOptions);
		// The order's saved coupon is sent separately from the coupon currently picked here.
		if (mOrder.getCoupon()!=null) {
			couponIntent.putExtra("couponId", mOrder.getCoupon().getObjectId());
		}else {
			couponIntent.putExtra("couponId", "");
		}
		couponIntent.putExtra("checkedCouponId", mCouponIdStr);
		startActivityForResult(couponIntent, 23);
	}

	/**
	 * @Description:请求可用优惠券的数目
	 */
	private void requestAvailableCoupon(){
		boolean isOtherUser = false ;
		// The coupon lookup is made for another person when the address phone differs from the
		// logged-in username.
		if (!mInfomation.getPhone().equals(AVUser.getCurrentUser().getUsername())) {
			isOtherUser = true;
		}
		Coupon userCoupon = mOrder.getCoupon();
		// Resets the picked coupon to the one stored on the order.
		if (userCoupon == null) {
			mCouponIdStr = "";
		}else {
			mCouponIdStr = userCoupon.getObjectId();
		}
		UserControl.getMyAvailableCoupon(this, isOtherUser, mOrder.getMultiplier(), 
				mOrder.getAppointTime(), mOrder.getProduct().getObjectId(), 
				mOrder.getEngineer().getObjectId(), mOrderIdStr, mCouponIdStr, mSelectOptions,new FunctionCallback<HashMap<String,Object>>() {
					
					@Override
					public void done(HashMap<String, Object> result, AVException e) {
						
						if (Utils.noException(e)) {
							ArrayList<Coupon> couponList = ParseUtil.getUserAvailableCoupon(result);
							// A null list and an empty list both mean no coupon.
							if (couponList==null||couponList.size()==0) {
								isHaveCoupon = false;
							}else {
								isHaveCoupon = true;
							}
						    ProgressUtil.dismissDialog(mProgress);
						}else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
	}
	/**
	 * @Description:进行支付动作
	 */
	private void payOrder(){
		// The selection state at the moment of paying decides whether the balance is applied.
		boolean balanceFlag = mBalanceInfo.isSelected();
		OrderControl.getInstance().updateOrderCouponAndBanlance(mOrderIdStr,mCouponIdStr, balanceFlag, new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> result, AVException e) {
				if (Utils.noException(e)) {
					LogUtil.d("yu", "json:"+result.toString());
					ProgressUtil.dismissDialog(mProgress);
					// Only a zero status from parseCommonInfo moves on; any other status ends here
					// with the dialog closed and no message.
					if (ParseUtil.parseCommonInfo(result)==0) {
						requestPayResult();
					}
				}else {
					ProgressUtil.dismissDialog(mProgress);
					ToastUtil.show(getString(R.string.error_network));
				}
			}
		});
	}
	
	/**
	 * @Description:根据支付方式构造异步类 调用异步进行支付
	 */
	private void requestPayResult(){
		// Decides by the result from the latest price reply; payFee==0 unboxes, so 0.0 counts as
		// zero.
		Double payFee = mOrderPriceInfo.getResult();
		// Nothing is left to pay, so the paid screen opens directly, with no payment screen and no
		// state check.
		if(payFee==0){
			Intent intent = new Intent(this,OrderDetailPaidActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			intent.putExtra("engineer", mOrder.getEngineer().toBundle());
			intent.putExtra("product", mOrder.getProduct().toBundle());
			intent.putExtra("appointTime", mOrder.getAppointTime());
			intent.putExtra("status", Order.STATE_PAY);
			startActivity(intent);
			finish();
		}else {
			// A method of -1 starts nothing here.
			switch (switchPayMethod()) {
			case 1:
				new PaymentTask().execute(CHANNEL_ALIPAY);
				break;
			case 2:
				new PaymentTask().execute(CHANNEL_WECHAT);
				break;
			default:
				break;
			}			
		}
	}
	
	
	/**
	 * @Description:取消订单
	 */
	private void cancelOrder() {	
		// The cloud function receives only the order id.
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("id", mOrder.getObjectId());
		AVCloudRequest.callFunctionInBackground("updateOrderStateUserCancel",para,new FunctionCallback() {
			 @Override
			 public void done(Object object, AVException e){
				 ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(e)) {
					   ToastUtil.show("您的订单已取消");
					   // The cancel detail screen is opened before this one finishes.
					   gotoOrderDetailCancelActivity();
					   finish();
        			}else {
        				ToastUtil.show("未能取消订单，请重试");
        			}
			 }
		 });
	}
	/**
	 * @Description:订单取消后跳转到取消详情页
	 */
	private void gotoOrderDetailCancelActivity() {
		// Reads the order's location, so mOrder must be loaded.
		Intent cancelIntent = new Intent(this,OrderDetailCancelActivity.class);
			cancelIntent.putExtra("orderId", mOrder.getObjectId());
			cancelIntent.putExtra("engineer", mOrder.getEngineer().toBundle());
			cancelIntent.putExtra("product", mOrder.getProduct().toBundle());
			cancelIntent.putExtra("latitude", mOrder.getLocation().getLatitude());
			cancelIntent.putExtra("longitude", mOrder.getLocation().getLongitude());
			cancelIntent.putExtra("appointTime", mOrder.getAppointTime());
			startActivity(cancelIntent);
	}
	/**
	 * @Description:获取订单信息
	 */
	public void getOrder(){
		// Uses mOrderIdStr from the launch intent.
		OrderControl.getInstance().getOrderById(mOrderIdStr, new GetCallback<Order>() {
				
				@Override
				public void done(Order order, AVException e) {
					// Closes the first loading dialog; on failure the screen stays empty and no
					// message is shown.
					ProgressUtil.dismissDialog(mProgress);
					if (Utils.noException(e)) {
						mOrder = order;
						mAddressInfomation = mOrder.getAddressInfomation();
						// Created even without an address JSON, in which case its fields stay
						// unset.
						mInfomation = new AddressInfomation();
						if (mAddressInfomation!=null) {
							String name = mAddressInfomation.optString("name");
							String detail = mAddressInfomation.optString("detail");
							String contact = mAddressInfomation.optString("contact");
							String phone = mAddressInfomation.optString("phone");
							//Addressinfo
							mInfomation.setContact(contact);
							mInfomation.setName(name);
							mInfomation.setDetail(detail);
							mInfomation.setPhone(phone);
							mInfomation.setLatitude(mOrder.getLocation().getLatitude());
							mInfomation.setLongitude(mOrder.getLocation().getLongitude());
						}
						// Copies each option key and value so later requests send the order's own
						// options.
						Iterator<?> iterator = mOrder.getOptions().keys();
				        while(iterator.hasNext()) {
				        	String key = iterator.next().toString();  
				        	mSelectOptions.put(key, mOrder.getOptions().opt(key));
				        }
				        // Both requests start together and may finish in either order.
				        requestAvailableCoupon();
				        getUserBalance();
						
					}
					
				}
			});
	}
	// 获取会员卡余额
		private void getUserBalance() {
			OrderControl.getInstance().getUserBalanceForOrder(mOrder.getObjectId(), new FunctionCallback<HashMap<String,Object>>() {
				
				@Override
				public void done(HashMap<String, Object> result, AVException e) {
					ProgressUtil.dismissDialog(mProgress);	
					if (Utils.noException(e)) {
						// Stored on the current user so initBalanceAndCouponLayout reads the same
						// figure.
						Double balance = ParseUtil.getUserBalance(result);
						AVUser.getCurrentUser().put("balance",balance);
						// Asks for prices with the balance flag on when there is a balance; the
						// reply then selects the card.
						if (balance!=0) {//用户的余额不为0,允许选择会员卡，请求费用信息
							requestOrderInfo(true,"");
						}else {//用户余额为0，不允许选择会员卡抵充
							requestOrderInfo(false,"");
						}
					}else {
						ProgressUtil.dismissDialog(mProgress);	
					}
					
				}
			});
		}
	/**
	 * @Description:请求订单费用信息
	 */
	private void requestOrderInfo(boolean banlanceFlag,String couponId){
		 // Each successful reply replaces mOrderPriceInfo and rebuilds the rows and the layout; a
		 // failure keeps the old prices and shows nothing.
		 OrderControl.getInstance().getOrderInfo(this,mInfomation, banlanceFlag, false, couponId, 
					mOrder.getMultiplier(), mOrder.getAppointTime(),
					mOrder.getProduct().getObjectId(), 
					mOrder.getEngineer().getObjectId(), 
					mOrderIdStr, mSelectOptions,new FunctionCallback<HashMap<String,Object>>() {

						@Override
						public void done(HashMap<String, Object> result, AVException e) {
							LogUtil.d("yu", "result=="+result);
							ProgressUtil.dismissDialog(mProgress);
							if (Utils.noException(e)) {
								mOrderPriceInfo = ParseUtil.getOrderInfo(result);
								getExtraList();
							}
						}
					});
	}
	/**
	 * @Description:点击手机的返回按钮对应的操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the back key on its down event, with the same routing as the back button.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction()== KeyEvent.ACTION_DOWN)) {
			if (mFromPush) {
				Intent intent = new Intent(this,MyOrderActivity.class);
				intent.putExtra("from_push", true);
				startActivity(intent);
			}
			if (!mFromOrder&&!mFromPush) {
					Intent intent = new Intent(this,MainActivity.class);
					startActivity(intent);
			}
			finish();
		}
			// Returns false for every key, so the event is reported as not handled.
			return false;
	}
	/**
	 * @Description:重置支付的按钮
	 */
	private void resetPayBtn(){
		mAlipayLayout.setSelected(false);
		mWXLayout.setSelected(false);
	}
	
	// Maps the selected layout to 1 or 2, or to -1 when neither is selected; Alipay is checked
	// first.
	private int switchPayMethod(){
		int sendPayMethod = -1; 
		if(mAlipayLayout.isSelected()){//选择支付宝支付
			sendPayMethod = 1;
		}else if (mWXLayout.isSelected()) {//选择微信支付
			sendPayMethod = 2;
		}
		return sendPayMethod;
	}
	private void switchPayType(){
		// Unknown stored values leave both methods unselected.
		switch (PSConfig.getInstance(this).getLastPayType()) {
		case 1:
			mAlipayLayout.setSelected(true);
			break;
		case 2:
			mWXLayout.setSelected(true);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on any result; it restores the listener that PaymentTask.onPreExecute removes.
		mBtnOperation.setOnClickListener(this);
		if (requestCode==23&&resultCode==24) {//选择优惠券界面返回数据
			mProgress = ProgressUtil.showDialog(this,getString(R.string.loading));
			mCouponIdStr = data.getStringExtra("couponId");
			// currentCouponId is set too, so the price reply leaves the balance selection
			// unchanged.
			currentCouponId = data.getStringExtra("couponId");
			mCouponTitleStr = data.getStringExtra("couponTitle");
			mCouponTitle.setText(mCouponTitleStr);
			LogUtil.d("yu", "mCouponIdStr:"+mCouponIdStr);
			// Prices are asked for without the balance and with the chosen coupon.
			requestOrderInfo(false, mCouponIdStr);
		}else if (requestCode==REQUEST_CODE_PAYMENT) {
			// The dialog from the payment start is closed first; result codes other than OK stop
			// here.
			ProgressUtil.dismissDialog(mProgress);
		    if (resultCode == Activity.RESULT_OK) {
	            String result = data.getExtras().getString("pay_result");
				LogUtil.d("yu", "result:"+result);
				if ("success".equals(result)) {         //支付控件返回支付成功
					mProgress = ProgressUtil.showDialog(this,getString(R.string.loading));
					// A reported success is confirmed by re-reading the order through
					// mCheckOrderThread before the paid screen opens.
					mHander.post(mCheckOrderThread);
				} else if ("cancel".equals(result)) {   // 支付控件返回支付取消
					mProgress = ProgressUtil.showDialog(this,getString(R.string.loading));
                   // A cancel is checked as well, since the order may already be paid; a paid
                   // state still counts as success.
                   OrderControl.getInstance().getOrderById(mOrder.getObjectId(), new GetCallback<Order>() {
						
						@Override
						public void done(Order order, AVException e) {
							if (Utils.noException(e)) {
								mOrder = order;								
								if (mOrder.getState()==Order.STATE_PAY) {//订单已支付
									mHander.sendEmptyMessage(PAY_SUCCESS);									
								}else {
									mHander.sendEmptyMessage(PAY_CANCEL);									
								}
							}else {
								// The payment screen answered cancel; that stands when the check fails.
								mHander.sendEmptyMessage(PAY_CANCEL);
							}
						}
					});
				} else if ("invalid".equals(result)) {  // 支付控件未安装
					ToastUtil.show("未安装支付控件");	
				}else {
					// Any other answer only shows a toast.
					ToastUtil.show("支付失败");
				}
	        }
		} 
	}
/**
 * @Description:弹出提示框，提示会员卡和优惠券不可同时使用
 */	
	private void showAlertDialog(){
		 new AlertDialog.Builder(this).setTitle("提示").setMessage("使用会员卡不能同时使用优惠券哦").setPositiveButton("我知道了", null).create().show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		// Removes a pending check so it does not run after the screen is gone; only the current
		// runnable instance is removed.
		mHander.removeCallbacks(mCheckOrderThread);
	}
	/**
	 * @Description:判断订单状态是否为已支付
	 *
	 */
	private class checkOrderPayThread implements Runnable {
		@Override
		public void run() {
			// Without an order, the payment counts as failed.
			if (mOrder==null) {
				mHander.sendEmptyMessage(PAY_FAIL);
			}else {
				OrderControl.getInstance().getOrderById(mOrder.getObjectId(), new GetCallback<Order>() {

					@Override
					public void done(Order order, AVException e) {
						if (Utils.noException(e)) {
							mOrder = order;
							// Any state other than paid counts as a failed payment.
							if (mOrder.getState()==Order.STATE_PAY) {
								mHander.sendEmptyMessage(PAY_SUCCESS);
							}else {
								mHander.sendEmptyMessage(PAY_FAIL);																
							}
						}else {
							// The state is unknown: neither success nor failure is claimed.
							ProgressUtil.dismissDialog(mProgress);
							ToastUtil.show(getString(R.string.error_network));
						}
					}
				});		
			}	
			
		}
		
	}
	// Created on the thread that builds the activity, so its messages and posted runnables run
	// there.
	private Handler mHander = new Handler(){
		public  void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every message first closes the loading dialog.
			ProgressUtil.dismissDialog(mProgress);	
			switch (msg.what) {
			case PAY_SUCCESS://支付成功
				ToastUtil.show("支付成功");
				// Saves switchPayMethod() as the method switchPayType preselects next time.
				PSConfig.getInstance(OrderDetailCreatedActivity.this).setLastPayType(switchPayMethod());
				ProgressUtil.dismissDialog(mProgress);	
				gotoOrderDetailPaidActivity();
				break;
				case PAY_CANCEL://用户未支付
					ProgressUtil.dismissDialog(mProgress);	
					ToastUtil.show("取消支付");
				break;
				case PAY_FAIL://用户支付失败
					ProgressUtil.dismissDialog(mProgress);	
				// Records the failure with both analytics services before opening the failure
				// screen; the case then falls into default, which does nothing.
				MobclickAgent.onEvent(mContext, "statistics_order_pay_fail");
				ZhugeRequest.onEvent(mContext,"支付失败");
				 gotoOrderDetailFailActivity();
				default:
				break;
				}
		};
	};
	/**
	    * @Description:跳转到支付失败界面
	    */
	private void gotoOrderDetailFailActivity() {
		 // Only the order id is passed, and this screen finishes after starting the new one.
		 Intent failIntent = new Intent(mContext,OrderDetailFailActivity.class);	
		 failIntent.putExtra("orderId", mOrder.getObjectId());
		 startActivity(failIntent);
		 ToastUtil.show("支付失败");
		 finish();
	}
	// Always two decimal places, with no forced leading zero: 20 gives 20.00 and 0.5 gives .50.
	DecimalFormat decimalFormat= new DecimalFormat("#.00");
	
	// Fetches a charge for the chosen channel off the main thread, then hands it to the payment
	// screen.
	class PaymentTask extends AsyncTask<String,Void,String> {
	    @Override
	    protected void onPreExecute(){
	    	// Clears mBtnOperation's listener while the request runs; onActivityResult sets it
	    	// again.
	    	mBtnOperation.setOnClickListener(null);
	    }
	    @Override
	    protected String doInBackground(String... pArgs) {
	    	// Posts the order id, product title and channel, and returns the raw response body as
	    	// the charge.
	    	String channel = pArgs[0];
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	params.add(new BasicNameValuePair("order_id", mOrder.getObjectId()));
	    	params.add(new BasicNameValuePair("name", mOrder.getProduct().getTitle()));
	    	params.add(new BasicNameValuePair("channel", channel));
	    	LogUtil.d("zhe", "params:" + params.toString());
	    	String data = NetworkManager.doPost("https://api.example/app/order_pay/get_pay_info",params,"");
			LogUtil.d("zhe", "data:" + data.toString());
	   	    return data;
	    }

	    @Override
	    protected void onPostExecute(String data) {
        	ProgressUtil.dismissDialog(mProgress);
	    	Intent intent = new Intent();
	        String packageName = getPackageName();
	        // The payment screen is addressed by class name inside this app's own package, and the
	        // charge goes under the extra key that screen reads.
	        ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
	        intent.setComponent(componentName);
	        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
	        // Its answer arrives in onActivityResult under REQUEST_CODE_PAYMENT.
	        startActivityForResult(intent, REQUEST_CODE_PAYMENT);

	    }
	}	
	
/**
 * @Description:跳转到成功界面
 */
	private void gotoOrderDetailPaidActivity() {
		// Same extras as the zero-fee path in requestPayResult; this screen finishes after
		// starting the new one.
		Intent intent = new Intent(this,OrderDetailPaidActivity.class);
		intent.putExtra("orderId", mOrder.getObjectId());
		intent.putExtra("status", Order.STATE_PAY);
		intent.putExtra("engineer", mOrder.getEngineer().toBundle());
		intent.putExtra("product", mOrder.getProduct().toBundle());
		intent.putExtra("appointTime", mOrder.getAppointTime());
		startActivity(intent);
		finish();
	}
}
