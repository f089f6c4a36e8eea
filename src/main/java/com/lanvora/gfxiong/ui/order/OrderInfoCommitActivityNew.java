/*
 * Shows the price breakdown for a pending service order, lets the user pay part or all of it from
 * the account balance or apply a coupon, then creates the order and hands it to a payment screen.
 * initView reads the booking extras and calls requestAvailableCoupon. Its callback runs
 * getExtraList, which builds the line items and then calls initBalanceAndCouponLayout and initData
 * to render them. Toggling the balance row or returning from the coupon picker calls
 * requestOrderInfo, which replaces mOrderPriceInfo and renders again. Committing runs
 * checkUserIslock, commitOrder, createOrder, mHandler, getOrderById, PaymentTask and
 * onActivityResult in that order, and every step reads and writes the shared mOrder.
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

/**
 * The HandlerLeak suppression covers the anonymous Handler subclass assigned to mHandler.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class OrderInfoCommitActivityNew extends BaseActivity implements View.OnClickListener {

	// Request code for the payment screen that PaymentTask starts; onActivityResult matches it.
	// The coupon picker uses the separate literal 23.
	private static final int REQUEST_CODE_PAYMENT = 10;
	// Sent as the "channel" form field by PaymentTask. getOrderById picks one of them from
	// switchPayMethod, where 1 maps to CHANNEL_ALIPAY and 2 to CHANNEL_WECHAT.
	private static final String CHANNEL_ALIPAY = "1";
	private static final String CHANNEL_WECHAT = "2";

	/**
	 * @Fields mLayoutCouponInfo: 优惠券
	 */
	private RelativeLayout mLayoutCouponInfo;

	/**
	 * @Fields mLayoutBalanceInfo: 余额
	 */
	private RelativeLayout mLayoutBalanceInfo;

	/**
	 * @Fields mLayoutPayInfo: 支付方式
	 */
	private LinearLayout mLayoutPayInfo;

	/**
	 * @Fields mScroll: Scroll
	 */
	private ScrollView mScroll;

	/**
	 * @Fields mBalanceCheckBox: 余额
	 */
	private ImageView mBalanceCheckBox;

	/**
	 * @Fields mPay: 支付
	 */
	private TextView mPay;

	/**
	 * @Fields mCommitPay: 提交支付
	 */
	private TextView mCommitPay;

	/**
	 * @Fields mLayoutAliPay: 支付宝条目
	 */
	private RelativeLayout mLayoutAliPay;

	/**
	 * @Fields mLayoutWXPay: 微信支付条目
	 */
	private RelativeLayout mLayoutWXPay;

	// Values of Message.what handled by mHandler. The PAY_* codes are sent after the order state
	// has been checked on the server. The CREATE_ORDER_* codes come from createOrder, with msg.obj
	// holding either the server message or the new order id.
	private static final int PAY_SUCCESS = 1;
	private static final int PAY_FAIL = 2;
	private static final int PAY_CANCEL = 3;
	private static final int CREATE_ORDER_FAIL = 4;
	private static final int CREATE_ORDER_SUCCESS = 5;

	/**
	 * @Fields mProgress: 进度条
	 */
	private ProgressDialog mProgress;

	// initView fills this field, mProduct and mAppointTime from the intent. Their object ids go
	// into every coupon, price and create request.
	private Engineer mEngineer;

	private Product mProduct;

	private Date mAppointTime;

	/**
	 * @Fields mImageOptions: 图片下载设置
	 */
	private DisplayImageOptions mImageOptions;

	/**
	 * @Fields mOrderPriceInfo: 优惠券与余额计算结果
	 */
	private OrderPriceInfo mOrderPriceInfo;

	// An empty or null value means no coupon. Selecting the balance sets it to "", and the coupon
	// picker result replaces it.
	private String mCouponId;

	/**
	 * @Fields mOrder: 订单
	 */
	private Order mOrder;

	// Shows how the amount splits between the balance and the remainder;
	// updateBalanceAndCouponLayout writes it.
	private TextView mBalanceText;

	private TextView jine_text;

	// commitOrder fills this field and the address and contact fields below from PSConfig just
	// before it builds the create request.
	private String mAddressId;

	private String mPhone;

	private String mContact;

	private String mAddress;

	private String mAddressDetail;

	private Double mAddressLat;

	private Double mAddressLon;

	private String mRemark;

	// 选中项
	private HashMap<String, Object> mSelectOptions = new HashMap<String, Object>();

	private TextView optionName;

	private TextView optionPrice;

	private CustomListView mOptionList;

	private OrderOptionAdapter mOptionAdapter;

	// Set by requestAvailableCoupon. It only chooses which hint text the coupon row shows.
	boolean isHaveCoupon;

	// getExtraList rebuilds this list, and it is the same list instance handed to the adapter in
	// initData.
	private List<ExtraItem> mExtraItemList = new ArrayList<ExtraItem>();

	// Chooses the alternate contact and phone keys in PSConfig, and is passed to the coupon, price
	// and picker requests.
	private boolean mOtherOrderFlag;

	private TextView total_ji, mCouponTitleText;

	private View space_view;

	private LinearLayout vip_layout;

	// Label of the chosen coupon, taken from the intent or from the picker result.
	private String mCouponTitleStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_info_commit_new);
	}

	// Logs the page-open event with the engineer and product ids. initView calls it only after
	// parsing both extras, so both must be non-null by then.
	private void initStatistics() {
		MobclickAgent.onEvent(OrderInfoCommitActivityNew.this, "statistic_order_commit");
		HashMap<String, Object> order = new HashMap<String, Object>();
		order.put("engineer", mEngineer.getObjectId());
		order.put("product", mProduct.getObjectId());
		ZhugeRequest.onEvent(OrderInfoCommitActivityNew.this, "订单提交页面", order);
	}

	@Override
	protected void initView() {
		if (getIntent() != null) {
			mEngineer = Engineer.fromBundle(getIntent().getBundleExtra("engineer"));
			mProduct = Product.fromBundle(getIntent().getBundleExtra("product"));
			// This is the starting price; requestOrderInfo later replaces it with a recalculated
			// one.
			mOrderPriceInfo = (OrderPriceInfo) getIntent().getSerializableExtra("orderPriceInfo");
			long time = getIntent().getLongExtra("appointTime", 0);
			// If the extra is missing, the time defaults to 0 milliseconds since the epoch.
			mAppointTime = new Date(time);
			mCouponId = getIntent().getStringExtra("couponId");
			mSelectOptions = (HashMap<String, Object>) getIntent().getSerializableExtra("options");
			mCouponTitleStr = getIntent().getStringExtra("couponTitle");
			mOtherOrderFlag = getIntent().getBooleanExtra("otherOrder", false);
			initStatistics();
		}
		mImageOptions =
			new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_head)
				.cacheOnDisc(false)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		// The back button is handled by the R.id.back case in onClick.
		mBack.setOnClickListener(this);
		mTitle.setTextColor(getResources().getColor(R.color.black_deep));

		mLayoutCouponInfo = (RelativeLayout) findViewById(R.id.choose_coupon);
		mLayoutCouponInfo.setOnClickListener(this);
		// The balance row gets its click listener only in initBalanceAndCouponLayout, and only
		// when the balance is nonzero.
		mLayoutBalanceInfo = (RelativeLayout) findViewById(R.id.mLayoutBalanceInfo);
		mBalanceCheckBox = (ImageView) findViewById(R.id.balance_right_icon);

		mCouponTitleText = (TextView) findViewById(R.id.coupon_title);

		mLayoutPayInfo = (LinearLayout) findViewById(R.id.pay_info);

		mLayoutWXPay = (RelativeLayout) findViewById(R.id.wx_info);
		mLayoutWXPay.setOnClickListener(this);
		mLayoutAliPay = (RelativeLayout) findViewById(R.id.alipay_info);
		mLayoutAliPay.setOnClickListener(this);

		mScroll = (ScrollView) findViewById(R.id.scroll);
		mBalanceText = (TextView) findViewById(R.id.balance_title);

		jine_text = (TextView) findViewById(R.id.jine_text);

		optionName = (TextView) findViewById(R.id.optionName);
		optionPrice = (TextView) findViewById(R.id.optionPrice);

		mOptionList = (CustomListView) findViewById(R.id.cus_list);
		space_view = findViewById(R.id.space_view);
		vip_layout = (LinearLayout) findViewById(R.id.vip_layout);

		mPay = (TextView) findViewById(R.id.total_price);
		total_ji = (TextView) findViewById(R.id.total_ji);
		mCommitPay = (TextView) findViewById(R.id.commit_and_pay);
		mCommitPay.setOnClickListener(this);

		// Only the progress dialog shows until this request's callback fills the price list and
		// totals.
		requestAvailableCoupon();
	}

	// Does nothing while mOrderPriceInfo is null. Each key of the card, extra and cost maps, in
	// that order, becomes one item with the value's string form, so values must be non-null.
	private void getExtraList() {
		if (mOrderPriceInfo != null) {
			// Clearing first stops a later call from requestOrderInfo duplicating the items, since
			// the adapter shares this list.
			mExtraItemList.clear();

			HashMap<String, Object> mCost = mOrderPriceInfo.getCost();
			HashMap<String, Object> mExtra = mOrderPriceInfo.getExtra();
			mCard = mOrderPriceInfo.getCard();

			List<String> getList = new ArrayList<String>();
			if (mCard != null) {
				Iterator<String> iterator = mCard.keySet().iterator();
				while (iterator.hasNext()) {
					String name = iterator.next().toString();
					ExtraItem item = new ExtraItem(name, mCard.get(name).toString(), false);
					mExtraItemList.add(item);
				}
			}
			if (mExtra != null) {
				Iterator<String> iterator = mExtra.keySet().iterator();
				while (iterator.hasNext()) {
					String name = iterator.next().toString();
					ExtraItem item = new ExtraItem(name, mExtra.get(name).toString(), false);
					mExtraItemList.add(item);
				}
			}
			if (mCost != null) {
				Iterator<String> iterator = mCost.keySet().iterator();
				while (iterator.hasNext()) {
					String name = iterator.next().toString();
					ExtraItem item = new ExtraItem(name, mCost.get(name).toString(), false);
					mExtraItemList.add(item);
				}
			}

			// Each name in the sign list marks the first item with that name as a discount. The
			// break skips later items with the same name, so for sign ["X"] and items A, X, X only
			// the first X is flagged. getSign must not return null.
			ArrayList<String> minusList = mOrderPriceInfo.getSign();
			int minusSize = minusList.size();
			int extraSize = mExtraItemList.size();
			for (int i = 0; i < minusSize; i++) {
				String minus = minusList.get(i);
				for (int j = 0; j < extraSize; j++) {
					ExtraItem extraItem = mExtraItemList.get(j);
					if (extraItem.getName().equals(minus)) {
						extraItem.setPreferential(true);
						break;
					}
				}
			}

			// The "#.00" pattern formats zero as ".00", so an exact zero gets a literal "0.00元"
			// instead.
			if (mOrderPriceInfo.getResult() == 0d) {
				mPay.setText(Utils.object2String("0.00元"));
				total_ji.setText(Utils.object2String("0.00元"));
			} else {
				// Example: a result of 128.5 shows as "128.50元" in both the pay label and the
				// total.
				mPay.setText(Utils.object2String(decimalFormat.format(mOrderPriceInfo.getResult())) + "元");
				total_ji.setText(Utils.object2String(decimalFormat.format(mOrderPriceInfo.getResult())) + "元");
			}

			initBalanceAndCouponLayout();
		}
	}

	private void initBalanceAndCouponLayout() {
		// Reads the "balance" field of the current user, so a logged-in user is required.
		// DoubleZhe is the discounted amount due.
		double balance = AVUser.getCurrentUser().getDouble("balance");
		double DoubleZhe = mOrderPriceInfo.getOnSale();
		// With a zero balance, the balance rows are hidden and deselected, and the coupon row
		// shows the chosen coupon's title only when both its id and title are set.
		if (balance != 0) {
			mLayoutBalanceInfo.setVisibility(View.VISIBLE);
			space_view.setVisibility(View.VISIBLE);
			vip_layout.setVisibility(View.VISIBLE);
			// Only when no coupon is set does this flip the balance selection, which completes a
			// toggle from onClick after the recalculation returns. On the first render a user with
			// a balance and no coupon gets the balance selected.
			if (Utils.isEmpty(mCouponId)) {
				if (!mLayoutBalanceInfo.isSelected()) {
					updateBalanceAndCouponLayout(balance, DoubleZhe);

					if (isHaveCoupon) {
						mCouponTitleText.setText(R.string.no_use_coupon_same_time);
					} else {
						mCouponTitleText.setText(getString(R.string.no_available_coupon));
					}
					mLayoutBalanceInfo.setSelected(true);

					// Uses a strict comparison: with a balance of 100 and 100 due, the payment
					// methods stay visible; with a balance of 101 they are hidden.
					if (balance > DoubleZhe) {
						mLayoutPayInfo.setVisibility(View.GONE);
					}
				} else {
					mBalanceText.setText("* 会员卡支付0.0元");
					mLayoutBalanceInfo.setSelected(false);
					if (isHaveCoupon) {
						mCouponTitleText.setText(getString(R.string.please_use_coupon));
					} else {
						mCouponTitleText.setText(getString(R.string.no_available_coupon));
					}
					mLayoutPayInfo.setVisibility(View.VISIBLE);

				}
			}
			jine_text.setText("余额：" + decimalFormat.format(balance) + "元");
			// The balance row only becomes clickable here, so a zero-balance user can never toggle
			// it.
			mLayoutBalanceInfo.setOnClickListener(this);

		} else {
			mLayoutBalanceInfo.setVisibility(View.GONE);
			space_view.setVisibility(View.GONE);
			vip_layout.setVisibility(View.GONE);
			mLayoutBalanceInfo.setSelected(false);
			jine_text.setText("余额：0元");
			if (!Utils.isEmpty(mCouponId) && !Utils.isEmpty(mCouponTitleStr)) {
				mCouponTitleText.setText(mCouponTitleStr);
			} else {
				mCouponTitleText.setText(getString(R.string.no_available_coupon));
			}
		}

		// Every render ends in initData, which rebuilds the adapter.
		initData();
	}

	// When more is due than the balance, for example 80 due against a balance of 30, the text
	// shows the raw balance "30.0" and the remainder from DoubleUtil.sub formatted with "#.00".
	// When 50 is due against a balance of 60, it shows "50.00".
	private void updateBalanceAndCouponLayout(double balance, double DoubleZhe) {
		mBalanceText.setVisibility(View.VISIBLE);
		if (DoubleZhe > balance) {

			mBalanceText.setText("*会员卡支付" + balance + "元，剩余" + decimalFormat.format(DoubleUtil.sub(DoubleZhe, balance)) + "元请选择支付方式");
		} else {
			mBalanceText.setText("* 会员卡支付" + decimalFormat.format(DoubleZhe) + "元");
		}

	}

	private void initData() {

		// A new runnable is made on each render; onDestroy removes only the current one from
		// mHandler.
		mCheckOrderThread = new CheckOrderPayThread();
		PSConfig.getInstance(this).getOrderAddress();
		PSConfig.getInstance(this).getOrderAddressDetail();
		if (mOtherOrderFlag) {
			PSConfig.getInstance(this).getOrderContactOther();
			PSConfig.getInstance(this).getOrderPhoneOther();
		} else {
			PSConfig.getInstance(this).getOrderContact();
			PSConfig.getInstance(this).getOrderPhone();
		}

		String mRemark = PSConfig.getInstance(this).getOrderRemark();
		if (!Utils.isEmpty(mRemark)) {
		}
		mOrderPriceInfo.getFull();
		optionName.setText("项目总价：");
		// The project total comes from getPay, formatted with "#.00" after the currency sign.
		optionPrice.setText(getResources().getString(R.string.rmb) + decimalFormat.format(mOrderPriceInfo.getPay()));

		// 初始化选中项
		mOptionAdapter = new OrderOptionAdapter(this, mExtraItemList, R.layout.item_option_order_down);
		mOptionList.setAdapter(mOptionAdapter);
		// Scrolls back to the top after the list contents change height.
		mScroll.smoothScrollTo(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two pay rows act as one radio group: resetPayRadio clears both, and switchPayMethod
		// reads back which one is selected.
		case R.id.wx_info:
			resetPayRadio();
			mLayoutWXPay.setSelected(true);
			break;
		case R.id.alipay_info:
			resetPayRadio();
			mLayoutAliPay.setSelected(true);
			break;
		// 选择优惠券
		case R.id.choose_coupon:
			// 提示已使用余额,则不能使用优惠券
			if (mLayoutBalanceInfo.isSelected()) {
				// The balance and a coupon cannot be combined, so the picker stays closed while
				// the balance is selected.
				showAlertDialog("使用会员卡不能同时使用优惠券哦");
				return;
			}

			if (mOrderPriceInfo != null) {
				gotoChooseCouponActivity();
			} else {
				ToastUtil.show("请返回预约页面，重新预约");
			}
			break;
		// 提交并支付
		case R.id.commit_and_pay:

			// When the network is unavailable the click does nothing.
			if (Utils.isNetWorkAvailable(this)) {
				// Without the balance, a payment method is required. The second check below also
				// requires one when the balance is used but a positive amount is still due.
				if (!mLayoutBalanceInfo.isSelected()) {// 余额
					int payId = switchPayMethod();
					if (payId == -1) {
						ToastUtil.show("请选择支付方式");
						return;
					}
				}

				if (mOrderPriceInfo.getResult() > 0) {
					int payId = switchPayMethod();
					if (payId == -1) {
						ToastUtil.show("余额不足，请选择支付方式");
						return;
					}
				}
				// This dialog stays open along the chain and is dismissed by whichever step ends
				// it.
				mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
				MobclickAgent.onEvent(OrderInfoCommitActivityNew.this, "statisticd_click_order_commit");
				ZhugeRequest.onEvent(OrderInfoCommitActivityNew.this, "点击支付按钮");
				// The block check runs before any order is created or updated.
				checkUserIslock();
			}

			break;
		case R.id.mLayoutBalanceInfo:
			// requestOrderInfo's callback dismisses this dialog; initBalanceAndCouponLayout then
			// flips the selection.
			mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
			if (mLayoutBalanceInfo.isSelected()) {
				requestOrderInfo(false, "");// 取消使用余额
			} else {// 使用余额
				// Using the balance drops the coupon, because the two are mutually exclusive; ""
				// is sent as the coupon id.
				mCouponId = "";// 清空优惠券
				requestOrderInfo(true, "");
			}
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	// Normalizes an empty coupon id to null before the request. getExtraList runs only on success,
	// so a failure leaves the list empty.
	private void requestAvailableCoupon() {
		mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
		mCouponId = Utils.isEmpty(mCouponId) ? null : mCouponId;
		UserControl.getMyAvailableCoupon(this, mOtherOrderFlag, mOrderPriceInfo.getMultiplier(), mAppointTime,
			mProduct.getObjectId(), mEngineer.getObjectId(), null, mCouponId, mSelectOptions,
			new FunctionCallback<HashMap<String, Object>>() {

				@Override
				public void done(HashMap<String, Object> result, AVException exception) {
					ProgressUtil.dismissDialog(mProgress);
					// The result is used only when Utils.noException returns true, as in every
					// callback in this class. Otherwise only the dialog is dismissed.
					if (Utils.noException(exception)) {
						ArrayList<Coupon> list = ParseUtil.getUserAvailableCoupon(result);
						if ((list == null) || (list.size() == 0)) {
							isHaveCoupon = false;
						} else {
							isHaveCoupon = true;
						}
						getExtraList();
					}
				}

			});
	}

	// onActivityResult matches request code 23 with result code 24. The current coupon goes out as
	// both couponId and checkedCouponId.
	private void gotoChooseCouponActivity() {
		Intent intent = new Intent(OrderInfoCommitActivityNew.this, ChooseCouponActivity.class);
		intent.putExtra("orderPriceInfo", mOrderPriceInfo);
		intent.putExtra("engineerId", mEngineer.getObjectId());
		intent.putExtra("productId", mProduct.getObjectId());
		intent.putExtra("appointTime", mAppointTime.getTime());
		intent.putExtra("options", mSelectOptions);
		intent.putExtra("couponId", mCouponId);
		intent.putExtra("checkedCouponId", mCouponId);
		intent.putExtra("otherOrder", mOtherOrderFlag);
		startActivityForResult(intent, 23);
	}

	// Fetches the user by username again and continues to commitOrder only when "isBlock" is
	// false. A blocked user gets the dialog, and an error just dismisses the progress.
	private void checkUserIslock() {
		UserControl.queryUser(AVUser.getCurrentUser().getUsername(), new GetCallback<AVUser>() {

			@Override
			public void done(AVUser user, AVException e) {
				// The null check here only keeps the log line from throwing; the real check
				// follows.
				LogUtil.d("yu", "arg1==" + (user != null && user.getBoolean("isBlock")));
				if (Utils.noException(e)) {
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

	// A one-button notice whose button only closes it.
	private void showAlertDialog(String string) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(string).setPositiveButton("我知道了", null).create().show();
	}

	private void commitOrder() {
		// 本页已创建的订单：按当前余额与优惠券更新后支付该订单，不再重复创建
		if (mOrder != null) {
			// The update must parse to code 0 through ParseUtil.parseCommonInfo. The refetched
			// order then resumes payment in getOrderById, and any failure just dismisses the
			// progress.
			OrderControl.getInstance().updateOrderCouponAndBanlance(mOrder.getObjectId(), mCouponId,
				mLayoutBalanceInfo.isSelected(), new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> result, AVException exception) {
						if (Utils.noException(exception) && ParseUtil.parseCommonInfo(result) == 0) {
							getOrderById(mOrder.getObjectId());
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
			return;
		}
		// Contact and address are read from PSConfig at commit time. mOtherOrderFlag picks the
		// alternate contact and phone pair.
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

		AddressInfomation infomation =
			new AddressInfomation(mPhone, mAddress, mAddressDetail, mContact, mAddressLat, mAddressLon);

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("addressInfomation", infomation);
		// options and balance are added only when present or true, while couponId and remark are
		// always put, even when null or empty.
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

	// Calls the "createOrder" cloud function and parses the reply as JSON. A "message" other than
	// "ok" (any case) sends CREATE_ORDER_FAIL; otherwise the objectId goes out with
	// CREATE_ORDER_SUCCESS. A JSONException is only printed, and the progress is already dismissed
	// by then.
	private void createOrder(Map<String, Object> parameters) {
		AVCloudRequest.callFunctionInBackground("createOrder", parameters, new FunctionCallback() {
			@Override
			public void done(Object object, AVException e) {

				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(e)) {
					try {
						LogUtil.d("yu", "创建订单:" + object.toString());
						JSONObject jsonObj = new JSONObject(object.toString());

						if (!jsonObj.getString("message").equalsIgnoreCase("ok")) {// 创建失败
							Message msg = mHandler.obtainMessage(CREATE_ORDER_FAIL, jsonObj.getString("message"));
							mHandler.sendMessage(msg);

						} else {
							if ((jsonObj.getString("objectId") != null)) {
								String objectId = jsonObj.getString("objectId");
								Message msg = mHandler.obtainMessage(CREATE_ORDER_SUCCESS, objectId);
								mHandler.sendMessage(msg);
							}
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	private CheckOrderPayThread mCheckOrderThread;

	// Card price map from mOrderPriceInfo; getExtraList assigns it and lists its items first.
	HashMap<String, Object> mCard;

	// A no-argument Handler binds to the looper of the thread that builds this activity. Each
	// message first dismisses the current progress dialog.
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			ProgressUtil.dismissDialog(mProgress);
			switch (msg.what) {
			case PAY_SUCCESS:
				ToastUtil.show("支付成功");
				// Stores the pay row selection at the moment of success as the last pay type.
				PSConfig.getInstance(OrderInfoCommitActivityNew.this).setLastPayType(switchPayMethod());
				ProgressUtil.dismissDialog(mProgress);
				MobclickAgent.onEvent(OrderInfoCommitActivityNew.this, "statistics_order_pay_success");
				ZhugeRequest.onEvent(OrderInfoCommitActivityNew.this, "支付成功");
				gotoOrderDetailPaidActivity();
				break;

			case PAY_FAIL:
				ProgressUtil.dismissDialog(mProgress);
				ToastUtil.show("支付失败");
				MobclickAgent.onEvent(OrderInfoCommitActivityNew.this, "statistics_order_pay_fail");
				ZhugeRequest.onEvent(OrderInfoCommitActivityNew.this, "支付失败");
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

			case CREATE_ORDER_SUCCESS:
				// The dismissal at the top of handleMessage closed the old dialog, so a new one
				// covers the order fetch.
				mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
				getOrderById(msg.obj.toString());
				break;
			default:
				break;
			}
		};

		// Each of the three navigation methods needs mOrder set and finishes this activity, so
		// Back does not return to the commit page.
		private void gotoOrderDetailCreatedActivity() {// 订单创建
			Intent intent = new Intent(OrderInfoCommitActivityNew.this, OrderDetailCreatedActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			startActivity(intent);
			finish();
		}

		private void gotoOrderDetailFailActivity() {// 支付失败
			Intent intent = new Intent(OrderInfoCommitActivityNew.this, OrderDetailFailActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			startActivity(intent);
			finish();
		}

		private void gotoOrderDetailPaidActivity() {// 支付成功
			Intent intent = new Intent(OrderInfoCommitActivityNew.this, OrderDetailPaidActivity.class);
			intent.putExtra("orderId", mOrder.getObjectId());
			intent.putExtra("status", Order.STATE_PAY);
			// The engineer and product go as bundles and the appointment as a Date, which is
			// Serializable.
			intent.putExtra("engineer", mEngineer.toBundle());
			intent.putExtra("product", mProduct.toBundle());
			intent.putExtra("appointTime", mAppointTime);
			startActivity(intent);
			finish();
		}
	};

	// "#.00" always gives two decimals and no leading zero below one: 12.3 becomes "12.30" and 0.5
	// becomes ".50".
	DecimalFormat decimalFormat = new DecimalFormat("#.00");

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 23) {// 优惠券
			// Any result other than 24 leaves the current coupon unchanged.
			if (resultCode == 24) {
				mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
				mCouponId = data.getStringExtra("couponId");
				mCouponTitleStr = data.getStringExtra("couponTitle");
				mCouponTitleText.setText(mCouponTitleStr);
				// Recalculates with the new coupon and without the balance.
				requestOrderInfo(false, mCouponId);
			}
		} else if (requestCode == REQUEST_CODE_PAYMENT) {
			ProgressUtil.dismissDialog(mProgress);
			mCommitPay.setOnClickListener(this);
			// Only RESULT_OK is acted on; other results just dismiss the progress. "success" has
			// the state checked by CheckOrderPayThread, "cancel" refetches the order, "invalid"
			// only shows a toast, and anything else counts as a failure.
			if (resultCode == RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				LogUtil.d("yu", "result:" + result);
				if ("success".equals(result)) {
					mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
					mHandler.post(mCheckOrderThread);
				} else if ("cancel".equals(result)) {
					mProgress = ProgressUtil.showDialog(OrderInfoCommitActivityNew.this, getString(R.string.loading));
					OrderControl.getInstance().getOrderById(mOrder.getObjectId(), new GetCallback<Order>() {

						@Override
						public void done(Order order, AVException e) {
							if (Utils.noException(e)) {
								mOrder = order;
								// Even after a cancel, an order already paid on the server is
								// treated as a success.
								if (mOrder.getState() == Order.STATE_PAY) {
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

	// Recalculates the price with the given balance flag and coupon; an empty couponId means no
	// coupon. On success it replaces mOrderPriceInfo and renders again; on failure only the dialog
	// closes.
	private void requestOrderInfo(boolean payByBalance, String couponId) {

		// 重新计算支付金额
		OrderControl.getInstance().getOrderInfo(this, null, payByBalance, mOtherOrderFlag, couponId,
			mOrderPriceInfo.getMultiplier(), mAppointTime, mProduct.getObjectId(), mEngineer.getObjectId(), null,
			mSelectOptions, new FunctionCallback<HashMap<String, Object>>() {

				@Override
				public void done(HashMap<String, Object> result, AVException exception) {
					ProgressUtil.dismissDialog(mProgress);
					if (Utils.noException(exception)) {
						LogUtil.d("yu", "json:" + result.toString());
						mOrderPriceInfo = ParseUtil.getOrderInfo(result);
						getExtraList();
					}

				}
			});
	}

	/**
	 * @Title: resetPayRadio
	 * @Description: 重置checkBox
	 */
	private void resetPayRadio() {
		mLayoutWXPay.setSelected(false);
		mLayoutAliPay.setSelected(false);
	}

	/**
	 * @Title: switchPayMethod
	 * @Description: 选择支付方式
	 * @return int
	 */
	private int switchPayMethod() {
		// Returns 1 for the CHANNEL_ALIPAY row, 2 for the CHANNEL_WECHAT row, and -1 when neither
		// is selected. The rows are exclusive, so checking order matters only if both were
		// selected.
		int methodPosition = -1;

		if (mLayoutAliPay.isSelected()) {
			methodPosition = 1;
		} else if (mLayoutWXPay.isSelected()) {
			methodPosition = 2;
		}
		return methodPosition;
	}

	// Fetches the order. In STATE_CREATE it starts PaymentTask on the chosen channel, and with -1
	// no payment starts. Any other state counts as paid and sends PAY_SUCCESS.
	private void getOrderById(String aOrderId) {
		OrderControl.getInstance().getOrderById(aOrderId, new GetCallback<Order>() {
			@Override
			public void done(Order order, AVException e) {
				if (Utils.noException(e)) {
					mOrder = order;
					if (mOrder.getState() == Order.STATE_CREATE) {// 订单状态为 创建（未支付）情况
						LogUtil.d("yu", "获取订单==" + switchPayMethod());
						switch (switchPayMethod()) {
						case 1:// 支付宝
							new PaymentTask().execute(CHANNEL_ALIPAY);
							break;
						case 2:// 微信
							new PaymentTask().execute(CHANNEL_WECHAT);
							break;

						default:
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
		// Removes a pending post of the current runnable so it does not run after the activity is
		// gone.
		mHandler.removeCallbacks(mCheckOrderThread);
	}

	// A Runnable posted to mHandler, not a thread. With no order it reports failure; otherwise it
	// refetches the order and reports success only when the state is STATE_PAY. A fetch error
	// shows a toast and dismisses the progress without navigating.
	private class CheckOrderPayThread implements Runnable {

		@Override
		public void run() {
			LogUtil.d("yu", "mOrder==" + mOrder);
			if (mOrder == null) {
				mHandler.sendEmptyMessage(PAY_FAIL);
			} else {
				OrderControl.getInstance().getOrderById(mOrder.getObjectId(), new GetCallback<Order>() {

					@Override
					public void done(Order order, AVException e) {
						if (Utils.noException(e)) {
							mOrder = order;
							LogUtil.d("yu",
								"支付成功后检查订单状态==" + mOrder.getState() + "===Order.STATE_PAY==2");
							if (mOrder.getState() == Order.STATE_PAY) {
								mHandler.sendEmptyMessage(PAY_SUCCESS);
							} else {
								mHandler.sendEmptyMessage(PAY_FAIL);
							}
						} else {
							ToastUtil.show("检查订单状态");
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
			}
		}
	}

	// Posts the order id, product title and channel to the pay-info endpoint in the background. It
	// then starts an in-app activity with the response as the charge extra, under
	// REQUEST_CODE_PAYMENT.
	class PaymentTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Detaching the commit listener blocks a second submit while the payment screen is
			// open. onActivityResult reattaches it when the payment screen returns.
			mCommitPay.setOnClickListener(null);
		}

		@Override
		protected String doInBackground(String... args) {

			String method = args[0];
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Reads mOrder from the background thread, so getOrderById must have set it before
			// execute.
			params.add(new BasicNameValuePair("order_id", mOrder.getObjectId()));
			params.add(new BasicNameValuePair("name", mOrder.getProduct().getTitle()));
			params.add(new BasicNameValuePair("channel", method));

			return NetworkManager.doPost("https://pay.example/app/order_pay/get_pay_info", params, "");
		}

		@Override
		protected void onPostExecute(String data) {
			LogUtil.d("yu", "订单支付:" + data.toString());
			ProgressUtil.dismissDialog(mProgress);

			Intent intent = new Intent();
			String packageName = getPackageName();
			// Building the component from getPackageName makes it resolve to the
			// wxapi.WXPayEntryActivity class inside this app's own package.
			ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
			startActivityForResult(intent, REQUEST_CODE_PAYMENT);

		}
	}
}
