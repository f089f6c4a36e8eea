/*
 * Shows an order confirmation screen for a product booked with an engineer, then creates and pays
 * that order through cloud functions and a payment screen. On load, initView reads the booking
 * from the intent, and requestAvailableCoupon, getExtraList, initBalanceAndCouponLayout and
 * initData run in that order to fetch and render the price breakdown. Each later price refresh
 * through requestOrderInfo reruns the same chain. A commit goes through checkUserIslock,
 * commitOrder, createOrder, mHandler, getOrderById, PaymentTask, onActivityResult and
 * CheckOrderPayThread, and ends on an order detail screen. mOrderPriceInfo, mCouponId, the
 * selected state of the balance and channel rows, and the single mProgress dialog field are shared
 * by all these steps.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.OrderOptionAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.ExtraItem;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.coupon.ChooseCouponActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCreatedActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailFailActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailPaidActivity;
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
import com.lanvora.gfxiong.widget.CustomListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class OrderInfoCommitActivity extends BaseActivity implements
		View.OnClickListener {

	// Request code for the payment screen started by PaymentTask; onActivityResult matches it to
	// tell payment results apart from the coupon picker's code 23.
	private static final int REQUEST_CODE_PAYMENT = 10;

	// Message codes for mHandler; the PAY_* values lead to a detail screen and the CREATE_ORDER_*
	// values come from createOrder's callback.
	private static final int PAY_SUCCESS = 1;
	private static final int PAY_FAIL = 2;
	private static final int PAY_CANCEL = 3;
	private static final int CREATE_ORDER_FAIL = 4;
	private static final int CREATE_ORDER_SUCCESS = 5;

	// Values sent as the "channel" form field by PaymentTask; getOrderById picks 1 or 2 from
	// switchPayMethod.
	private static final String CHANNEL_ALIPAY = "1";
	private static final String CHANNEL_WECHAT = "2";

	private ScrollView mScroll;
	private RelativeLayout mLayoutAliPay;
	private RelativeLayout mLayoutWXPay;
	private CustomListView mOptionList;
	private OrderOptionAdapter mOptionAdapter;
	private TextView mProductTitle;
	private TextView mProductPriceText;
	private ImageView mHead;
	private TextView mEngineerName;
	private TextView mProductRole;
	private TextView mAppointTimeText;
	private TextView mProductDesc;
	private TextView mNum;
	private TextView mContactText;
	private TextView mAddressText;
	private TextView mRemarkText;
	private TextView mPay;
	private TextView mCommitPay;
	private ProgressDialog mProgress;

	private Engineer mEngineer;
	private Product mProduct;
	// Options chosen on the booking screen, replaced by the intent extra in initView and forwarded
	// to every price, coupon and createOrder request.
	private HashMap<String, Object> mSelectOptions = new HashMap<String, Object>();
	private HashMap<String, Object> mCost;
	private HashMap<String, Object> mExtra;
	HashMap<String, Object> mCard;
	// Rows for the price breakdown list; getExtraList clears and refills this same list, and
	// initData hands it to a new adapter.
	private List<ExtraItem> mExtraItemList = new ArrayList<ExtraItem>();
	// Latest server price breakdown; requestOrderInfo replaces it, and the multiplier, result and
	// onSale figures are read from it throughout.
	private OrderPriceInfo mOrderPriceInfo;
	private DisplayImageOptions mImageOptions;
	private Date mAppointTime;
	// Chosen coupon id; empty or null means no coupon, and requestAvailableCoupon turns an empty
	// value into null before sending it.
	private String mCouponId;
	// Null until getOrderById loads the created order; commitOrder then updates this order instead
	// of creating a second one.
	private Order mOrder;
	private CheckOrderPayThread mCheckOrderThread;
	private LinearLayout mLayoutBalanceInfo;
	private LinearLayout mLayoutPayInfo;
	private RelativeLayout mLayoutCouponInfo;
	private TextView mCouponTitleText;
	private String mCouponTitleStr;
	private LinearLayout mLayoutRemarkInfo;
	// True when booking for someone else, which selects the "other" contact name and phone from
	// PSConfig.
	private boolean mOtherOrderFlag;
	// Set by requestAvailableCoupon; it only chooses which hint text the coupon row shows.
	boolean isHaveCoupon;
	private TextView mBalanceText;
	private ImageView mBalanceCheckBox;

	private String mAddressId;
	private String mContact;
	private String mPhone;
	private String mAddress;
	private String mAddressDetail;
	private Double mAddressLat;
	private Double mAddressLon;
	private String mRemark;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info_commit);
	}

	// Logs the screen visit to both analytics services, tagging the engineer and product ids; it
	// needs mEngineer and mProduct to be loaded first.
	private void initStatistics() {
		MobclickAgent.onEvent(this, "statistic_order_commit");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("engineer", mEngineer.getObjectId());
		map.put("product", mProduct.getObjectId());
		ZhugeRequest.onEvent(this, "订单提交页面", map);
	}

	@Override
	protected void initView() {
		// Loads the booking passed in by the previous screen; a missing appointTime extra defaults
		// to 0, giving a Date at the epoch.
		if (getIntent() != null) {
			mEngineer = Engineer.fromBundle(getIntent().getBundleExtra(
					"engineer"));
			mProduct = Product.fromBundle(getIntent().getBundleExtra(
					"product"));
			mOrderPriceInfo = (OrderPriceInfo) getIntent().getSerializableExtra(
					"orderPriceInfo");
			long time = getIntent().getLongExtra("appointTime",
					0);
			mAppointTime = new Date(time);
			mCouponId = getIntent().getStringExtra("couponId");
			mSelectOptions = (HashMap<String, Object>) getIntent()
					.getSerializableExtra("options");
			mCouponTitleStr = getIntent().getStringExtra(
					"couponTitle");
			mOtherOrderFlag = getIntent().getBooleanExtra(
					"otherOrder", false);
			initStatistics();
		}
		// Avatar images are cached in memory only, decoded as RGB_565 and downsampled by powers of
		// two to keep bitmap memory low.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head).cacheOnDisc(false)
				.cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		mBack.setOnClickListener(this);

		mLayoutRemarkInfo = (LinearLayout) findViewById(R.id.remark_info);
		mOptionList = (CustomListView) findViewById(R.id.option_list);
		mLayoutCouponInfo = (RelativeLayout) findViewById(R.id.choose_coupon);
		mLayoutCouponInfo.setOnClickListener(this);
		mLayoutBalanceInfo = (LinearLayout) findViewById(R.id.choose_balance);
		mBalanceCheckBox = (ImageView) findViewById(R.id.balance_right_icon);
		mCouponTitleText = (TextView) findViewById(R.id.coupon_title);
		mLayoutPayInfo = (LinearLayout) findViewById(R.id.pay_info);
		mLayoutWXPay = (RelativeLayout) findViewById(R.id.wx_info);
		mLayoutWXPay.setOnClickListener(this);
		mLayoutAliPay = (RelativeLayout) findViewById(R.id.alipay_info);
		mLayoutAliPay.setOnClickListener(this);
		mScroll = (ScrollView) findViewById(R.id.scroll);
		mBalanceText = (TextView) findViewById(R.id.balance_title);
		// Preselects the channel saved after the last successful payment, before any click can
		// change it.
		switchPayType();

		mRemarkText = (TextView) findViewById(R.id.remark);
		mAddressText = (TextView) findViewById(R.id.address);
		mContactText = (TextView) findViewById(R.id.contact);
		mNum = (TextView) findViewById(R.id.num);
		mHead = (ImageView) findViewById(R.id.head);
		mProductTitle = (TextView) findViewById(R.id.product_title);
		mEngineerName = (TextView) findViewById(R.id.engineer_name);
		mProductRole = (TextView) findViewById(R.id.product_role);
		mAppointTimeText = (TextView) findViewById(R.id.appoint_time);
		mProductDesc = (TextView) findViewById(R.id.product_desc);
		mProductPriceText = (TextView) findViewById(R.id.product_price);
		mPay = (TextView) findViewById(R.id.total_price);
		mCommitPay = (TextView) findViewById(R.id.commit_and_pay);
		mCommitPay.setOnClickListener(this);

		// Nothing below the header is filled in until this request returns, because its callback
		// starts the getExtraList rendering chain.
		requestAvailableCoupon();// 网络请求
	}

	// Flattens the card, extra and cost maps into rows in that order, each key as the name and the
	// value's toString as the amount. Order within one map follows HashMap iteration, so it is not
	// fixed.
	private void getExtraList() {
		if (mOrderPriceInfo == null) {
			return;
		}
		mExtraItemList.clear();
		HashMap<String, Object> mCost = mOrderPriceInfo.getCost();
		HashMap<String, Object> mExtra = mOrderPriceInfo.getExtra();
		// Stored in the field, unlike cost and extra, which are locals that hide the fields of the
		// same names.
		mCard = mOrderPriceInfo.getCard();
		ArrayList<String> minus = new ArrayList<String>();

		if (mCard != null) {
			Iterator<String> iterator = mCard.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				ExtraItem extraItem1 = new ExtraItem(key, (mCard.get(key))
						.toString(), false);
				mExtraItemList.add(extraItem1);
			}
		}
		if (mExtra != null) {
			Iterator<String> iterator = mExtra.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				ExtraItem extraItem1 = new ExtraItem(key, (mExtra.get(key))
						.toString(), false);
				mExtraItemList.add(extraItem1);
			}
		}
		if (mCost != null) {
			Iterator<String> iterator = mCost.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				ExtraItem extraItem1 = new ExtraItem(key, (mCost.get(key))
						.toString(), false);
				mExtraItemList.add(extraItem1);
			}
		}
		// 设置下划线
		minus = mOrderPriceInfo.getSign();
		// Each name in the sign list marks only the first row with that name as preferential;
		// names with no matching row are ignored.
		int size1 = minus.size();
		int size2 = mExtraItemList.size();
		for (int i = 0; i < size1; i++) {
			String key = minus.get(i);
			for (int j = 0; j < size2; j++) {
				ExtraItem extraItem1 = mExtraItemList.get(j);
				if (extraItem1.getName().equals(key)) {
					extraItem1.setPreferential(true);
					break;
				}
			}
		}

		// Continues the render chain, so the balance row and the page text always reflect the
		// price info just parsed.
		initBalanceAndCouponLayout();
	}

	// Reads the user's balance from the cached current user and toggles the balance row; it runs
	// after every price refresh. With no coupon, an unselected row becomes selected and a selected
	// row becomes unselected, which is how the choose_balance click flips the row state.
	private void initBalanceAndCouponLayout() {
		double balance = AVUser.getCurrentUser().getDouble(
				"balance");
		double DoubleZhe = mOrderPriceInfo.getOnSale();
		// With a zero balance, the row is forced unselected and only the coupon title is restored.
		if (balance != 0) {// 余额不为0时才可使用会员卡
			if (Utils.isEmpty(mCouponId)) {// 未使用优惠券
				if (!mLayoutBalanceInfo.isSelected()) {// 未选中时切换为选中状态
					updateBalanceAndCouponLayout(balance, DoubleZhe);
					if (isHaveCoupon) {
						mCouponTitleText
								.setText(R.string.no_use_coupon_same_time);
					} else {
						mCouponTitleText
								.setText(getString(R.string.no_available_coupon));
					}
					mLayoutBalanceInfo.setSelected(true);
					// Strict comparison: for example, with balance 100 and onSale 80 the channel
					// rows are hidden, but with balance 80 and onSale 80 they stay visible.
					if (balance > DoubleZhe) {
						mLayoutPayInfo.setVisibility(View.GONE);// 余额足够，隐藏支付方式
					}
				} else {// 选中状态触发点击事件后，如果没有使用优惠券的时候回到默认未选中状态
					mBalanceText.setText("* 会员卡支付0.0元");
					mLayoutBalanceInfo.setSelected(false);
					if (isHaveCoupon) {
						mCouponTitleText
								.setText(getString(R.string.please_use_coupon));
					} else {
						mCouponTitleText
								.setText(getString(R.string.no_available_coupon));
					}
					mLayoutPayInfo.setVisibility(View.VISIBLE);
				}
				// The click listener for the balance row is attached only on this branch, so a
				// zero balance or an applied coupon leaves the row unclickable.
				mLayoutBalanceInfo.setOnClickListener(this);

			}
		} else {
			mLayoutBalanceInfo.setSelected(false);
			mBalanceCheckBox.setImageResource(R.drawable.balance_checkbox_unused);
			mBalanceText.setText("* 会员卡支付0.0元");
			if (!Utils.isEmpty(mCouponId) && !Utils.isEmpty(mCouponTitleStr)) {
				mCouponTitleText.setText(mCouponTitleStr);
			} else {
				mCouponTitleText
						.setText(getString(R.string.no_available_coupon));
			}
		}

		initData();
	}

	DecimalFormat decimalFormat = new DecimalFormat("#.00");

	// Builds the balance line. For example, full 80 and balance 50 gives a 50 balance payment and
	// a remaining "30.00" formatted with "#.00", while full 80 and balance 100 shows only the 80
	// as paid by card.
	private void updateBalanceAndCouponLayout(double balance, final double full) {
		if (full > balance) {
			mBalanceText.setText("*会员卡支付"
					+ balance
					+ "元，剩余"
					+ decimalFormat.format(DoubleUtil.sub(full, balance))
					+ "元请选择支付方式");
		} else {
			mBalanceText.setText("* 会员卡支付" + full + "元");
		}
	}

	private void initData() {
		// A new Runnable is created on every refresh; onDestroy removes only the instance held at
		// that time.
		mCheckOrderThread = new CheckOrderPayThread();
		String address = PSConfig.getInstance(this).getOrderAddress();
		String addressDetail = PSConfig.getInstance(this).getOrderAddressDetail();
		String contact, num;
		if (mOtherOrderFlag) {
			contact = PSConfig.getInstance(this).getOrderContactOther();
			num = PSConfig.getInstance(this).getOrderPhoneOther();
		} else {
			contact = PSConfig.getInstance(this).getOrderContact();
			num = PSConfig.getInstance(this).getOrderPhone();
		}
		String remark = PSConfig.getInstance(this).getOrderRemark();

		// Address and contact come from the values PSConfig saved earlier, not from the intent,
		// and the remark row appears only when a remark exists.
		mAddressText.setText(address + addressDetail);
		mContactText.setText(contact);
		mNum.setText(num);
		if (!Utils.isEmpty(remark)) {
			mLayoutRemarkInfo.setVisibility(View.VISIBLE);
			mRemarkText.setText(remark);
		}
		// A fresh adapter is set on each refresh instead of notifying the old one about the
		// refilled list.
		mOptionAdapter = new OrderOptionAdapter(this, mExtraItemList,
				R.layout.item_option_order);
		mOptionList.setAdapter(mOptionAdapter);
		mScroll.smoothScrollTo(0, 0);
		ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(),
				mHead, mImageOptions);
		mProductTitle.setText(mProduct.getTitle());
		mEngineerName.setText(mEngineer.getName());

		mProductRole.setText(Utils.object2String(mOrderPriceInfo
				.getMultiplier()));
		mAppointTimeText.setText(Utils.Date2StringHaveTime(mAppointTime));
		mProductDesc.setText(mProduct.getTitle() + "x"
				+ mOrderPriceInfo.getMultiplier());
		// Shows price, "x", multiplier, "=", the currency symbol resource and pay; for example
		// price 50, multiplier 2 and pay 100 gives 50x2= followed by the symbol and 100.
		mProductPriceText.setText(mOrderPriceInfo.getPrice() + "x"
				+ mOrderPriceInfo.getMultiplier() + "=" + getString(R.string.symbol_yuan)
				+ mOrderPriceInfo.getPay());
		mPay.setText(getString(R.string.symbol_yuan) + Utils.object2String(mOrderPriceInfo.getResult()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two channel rows act as a radio group: resetPayRadio clears both before one is
		// selected.
		case R.id.wx_info:
			resetPayRadio();
			mLayoutWXPay.setSelected(true);
			break;
		case R.id.alipay_info:
			resetPayRadio();
			mLayoutAliPay.setSelected(true);
			break;
		// A coupon and the balance cannot be combined; without price info the coupon picker cannot
		// be opened, so the user is told to book again.
		case R.id.choose_coupon:
			if (mLayoutBalanceInfo.isSelected()) {
				showAlertDialog("使用会员卡不能同时使用优惠券哦");
			} else {
				if (mOrderPriceInfo != null) {
					gotoChooseCouponActivity();
				} else {
					ToastUtil.show("请返回预约页面，重新预约");
				}
			}
			break;
		// Asks the server for prices with the opposite balance setting; turning the balance on
		// also drops any coupon. The row itself flips later, in initBalanceAndCouponLayout.
		case R.id.choose_balance:
			mProgress = ProgressUtil.showDialog(this,
					getString(R.string.loading));
			if (mLayoutBalanceInfo.isSelected()) {
				requestOrderInfo(false, "");
			} else {
				mCouponId = "";
				requestOrderInfo(true, "");
			}
			break;
		case R.id.commit_and_pay:
			int switchPayMethod;
			// Without the balance, a channel is required; with the balance, a positive result
			// means the balance falls short, so a channel is still required. With the balance on
			// and a result of 0, no channel is needed.
			if (!mLayoutBalanceInfo.isSelected()) {// 当用户没有选择会员卡支付方式的时候 ，判断用户是否选择支付方式
				switchPayMethod = switchPayMethod();
				if (switchPayMethod == -1) {
					ToastUtil.show("请选择支付方式");
					break;
				}
			}
			if (mOrderPriceInfo.getResult() > 0) {// 如果用户余额不够需要支付差额，判断是否选择了支付方式
				switchPayMethod = switchPayMethod();
				if (switchPayMethod == -1) {
					ToastUtil.show("余额不足，请选择支付方式");
					break;
				}
			}

			// With no network nothing happens here, and no message is shown on this path.
			if (Utils.isNetWorkAvailable(this)) {
				mProgress = ProgressUtil.showDialog(this,
						getString(R.string.loading));
				MobclickAgent.onEvent(this, "statisticd_click_order_commit");
				ZhugeRequest.onEvent(this, "点击支付按钮");
				checkUserIslock();
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	// Asks the server which coupons fit this booking; only its success calls getExtraList, so on
	// an error the dialog closes and the page stays unfilled.
	private void requestAvailableCoupon() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		mCouponId = Utils.isEmpty(mCouponId) ? null : mCouponId;
		UserControl.getMyAvailableCoupon(this, mOtherOrderFlag,
				mOrderPriceInfo.getMultiplier(), mAppointTime,
				mProduct.getObjectId(), mEngineer.getObjectId(), null,
				mCouponId, mSelectOptions,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> couponMap,
							AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							ArrayList<Coupon> list = ParseUtil
									.getUserAvailableCoupon(couponMap);
							if (list == null || list.size() == 0) {
								isHaveCoupon = false;
							} else {
								isHaveCoupon = true;
							}
							getExtraList();
						}
					}
				});
	}

	// Request code 23 pairs with result code 24 in onActivityResult, which carries the picked
	// coupon back.
	private void gotoChooseCouponActivity() {
		Intent intent = new Intent(this, ChooseCouponActivity.class);
		intent.putExtra("orderPriceInfo", mOrderPriceInfo);
		intent.putExtra("engineerId", mEngineer.getObjectId());
		intent.putExtra("productId", mProduct.getObjectId());
		intent.putExtra("appointTime", mAppointTime.getTime());
		intent.putExtra("options", mSelectOptions);
		intent.putExtra("couponId", mCouponId);
		intent.putExtra("otherOrder", mOtherOrderFlag);
		startActivityForResult(intent, 23);
	}

	private void checkUserIslock() {
		// Queries the user from the server so the "isBlock" flag is current. On the success path
		// the progress dialog stays open until the order is created, or updated when this screen
		// already made it.
		UserControl.queryUser(
				AVUser.getCurrentUser().getUsername(),
				new GetCallback<AVUser>() {
					@Override
					public void done(AVUser user, AVException e) {
						if (Utils.noException(e)) {
							// A blocked user gets an alert and no order; a failed query just
							// closes the dialog.
							if (!user.getBoolean("isBlock")) {
								commitOrder();
							} else {
								ProgressUtil.dismissDialog(mProgress);
								showAlertDialog("抱歉，由于您有不良记录已被限制下单。详情请拨打400-000-0000");
							}
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}

					}
				});
	}

	// Simple one-button notice; the button only closes the dialog.
	private void showAlertDialog(String message) {
		new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(message)
				.setPositiveButton("我知道了", null).create().show();
	}

	/**
	 * 提交订单
	 */
	private void commitOrder() {
		// 本页已创建的订单：按当前余额与优惠券更新后支付该订单，不再重复创建
		if (mOrder != null) {
			// Sends the current coupon and balance choice to the existing order, then loads the
			// order again and pays it only if the server's common result code is 0.
			OrderControl.getInstance().updateOrderCouponAndBanlance(
					mOrder.getObjectId(), mCouponId,
					mLayoutBalanceInfo.isSelected(),
					new FunctionCallback<HashMap<String, Object>>() {

						@Override
						public void done(HashMap<String, Object> result,
								AVException e) {
							if (Utils.noException(e)
									&& ParseUtil.parseCommonInfo(result) == 0) {
								getOrderById(mOrder.getObjectId());
							} else {
								ProgressUtil.dismissDialog(mProgress);
							}
						}
					});
			return;
		}
		// Reads the saved address and contact at commit time, so edits made since the page loaded
		// are included.
		mAddressId = PSConfig.getInstance(this).getOrderAddressId();
		if (mOtherOrderFlag) {
			mContact = PSConfig.getInstance(this).getOrderContactOther();
			mPhone = PSConfig.getInstance(this).getOrderPhoneOther();
		} else {
			mPhone = PSConfig.getInstance(this).getOrderPhone();
			mContact = PSConfig.getInstance(this).getOrderContact();
		}
		mAddress = PSConfig.getInstance(this).getOrderAddress();
		mAddressDetail = PSConfig.getInstance(this).getOrderAddressDetail();
		mAddressLat = PSConfig.getInstance(this).getOrderAddressLat();
		mAddressLon = PSConfig.getInstance(this).getOrderAddressLon();
		mRemark = PSConfig.getInstance(this).getOrderRemark();

		AddressInfomation infomation = new AddressInfomation(mPhone, mAddress, mAddressDetail, mContact, mAddressLat, mAddressLon);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("addressInfomation", infomation);
		// The options and balance keys are added only when they apply; the coupon id is always
		// sent, even when null.
		if (mSelectOptions.size() != 0) {
			parameters.put("options", mSelectOptions);
		}
		if (mLayoutBalanceInfo.isSelected()) {
			parameters.put("balance", true);
		}
		parameters.put("multiplier", mOrderPriceInfo.getMultiplier());
		parameters.put("appointTime", mAppointTime);
		parameters.put("productId", mProduct.getObjectId());
		parameters.put("engineerId", mEngineer.getObjectId());
		parameters.put("couponId", mCouponId);
		parameters.put("userId", AVUser.getCurrentUser().getObjectId());
		parameters.put("remark", mRemark);

		createOrder(parameters);
	}

	// The progress dialog is closed first; on success mHandler opens it again before loading the
	// order. A reply whose message is not "ok" (case-insensitive) is shown as a toast, and a JSON
	// parse error is only printed.
	private void createOrder(Map<String, Object> parameters) {
		AVCloudRequest.callFunctionInBackground("createOrder", parameters,
				new FunctionCallback() {
					@Override
					public void done(Object o, AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							try {
								LogUtil.d("zhe", "jsonObj:" + o.toString());
								JSONObject jsonObj = new JSONObject(o
										.toString());
								if (!jsonObj.getString("message")
										.equalsIgnoreCase("ok")) {
									Message msg = mHandler.obtainMessage(
											CREATE_ORDER_FAIL,
											jsonObj.getString("message"));
									mHandler.sendMessage(msg);
								} else if (jsonObj.getString("objectId") != null) {
									String objectId = jsonObj
											.getString("objectId");
									Message msg = mHandler.obtainMessage(
											CREATE_ORDER_SUCCESS, objectId);
									mHandler.sendMessage(msg);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A coupon was picked: the title is shown at once and prices are requested again with that
		// coupon, with the balance off.
		if (requestCode == 23 && resultCode == 24) {
			mProgress = ProgressUtil.showDialog(this,
					getString(R.string.loading));
			mCouponId = data.getStringExtra("couponId");
			mCouponTitleStr = data.getStringExtra("couponTitle");
			mCouponTitleText.setText(mCouponTitleStr);
			requestOrderInfo(false, mCouponId);
		} else if (requestCode == REQUEST_CODE_PAYMENT) {
			ProgressUtil.dismissDialog(mProgress);
			// Re-enables the commit button that PaymentTask disabled, whatever the result code.
			mCommitPay.setOnClickListener(this);
			// Only RESULT_OK is handled; "cancel" still checks the server, since the order may
			// already be paid, and a failed lookup counts as a failure.
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				LogUtil.d("zhe", "result:" + result);
				if ("success".equals(result)) {

					mProgress = ProgressUtil.showDialog(this,
							getString(R.string.loading));
					mHandler.post(mCheckOrderThread);
				} else if ("cancel".equals(result)) {
					mProgress = ProgressUtil.showDialog(this,
							getString(R.string.loading));
					OrderControl.getInstance().getOrderById(
							mOrder.getObjectId(), new GetCallback<Order>() {

								@Override
								public void done(Order order, AVException e) {
									if (Utils.noException(e)) {
										mOrder = order;
										if (mOrder.getState() == Order.STATE_PAY) {// 已经支付
											mHandler.sendEmptyMessage(PAY_SUCCESS);
										} else {
											mHandler.sendEmptyMessage(PAY_CANCEL);
										}
									} else {
										mHandler.sendEmptyMessage(PAY_FAIL);
									}
								}
							});
				} else if ("invalid".equals(result)) {
					ToastUtil.show("未安装支付控件");
				} else {
					mHandler.sendEmptyMessage(PAY_FAIL);
				}

			}
		}
	}

	/**
	 * 请求订单信息
	 * 
	 * @param isUseCouponBalance
	 *            是否使用会员卡余额
	 * @param couponId
	 *            优惠券ID
	 */
	private void requestOrderInfo(boolean isUseCouponBalance, String couponId) {
		// Two null arguments are passed through unchanged; on success the new price info replaces
		// the old one and the whole page is redrawn through getExtraList.
		OrderControl.getInstance().getOrderInfo(this, null,
				isUseCouponBalance, mOtherOrderFlag, couponId,
				mOrderPriceInfo.getMultiplier(), mAppointTime,
				mProduct.getObjectId(), mEngineer.getObjectId(), null,
				mSelectOptions, new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> orderInfoMap,
							AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							LogUtil.d("zhe", "json:" + orderInfoMap.toString());
							mOrderPriceInfo = ParseUtil
									.getOrderInfo(orderInfoMap);
							getExtraList();
						}
					}
				});
	}

	private void resetPayRadio() {
		mLayoutWXPay.setSelected(false);
		mLayoutAliPay.setSelected(false);
	}

	// Returns 1 for the first channel row, 2 for the second, and -1 if neither is selected; the
	// first row wins if both are somehow selected.
	private int switchPayMethod() {
		int methodPosition = -1;
		if (mLayoutAliPay.isSelected()) {
			methodPosition = 1;
		} else if (mLayoutWXPay.isSelected()) {
			methodPosition = 2;
		}
		return methodPosition;
	}

	// Values other than 1 or 2, including the -1 saved when no channel was used, leave both rows
	// unselected.
	private void switchPayType() {
		switch (PSConfig.getInstance(this).getLastPayType()) {
		case 1:
			mLayoutAliPay.setSelected(true);
			break;
		case 2:
			mLayoutWXPay.setSelected(true);
			break;
		}
	}

	// Runs on the main thread and closes the progress dialog for every message before the switch,
	// so each case starts with no dialog shown.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgressUtil.dismissDialog(mProgress);
			switch (msg.what) {
			case PAY_SUCCESS:
				ToastUtil.show("支付成功");
				// Saves the selected channel for switchPayType on the next visit; this stores -1
				// when the balance alone paid.
				PSConfig.getInstance(OrderInfoCommitActivity.this)
						.setLastPayType(switchPayMethod());
				ProgressUtil.dismissDialog(mProgress);
				MobclickAgent.onEvent(OrderInfoCommitActivity.this,
						"statistics_order_pay_success");
				ZhugeRequest
						.onEvent(OrderInfoCommitActivity.this, "支付成功");
				gotoOrderDetailPaidActivity();
				break;
			case PAY_FAIL:
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show("支付失败");
				MobclickAgent.onEvent(OrderInfoCommitActivity.this,
						"statistics_order_pay_fail");
				ZhugeRequest
						.onEvent(OrderInfoCommitActivity.this, "支付失败");
				gotoOrderDetailFailActivity();
				break;
			case PAY_CANCEL:
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show("取消支付");
				gotoOrderDetailCreatedActivity();
				break;

			case CREATE_ORDER_FAIL:
				ToastUtil.show(msg.obj.toString());
				break;
			// The dialog closed at the top of handleMessage is reopened because loading the order
			// and fetching payment info still follow.
			case CREATE_ORDER_SUCCESS:
				mProgress = ProgressUtil.showDialog(OrderInfoCommitActivity.this,
						getString(R.string.loading));
				getOrderById(msg.obj.toString());// 生成订单然后直接拉去支付信息去支付
				break;
			}
		}

		private void gotoOrderDetailCreatedActivity() {
			// 提交结束后进入订单详情
			Intent intent = new Intent(OrderInfoCommitActivity.this,
					OrderDetailCreatedActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			startActivity(intent);
			finish();
		}

		private void gotoOrderDetailFailActivity() {
			// 提交结束后进入订单详情
			Intent intent = new Intent(OrderInfoCommitActivity.this,
					OrderDetailFailActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			startActivity(intent);
			finish();
		}

		// The paid screen gets the engineer, product and time directly, along with the order id
		// and paid state.
		private void gotoOrderDetailPaidActivity() {
			// 提交结束后进入订单详情
			Intent intent = new Intent(OrderInfoCommitActivity.this,
					OrderDetailPaidActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			intent.putExtra("status", Order.STATE_PAY);
			intent.putExtra("engineer", mEngineer.toBundle());
			intent.putExtra("product", mProduct.toBundle());
			intent.putExtra("appointTime", mAppointTime);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * 获取服务器端订单信息并且支付
	 * 
	 * @param objectId
	 */
	private void getOrderById(String objectId) {
		OrderControl.getInstance().getOrderById(objectId,
				new GetCallback<Order>() {

					@Override
					public void done(Order order, AVException e) {
						if (Utils.noException(e)) {
							mOrder = order;
							if (mOrder.getState() == Order.STATE_CREATE) {// 未付款
								switch (switchPayMethod()) {
								case 1:
									new PaymentTask().execute(CHANNEL_ALIPAY);
									break;
								case 2:
									new PaymentTask().execute(CHANNEL_WECHAT);
									break;
								}
							} else {
								mHandler.sendEmptyMessage(PAY_SUCCESS);
							}
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a pending order-state check from running after the screen is gone.
		mHandler.removeCallbacks(mCheckOrderThread);
	}

	/**
	 * 检查订单状态 已付款，未付款
	 */
	private class CheckOrderPayThread implements Runnable {
		@Override
		public void run() {
			if (mOrder == null) {
				mHandler.sendEmptyMessage(PAY_FAIL);
			} else {
				OrderControl.getInstance().getOrderById(mOrder.getObjectId(),
						new GetCallback<Order>() {

							@Override
							public void done(Order order, AVException e) {
								if (Utils.noException(e)) {
									mOrder = order;
									if (mOrder.getState() == Order.STATE_PAY) {// 已经支付
										mHandler.sendEmptyMessage(PAY_SUCCESS);
									} else {
										mHandler.sendEmptyMessage(PAY_FAIL);
									}
								} else {
									// A failed lookup closes the dialog without leaving the
									// screen, so the user can try again.
									ToastUtil.show("检查订单状态");
									ProgressUtil.dismissDialog(mProgress);
								}

							}
						});
			}
		}
	}

	/**
	 * 支付 异步任务类
	 *
	 */
	class PaymentTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Removing the listener blocks a second commit while payment is in progress;
			// onActivityResult attaches it again.
			mCommitPay.setOnClickListener(null);
		}

		/**
		 * 参数 1 表示支付宝支付，2 表示微信支付
		 * 
		 */
		@Override
		protected String doInBackground(String... args) {
			// Posts the order id, product title and channel value, and returns the response body
			// as a string for onPostExecute.
			String method = args[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "https://pay.example/app/order_pay/get_pay_info";
			params.add(new BasicNameValuePair("order_id", mOrder.getObjectId()));
			params.add(new BasicNameValuePair("name", mOrder.getProduct()
					.getTitle()));
			params.add(new BasicNameValuePair("channel", method));
			return NetworkManager.doPost(url, params, "");
		}

		@Override
		protected void onPostExecute(String data) {
			LogUtil.d("data", "data:" + data.toString());
			ProgressUtil.dismissDialog(mProgress);
			Intent intent = new Intent();
			// Opens the payment entry activity inside this app by its class name under the app
			// package, passing the server response as the charge extra; its result returns through
			// REQUEST_CODE_PAYMENT.
			String packageName = OrderInfoCommitActivity.this.getPackageName();
			ComponentName componentName = new ComponentName(packageName,
					packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE",
					data);
			startActivityForResult(intent, REQUEST_CODE_PAYMENT);

		}

	}

}
