/*
 * Builds the booking form for a service order. It loads the user's saved addresses and, when
 * opened from a product, the product's graded prices, then lets the user pick a grade, a
 * multiplier, a contact, an address, a time and an engineer. Startup begins in initView, which
 * reads the intent; the address fetch follows, then, for a product, the product fetch, whose
 * callback runs initData. Sub-screens for time, address, contact and other engineers report back
 * through onActivityResult by request code. A change of grade, of multiplier or of an already
 * chosen address clears the time and hides the engineer card. The next button validates and saves
 * the form, checks the balance, may apply the first available coupon, asks for the order price and
 * opens the commit screen.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FunctionCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.controller.ProductControl;
import com.lanvora.gfxiong.controller.UserAddressControl;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.ui.TabooActivity;
import com.lanvora.gfxiong.ui.address.UserAddressAddActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the click listener itself, so every clickable view in the form routes through the one
 * onClick switch by view id.
 */
@SuppressLint("HandlerLeak")
public class OrderInfoActivityNew extends BaseActivity implements View.OnClickListener{
	private RelativeLayout mLayoutAppointTime;
	private RelativeLayout mLayoutAddress;
	/**
	 * Card showing the chosen engineer; hidden whenever the time is cleared and shown again by
	 * initEngineerLayout.
	 */
	private LinearLayout mLayoutEngineers;
	private LinearLayout mLayoutOtherEngineers;
	private Button mBtnAppoint;
	private ImageView mBtnAddressBook;
	private ImageView mHead;
	private ImageView mEngineerHead;
	private ImageView mEngineerSaleFlag;
	private ImageView mPoseImage;
	
	/**
	 * Hint shown under the time when the time screen returns no engineer ids for a product order.
	 */
	private TextView mNoEngineerText;
	private EditText mContact;
	private EditText mRemark;
	/**
	 * Read-only and filled with the signed-in username until the for-someone-else switch enables
	 * editing.
	 */
	private EditText mPhone;
	private TextView mTitleText;
	private TextView mPriceText;
	private TextView mPeriodText;
	private TextView note_warn;
	private TextView mMultiplierText;
	private TextView mAppointTimeText;
	private TextView mAppointAddressText;

	private TextView mEngineerNameText;
	private TextView mEngineerGenderText;
	private TextView mEngineerDistanceText;
	private TextView mEngineerLocationText;
	
	private TextView zhongji_text;
	private TextView gaoji_text;
	private TextView teji_text;
	/**
	 * Its selected state marks an order placed for someone else. It decides which saved contact
	 * pair is loaded and saved, and it is sent as isOthers with the coupon and price requests.
	 */
	private ImageButton on_off;
	private TextView order_multiplier_add;
	private TextView order_multiplier_remove;
	
	/**
	 * Shared by every loading step; each new request reassigns it, so dismiss calls act on the
	 * most recently shown dialog.
	 */
	private ProgressDialog mProgress;
	private Context mContext;
	
	private ScrollView mScrollView;
	
	/**
	 * Null until the time screen returns a result, and cleared again on a grade, multiplier or
	 * address change; checkInfoEmpty refuses to continue while it is null.
	 */
	private Date mAppointTime;
	private String mContactNameStr;
	private String mPhoneNumStr;
	private String mAddressStr;
	private String mAddressDetailStr;
	private String mEngineerId;
	private String mProductId;
	private String mAddressId;
	private String mCouponId;
	private String mCouponTitle;

	/**
	 * Engineer ids free at the chosen time, as returned by the time screen; fetched in detail by
	 * getEngineers and passed on to the other-engineer screen.
	 */
	private ArrayList<String> mEngineerIds;
	
	private Product mProduct;
	private OrderPriceInfo mOrderPriceInfo;
	
	private List<Option> mOptions;
	private boolean mFromProduct;
	/**
	 * Graded prices indexed by star level; first taken from the intent, then replaced by the
	 * product's graded price list when the product loads.
	 */
	private ArrayList<Integer> mProductPrice;
	/**
	 * Price of one unit of the selected grade; the shown total is this times the multiplier.
	 */
	private int unitPrice;
	/**
	 * Star level of the selected grade, taken from the clicked grade button's tag and sent to the
	 * time screen and the statistics event.
	 */
	private int mEngineerStar = 1;
	/**
	 * Maps option id to its selected flag. It is sent with the coupon, price and commit requests.
	 */
	private HashMap<String, Object> mSelectOptions = new HashMap<String, Object>();
	
	/**
	 * Engineers from the last getEngineers fetch; the other-engineer result is matched against
	 * this list by object id.
	 */
	private List<Engineer> mCacheEngineers = new ArrayList<Engineer>();
	private List<UserAddress> mUserAddress = new ArrayList<UserAddress>();
	private DisplayImageOptions mImageOptions;
	
	/**
	 * Coordinates of the chosen address, passed to the time and other-engineer screens and used
	 * for the engineer distance.
	 */
	private Double mLatitude;
	private Double mLongitude;
	/**
	 * Engineer to book, set to the first of the fetched list or by the other-engineer screen; it
	 * must be non-null before the order can go on.
	 */
	private Engineer mEngineer;
	
	private final int FULL_SCROLL_DOWN = 1;
	
	/**
	 * Bound to the looper of the thread that creates the activity. A FULL_SCROLL_DOWN sent from
	 * getEngineers is therefore handled after that callback returns; it closes the loading dialog
	 * and scrolls to the bottom so the engineer card is in view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FULL_SCROLL_DOWN:
				ProgressUtil.dismissDialog(mProgress);
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Grade buttons in fixed order; the i-th sorted level is assigned to the i-th entry here.
	 */
	private ArrayList<TextView> jibeiList = new ArrayList<TextView>();

	/**
	 * Loads the user's addresses and preselects the first as the order address, filling id, name,
	 * detail and coordinates and publishing the list on the application object. The product is
	 * fetched only after this succeeds and only for product orders, so initData already sees the
	 * preselected address. On error the startup dialog is closed and nothing else loads.
	 */
	private void getUserAddress() {
		UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> dataMap, AVException e) {
				if(Utils.noException(e)) {
					mUserAddress = ParseUtil.parseUserAddressList(dataMap);
					if(!Utils.listIsEmpty(mUserAddress)) {
						UserAddress userAddress = mUserAddress.get(0);
						mAddressId = userAddress.getObjectId();
						mAddressStr = userAddress.getName();
						mAddressDetailStr = userAddress.getDetail();
						mLatitude = userAddress.getLatitude();
						mLongitude = userAddress.getLongitude();
						// Shown here without the label prefix; when the product loads, initData
						// rewrites it with the prefix.
						mAppointAddressText.setText(mAddressStr + mAddressDetailStr);
						KFXiongApplication.mAddressList = mUserAddress;
					}
					if(mFromProduct) {
						getProduct();
					}
				} else {
					ProgressUtil.dismissDialog(mProgress);
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_infonew);
		mContext = this;
	}

	@Override
	protected void initView() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		
		mBack.setOnClickListener(this);
		mTitle.setTextColor(getResources().getColor(R.color.black_deep));
		
		mHead = (ImageView) findViewById(R.id.head);
		mEngineerHead = (ImageView) findViewById(R.id.engineer_head);
		mEngineerSaleFlag = (ImageView) findViewById(R.id.sale_flag);
		mBtnAddressBook = (ImageView) findViewById(R.id.btn_address_book);
		mPoseImage = (ImageView) findViewById(R.id.poseImage);
		mBtnAddressBook.setOnClickListener(this);
		
		mTitleText = (TextView) findViewById(R.id.product_title);
		mPriceText = (TextView) findViewById(R.id.price);
		note_warn=(TextView) findViewById(R.id.note_warn);
		zhongji_text=(TextView) findViewById(R.id.zhongji_text);
		gaoji_text=(TextView) findViewById(R.id.gaoji_text);
		teji_text=(TextView) findViewById(R.id.teji_text);
		
		mPeriodText = (TextView) findViewById(R.id.period);
		
		on_off=(ImageButton) findViewById(R.id.on_off);
		
		mMultiplierText = (TextView) findViewById(R.id.order_multiplier);
		mAppointTimeText = (TextView) findViewById(R.id.appoint_time);
		mAppointAddressText = (TextView) findViewById(R.id.address);
		mEngineerNameText = (TextView) findViewById(R.id.engineer_name);
		mEngineerGenderText = (TextView) findViewById(R.id.engineer_gender);
		mEngineerDistanceText = (TextView) findViewById(R.id.engineer_distance);
		mEngineerLocationText = (TextView) findViewById(R.id.engineer_location);
		mNoEngineerText = (TextView) findViewById(R.id.no_engineer);
		
		order_multiplier_add=(TextView) findViewById(R.id.order_multiplier_add);
		order_multiplier_remove=(TextView) findViewById(R.id.order_multiplier_remove);
		on_off.setOnClickListener(this);
		
		mPhone = (EditText) findViewById(R.id.phone);
		mPhone.setEnabled(false);
		// The username is used as the phone number; the field stays disabled until the switch
		// enables it.
		mPhoneNumStr = AVUser.getCurrentUser().getUsername();
		mPhone.setText(mPhoneNumStr);
		mContact = (EditText) findViewById(R.id.contact);
		mRemark = (EditText) findViewById(R.id.remark);
		
		mLayoutAppointTime = (RelativeLayout) findViewById(R.id.layout_appoint_time);
		mLayoutAppointTime.setOnClickListener(this);
		mLayoutAddress = (RelativeLayout) findViewById(R.id.layout_address);
		mLayoutAddress.setOnClickListener(this);
		mLayoutEngineers = (LinearLayout) findViewById(R.id.layout_engineers);
		mLayoutOtherEngineers = (LinearLayout) findViewById(R.id.layout_other_engineer);
		mLayoutOtherEngineers.setOnClickListener(this);
		mBtnAppoint = (Button) findViewById(R.id.btn_next);
		mBtnAppoint.setOnClickListener(this);
		
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);
		zhongji_text.setOnClickListener(this);
		gaoji_text.setOnClickListener(this);
		teji_text.setOnClickListener(this);
		
		order_multiplier_add.setOnClickListener(this);
		order_multiplier_remove.setOnClickListener(this);
		note_warn.setOnClickListener(this);
		
		// This order must match the sorted-level assignment in initData.
		jibeiList.add(zhongji_text);
		jibeiList.add(gaoji_text);
		jibeiList.add(teji_text);
		// Called last, after every view is bound, because the callbacks it starts write to those
		// views.
		getIntentDatas();
	}
	
	/**
	 * Reports the order-page event to both analytics services, tagged with engineer id, product id
	 * and selected star; it runs each time the commit screen is opened.
	 */
	private void initStatistics() {
		MobclickAgent.onEvent(this, "statistics_order_info");
        HashMap<String, Object> hashMap=new HashMap<String, Object>();
        hashMap.put("engineer", mEngineerId);
        hashMap.put("product", mProductId);
        hashMap.put("star", mEngineerStar);
        ZhugeRequest.onEvent(this, "下单预约页面", hashMap);
	}
	
	/**
	 * Fills the form from the loaded product: header image and pose, title, period and minimum
	 * multiplier, saved contact and preselected address. It then maps the product's levels onto
	 * the grade buttons and clicks the first to set the starting price. It reads mProduct for the
	 * period and grades on both branches, so it may only run after getProduct has set it.
	 */
	private void initData() {
		// Memory-only caching with RGB_565 and power-of-two downsampling; the placeholder is a
		// product image or a head image depending on the source. The same options are reused for
		// the engineer head in initEngineerLayout.
		mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(mFromProduct ? R.drawable.defult_product : R.drawable.defult_head)
				.cacheOnDisc(false).cacheInMemory(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		if(mFromProduct) {
			ImageLoader.getInstance().displayImage(mProduct.getHead(), mHead, mImageOptions);
			if(mProduct.getPose()==Product.POSE_SIT){
				mPoseImage.setImageResource(R.drawable.zuo);
			} else {
				mPoseImage.setImageResource(R.drawable.wo);
			}
			mPoseImage.setVisibility(View.VISIBLE);
			mTitleText.setText(mProduct.getTitle());
			mMultiplierText.setText(""+mProduct.getMinMultiplier());
		} else {
			ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(), mHead, mImageOptions);
			mTitleText.setText(mEngineer.getName());
		}
		
		if(!Utils.isEmpty(PSConfig.getInstance(this).getOrderContact())) {
			mContact.setText(PSConfig.getInstance(this).getOrderContact());
		}
		// Reads as the period in minutes times the multiplier, starting from the product's
		// minimum.
		mPeriodText.setText(String.format(getString(R.string.minutes), mProduct.getPeriod())+"x"+mProduct.getMinMultiplier());
		
		mPeriodText.setVisibility(View.VISIBLE);
		
		if(!Utils.isEmpty(mAddressStr)) {
			mAppointAddressText.setText("地址：" + mAddressStr + mAddressDetailStr);
			mAppointAddressText.setTextColor(getResources().getColor(R.color.black_two));
		}
		
		// The levels are sorted ascending; the prices stay indexed by star. The i-th sorted level
		// goes to the i-th grade button, so there must be no more than three levels.
		ArrayList<Integer> availableGrade=mProduct.getAvailableGrade();
		Collections.sort(availableGrade);
		int size= availableGrade.size();
		mProductPrice=mProduct.getGradedPrice();
		for (int i=0; i<size;i++){
			int level=availableGrade.get(i);
			TextView textView=jibeiList.get(i);
			// The tag holds the level number, and the grade click handlers use it directly as the
			// index into the price list, which is indexed by star.
			textView.setTag(level);
			// A level outside 1 to 3 still gets its tag but keeps the button's default visibility
			// and text.
			if(level==1){
				textView.setVisibility(View.VISIBLE);
				textView.setText("中级");
			}else if(level==2){
				textView.setVisibility(View.VISIBLE);
				textView.setText("高级");
			}else if(level==3){
				textView.setVisibility(View.VISIBLE);
				textView.setText("特级");
			}
		}
		mMultiplierText.setText(""+mProduct.getMinMultiplier());
		// Selecting the first button runs its click handler, which sets mEngineerStar and
		// unitPrice from the lowest level and shows the total at the minimum multiplier. This
		// needs at least one level, so that the button has a tag.
		zhongji_text.performClick();
	}

	/**
	 * Reads the launch extras: selected options, product and engineer ids, the product flag and a
	 * price list, then starts the address fetch.
	 */
	private void getIntentDatas() {
		if(getIntent()!=null) {
			if(getIntent().getExtras().containsKey("options")) {
				mOptions = (List<Option>) getIntent().getSerializableExtra("options");
				// Only selected options enter the map, each as its id mapped to true; unselected
				// ones are left out rather than mapped to false.
				for (Option option : mOptions) {
					if(option.getSelected()) {
						mSelectOptions.put(option.getId(), option.getSelected());
					}
				}
			}
			mProductId = getIntent().getStringExtra("productId");
			mEngineerId = getIntent().getStringExtra("engineerId");
			mFromProduct = getIntent().getBooleanExtra("productFlag", false);
			mProductPrice= getIntent().getIntegerArrayListExtra("productPrice");
			getUserAddress();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_address_book:
			lock(v);
			gotoAddressBook();
			break;
		case R.id.layout_address:
			lock(v);
			switchOrderAddressActivity();
			break;
		case R.id.layout_appoint_time:
			lock(v);
			// Picking a time needs a location: with neither an address name nor a detail, the user
			// is asked for one and the address text shakes instead.
			if (Utils.isEmpty(mAddressStr) && Utils.isEmpty(mAddressDetailStr)) {
				ToastUtil.show(getString(R.string.please_choose_address));
				showAddressTextAnim();
			} else {
				gotoOrderInfoTimeActivity();
			}
			break;
		case R.id.layout_other_engineer:
			lock(v);
			MobclickAgent.onEvent(this, "statistics_event_click_other_engineer");
			gotoOrderInfoOtherEngineerActivity();
			break;
		case R.id.btn_next:
			// Validation also saves the form to PSConfig; only then does the balance, coupon and
			// price chain start.
			if(checkInfoEmpty()) {
				getUserBalance();
			}
			break;
		// Multiplier changes stay within the product's minimum and maximum. For example, with min
		// 1, max 3 and 2 shown, remove gives 1 and add gives 3; another remove at 1 does nothing.
		case R.id.order_multiplier_remove:
			int lowerMultiplier = Integer.valueOf(mMultiplierText.getText().toString().trim());
			if (mProduct.getMinMultiplier() < lowerMultiplier) {
				lowerMultiplier=lowerMultiplier-1;
				
				// The multiplier is sent to the time screen, so the time found with the old value
				// and its engineers are reset.
				mAppointTime = null;
				mAppointTimeText.setText(getResources().getString(R.string.xuanzeshijian));
				mLayoutEngineers.setVisibility(View.GONE);
				mMultiplierText.setText(Utils.object2String(lowerMultiplier));
				updateSumPrice(lowerMultiplier);
				mPeriodText.setText(String.format(getString(R.string.minutes), mProduct.getPeriod())+"x"+lowerMultiplier);
			}
			break;
		case R.id.order_multiplier_add:
			int higherMultiplier = Integer.valueOf(mMultiplierText.getText().toString().trim());
			if (mProduct.getMaxMultiplier() > higherMultiplier) {
				higherMultiplier=higherMultiplier+1;
				
				mAppointTime = null;
				mAppointTimeText.setText(getResources().getString(R.string.xuanzeshijian));
				mLayoutEngineers.setVisibility(View.GONE);
				mMultiplierText.setText(Utils.object2String(higherMultiplier));
				updateSumPrice(higherMultiplier);
				mPeriodText.setText(String.format(getString(R.string.minutes), mProduct.getPeriod())+"x"+higherMultiplier);
			}
			break;
		// Each grade button sets the star from its tag, resets all three backgrounds, highlights
		// itself and reprices. The tag indexes mProductPrice: with prices [0, 100, 150, 200],
		// level 2 gives unitPrice 150 and, at multiplier 2, a shown total of 300.
		case R.id.zhongji_text:
			mEngineerStar= (Integer) zhongji_text.getTag();
			restJi();
			// The star is sent to the time screen, so a new grade invalidates the chosen time and
			// engineer.
			mAppointTime = null;
			mAppointTimeText.setText(getResources().getString(R.string.xuanzeshijian));
			mLayoutEngineers.setVisibility(View.GONE);
			zhongji_text.setBackgroundResource(R.drawable.xuanzhong);
			unitPrice=mProductPrice.get((Integer) zhongji_text.getTag());
			updateSumPrice(Integer.valueOf(mMultiplierText.getText().toString().trim()));
			break;
		case R.id.gaoji_text:
			mEngineerStar= (Integer) gaoji_text.getTag();
			restJi();
			mAppointTime = null;
			mAppointTimeText.setText(getResources().getString(R.string.xuanzeshijian));
			mLayoutEngineers.setVisibility(View.GONE);
			gaoji_text.setBackgroundResource(R.drawable.xuanzhong);
			unitPrice=mProductPrice.get((Integer) gaoji_text.getTag());
			updateSumPrice(Integer.valueOf(mMultiplierText.getText().toString().trim()));
			break;
		case R.id.teji_text:
			mEngineerStar= (Integer) teji_text.getTag();
			restJi();
			mAppointTime = null;
			mAppointTimeText.setText(getResources().getString(R.string.xuanzeshijian));
			mLayoutEngineers.setVisibility(View.GONE);
			teji_text.setBackgroundResource(R.drawable.xuanzhong);
			unitPrice=mProductPrice.get((Integer) teji_text.getTag());
			updateSumPrice(Integer.valueOf(mMultiplierText.getText().toString().trim()));
			break;
		// Switching on loads the saved pair for someone else only when both phone and contact
		// exist, and otherwise clears both; it also unlocks the phone and shows the address-book
		// button. Switching off restores the saved own contact and the username as phone.
		case R.id.on_off:
			if(on_off.isSelected()){
				if (!Utils.isEmpty(PSConfig.getInstance(this).getOrderContact())) {
					mContact.setText(PSConfig.getInstance(this).getOrderContact());
				} else {
					mContact.setText("");
				}
				
					on_off.setSelected(false);
					on_off.setBackgroundResource(R.drawable.switchoff);
					mPhoneNumStr = AVUser.getCurrentUser().getUsername();
					mPhone.setText(mPhoneNumStr);
				
			}else{
				on_off.setBackgroundResource(R.drawable.switchon);
				String orderPhoneOther=PSConfig.getInstance(this).getOrderPhoneOther();
				String orderContactOther=PSConfig.getInstance(this).getOrderContactOther();
				mPhone.setEnabled(true);
				if(!Utils.isEmpty(orderPhoneOther)&&!Utils.isEmpty(orderContactOther)){
					mPhone.setText(orderPhoneOther);
					mContact.setText(orderContactOther);
				}else{
					mPhone.setText("");
					mContact.setText("");
				}
				
				mBtnAddressBook.setVisibility(View.VISIBLE);
				on_off.setSelected(true);
			}
			break;
		// Opens the taboo screen with the product's forbidden content.
		case R.id.note_warn:
			Intent intent=new Intent();
			intent.putExtra("forbiddencontent", mProduct.getForbiddenContent());
			intent.setClass(this, TabooActivity.class);
			startActivity(intent);
			break;
		case R.id.back:	
			finish();
			break;
		}
	}
	
	/**
	 * Clears the highlight on all three grade buttons before one is selected again.
	 */
	private void restJi(){
		zhongji_text.setBackgroundResource(R.drawable.un_xuanzhong);
		gaoji_text.setBackgroundResource(R.drawable.un_xuanzhong);
		teji_text.setBackgroundResource(R.drawable.un_xuanzhong);
	}
	
	/**
	 * Shows unitPrice times the given multiplier through the yuan format string; for example,
	 * unitPrice 120 and multiplier 3 shows 360.
	 */
	private void updateSumPrice(int multilpier){
		mPriceText.setText(Utils.object2String(String.format(getString(R.string.yuan), unitPrice*multilpier)));
	}
	
	/**
	 * Shakes the address text with a left-right animation, kept at its end state by setFillAfter.
	 */
	private void showAddressTextAnim() {
		Animation a = AnimationUtils.loadAnimation(this, R.anim.left_right_translate);
		a.setFillAfter(true);
		mAppointAddressText.startAnimation(a);
	}

	/**
	 * Starts the submit chain: fetches the balance and stores it on the current user under
	 * "balance". A non-zero balance asks for price info with the balance flag and no coupon; a
	 * zero balance first looks for a coupon. On error the dialog is closed and the chain stops.
	 */
	private void getUserBalance() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		UserControl.getUserBalance(new FunctionCallback<HashMap<String, Object>>() {
			
			@Override
			public void done(HashMap<String, Object> dataMap, AVException e) {
				if(Utils.noException(e)) {
					Double balance = ParseUtil.getUserBalance(dataMap);
					AVUser.getCurrentUser().put("balance", balance);
					// The Double is unboxed here, so the comparison is numeric; a balance of 0.0
					// takes the coupon path.
					if(balance != 0) {
						requestOrderInfo(true, "");
					} else {
						requestAvailableCoupon();
					}
				} else {
					ProgressUtil.dismissDialog(mProgress);
				}
			}
		});
	}

	/**
	 * Asks for coupons usable with this order's others flag, multiplier, time, product, engineer
	 * and options. The first coupon returned is used: its id goes to the price request, and its id
	 * and title are kept for the commit screen. With none, the price is asked for without a
	 * coupon.
	 */
	private void requestAvailableCoupon() {
		boolean isOthers=on_off.isSelected();
		int multilpier= Integer.valueOf(mMultiplierText.getText().toString().trim());
		UserControl.getMyAvailableCoupon(this, isOthers, multilpier, mAppointTime,
				mProductId, mEngineer.getObjectId(), "", "",mSelectOptions,
				new FunctionCallback<HashMap<String, Object>>() {

			@Override
			public void done(HashMap<String, Object> dataMap, AVException e) {
				if(Utils.noException(e)) {
					ArrayList<Coupon> availableCouponList = ParseUtil.getUserAvailableCoupon(dataMap);
					if(availableCouponList != null && availableCouponList.size() !=0) {
						requestOrderInfo(false, availableCouponList.get(0).getObjectId());
						mCouponTitle = availableCouponList.get(0).getTitle();
						mCouponId = availableCouponList.get(0).getObjectId();
					} else {
						requestOrderInfo(false, "");
					}
				} else {
					ProgressUtil.dismissDialog(mProgress);
				}
			}
		});
	}
	
	/**
	 * Last step of the submit chain: asks the server for the order's price info and closes the
	 * dialog on every outcome. Only state 0 goes on. An empty confirm message opens the commit
	 * screen directly; otherwise the message is shown for the user to accept first. Any other
	 * state, or an error, leaves the user on the form.
	 */
	private void requestOrderInfo(boolean isToltalByBalance, String couponId) {
		boolean isOthers=on_off.isSelected();
		int multilpier= Integer.valueOf(mMultiplierText.getText().toString().trim());
		OrderControl.getInstance().getOrderInfo(this, null, isToltalByBalance, isOthers, couponId, multilpier, mAppointTime,mProductId,
				mEngineer.getObjectId(), null,	mSelectOptions,	new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> dataMap, AVException e) {
						ProgressUtil.dismissDialog(mProgress);
						LogUtil.d("yu", "mOrderPriceInfo:" + dataMap);
						if(Utils.noException(e)) {
							mOrderPriceInfo = ParseUtil.getOrderInfo(dataMap);
							if(mOrderPriceInfo.getState() == 0){
								if(Utils.isEmpty(mOrderPriceInfo.getConfirmMessage())) {
									gotoOrderInfoCommitActivity();
								} else {
								    orderInfoConfirmMessage();
								}
							}
						}
					}
				});
	}
	
	/**
	 * Checks phone, contact, time, address and engineer in that order, toasting the first missing
	 * one and returning false. When all are present, it saves the contact under the own or the
	 * others keys, according to the switch, plus the address, coordinates, address id and remark,
	 * and returns true.
	 */
	private boolean checkInfoEmpty() {
		boolean result = false;
		if(Utils.isEmpty(mPhone.getText().toString().trim())) {
			ToastUtil.show("请输入联系人手机号");
		} else if(Utils.isEmpty(mContact.getText().toString().trim())){
			ToastUtil.show("请输入联系人");
		} else if(mAppointTime == null ){
			ToastUtil.show("请选择服务时间");
		} else if(Utils.isEmpty(mAddressStr)) {
			ToastUtil.show("请选择服务地址");
		} else if(mEngineer == null) {
			ToastUtil.show("没有符合的技师，请重新选择时间");
		} else {
			if(on_off.isSelected()){
				PSConfig.getInstance(this).setOrderPhoneOther(mPhone.getText().toString().trim());
				PSConfig.getInstance(this).setOrderContactOther(mContact.getText().toString().trim());
			}else{
				PSConfig.getInstance(this).setOrderPhone(mPhone.getText().toString().trim());
				PSConfig.getInstance(this).setOrderContact(mContact.getText().toString().trim());
			}
			PSConfig.getInstance(this).setOrderAddress(mAddressStr);
			PSConfig.getInstance(this).setOrderAddressDetail(mAddressDetailStr);
			PSConfig.getInstance(this).setOrderAddressLat(mLatitude);
			PSConfig.getInstance(this).setOrderAddressLon(mLongitude);
			PSConfig.getInstance(this).setOrderAddressId(mAddressId);
			PSConfig.getInstance(this).setOrderRemark(mRemark.getText().toString().trim());
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Refetches the address list to choose the screen: the add screen when the user has none, the
	 * picker otherwise. Both report back under request code 27.
	 */
	private void switchOrderAddressActivity() {
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> dataMap, AVException e) {
				ProgressUtil.dismissDialog(mProgress);
				if(Utils.noException(e)) {
					ArrayList<UserAddress> addressList = ParseUtil.parseUserAddressList(dataMap);
					if(addressList.size() == 0) {
						gotoUserAddressAddActivity();
					} else {
						gotoUserAddressSetActivity();
					}
				}
			}
		});
	}
	
	
	
	/**
	 * Passes what the time search needs: product, period, engineer id, star, multiplier, product
	 * flag and coordinates. The result arrives under request code 29.
	 */
	private void gotoOrderInfoTimeActivity() {
		int multilpier= Integer.valueOf(mMultiplierText.getText().toString().trim());
		Intent intent = new Intent(this, OrderInfoTimeActivityNew.class);
		intent.putExtra("productId", mProductId);
		intent.putExtra("period", mProduct.getPeriod());
		intent.putExtra("engineerId", mEngineerId);
		intent.putExtra("engineerStar", mEngineerStar);
		intent.putExtra("multiplier", multilpier);
		intent.putExtra("productFlag", mFromProduct);
		intent.putExtra("latitude", mLatitude);
		intent.putExtra("longitude", mLongitude);
		startActivityForResult(intent, 29);
	}
	
	private void gotoUserAddressSetActivity() {
		Intent intent = new Intent(this, UserAddressSetActivity.class);
		intent.putExtra("fromLocation", true);
		intent.putExtra("fromMe", false);
		startActivityForResult(intent, 27);
	}
	
	private void gotoUserAddressAddActivity() {
		Intent intent = new Intent(this, UserAddressAddActivity.class);
		intent.putExtra("fromLocation", true);
		startActivityForResult(intent, 27);
	}
	
	/**
	 * Opens the system contact picker for phone entries; the result under 28 fills phone and
	 * contact.
	 */
	private void gotoAddressBook() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/phone_v2");
		startActivityForResult(intent, 28);
	}
	
	/**
	 * Sends the free engineer ids and the current engineer's id, so a current engineer must be
	 * set; the choice returns under 31.
	 */
	private void gotoOrderInfoOtherEngineerActivity() {
		Intent intent = new Intent(this, OrderInfoOtherEngineerActivity.class);
		intent.putStringArrayListExtra("id", mEngineerIds);
		intent.putExtra("engineerId", mEngineer.getObjectId());
		intent.putExtra("latitude", mLatitude);
		intent.putExtra("longitude", mLongitude);
		startActivityForResult(intent, 31);
	}
	
	/**
	 * Opens the commit screen with everything chosen. checkInfoEmpty has already made sure that
	 * time and engineer are set, which getTime and toBundle need.
	 */
	private void gotoOrderInfoCommitActivity() {
		initStatistics();
		Intent intent = new Intent(this, OrderInfoCommitActivityNew.class);
		intent.putExtra("orderPriceInfo", mOrderPriceInfo);
		intent.putExtra("engineer", mEngineer.toBundle());
		intent.putExtra("product", mProduct.toBundle());
		intent.putExtra("appointTime", mAppointTime.getTime());
		intent.putExtra("options", mSelectOptions);
		intent.putExtra("couponId", mCouponId);
		intent.putExtra("couponTitle", mCouponTitle);
		intent.putExtra("otherOrder", on_off.isSelected());
		startActivity(intent);
	}
	/**
	 * Fetches the product for the saved city and product id. With status 0 it copies the response
	 * fields into a new Product, adds the graded prices and levels from displayConfig and runs
	 * initData; otherwise it shows the server's message. Every branch closes the startup dialog.
	 */
	private void getProduct() {
		ProductControl.getProductInfo(PSConfig.getInstance(this).getCity(), mProductId, new FunctionCallback<HashMap<String, Object>>() {
			@Override
			public void done(HashMap<String, Object> jsonObject, AVException e) {
				if (jsonObject != null) {
					if (Utils.noException(e)) {
						LogUtil.d("yu", "json:" + jsonObject.toString());
						if (Integer.parseInt(jsonObject.get("status").toString()) == 0) {
							mProduct = new Product();
							AVUtils.copyPropertiesFromMapToAVObject(jsonObject, mProduct);
							
							// displayConfig carries a price list indexed by level and a levels
							// list of the grades offered.
							HashMap<String, Object> displayConfig=(HashMap<String, Object>) jsonObject.get("displayConfig");
							
			 				mProduct.setGradedPrice((ArrayList<Integer>) (displayConfig.get("price")));
			 				mProduct.setAvailableGrade((ArrayList<Integer>)(displayConfig.get("levels")));
			 				
							initData();
						} else {
							ToastUtil.show(jsonObject.get("message").toString());
						}
						ProgressUtil.dismissDialog(mProgress);
					} else {
						ProgressUtil.dismissDialog(mProgress);
					}
				}else{
					ProgressUtil.dismissDialog(mProgress);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 28 && resultCode == RESULT_OK) {
			if(data != null) {
				Uri uri = data.getData();
				Cursor cursor = getContentResolver().query(uri, null, null, null, null);
				// An empty selection leaves the fields untouched.
				if(cursor.getCount()==0){
					return;
				}
				cursor.moveToFirst();
				// display_name and data1 are the contact name and phone number columns of the
				// phone picker result.
				mContactNameStr = cursor.getString(cursor.getColumnIndex("display_name"));
				mPhoneNumStr = cursor.getString(cursor.getColumnIndex("data1"));
				mPhone.setText(mPhoneNumStr);
				mContact.setText(mContactNameStr);
			}
		} else if (requestCode == 29 && resultCode == RESULT_OK) {
			if(data != null) {
				mNoEngineerText.setVisibility(View.GONE);
				mEngineerIds = data.getStringArrayListExtra("id");
				// The time comes as epoch milliseconds; the day, start and end strings are only
				// for display.
				mAppointTime = new Date(data.getLongExtra("appointTime", 0));
				String appointStartTime = data.getStringExtra("appointStartTime");
				String appointEndTime = data.getStringExtra("appointEndTime");
				String appointDay = data.getStringExtra("appointDay");
				
				mAppointTimeText.setText("服务时间：" + appointDay + appointStartTime + "-" + appointEndTime);
				mAppointTimeText.setTextColor(getResources().getColor(R.color.black_two));
				// Only product orders look up engineers from the ids; with no ids the full-time
				// hint is shown and no engineer is fetched.
				if(mFromProduct) {
					if(mEngineerIds == null || mEngineerIds.size() ==0 ) {
						mNoEngineerText.setText(getString(R.string.hint_full_time));
						mNoEngineerText.setVisibility(View.VISIBLE);
					} else {
						mNoEngineerText.setVisibility(View.GONE);
						if(mFromProduct) {
							getEngineers();
						}
					}
				}
			}
		} else if (requestCode == 27 && resultCode == RESULT_OK) {
			if(data != null) {
				// The old id is kept to detect a real change of address.
				String oldAddressId = mAddressId;
				mAddressId = data.getStringExtra("id");
				mAddressStr = data.getStringExtra("address");
				mAddressDetailStr = data.getStringExtra("addressDetail");
				mLongitude = data.getDoubleExtra("longitude", 0);
				mLatitude = data.getDoubleExtra("latitude", 0);
				mAppointAddressText.setText("地址：" + mAddressStr + mAddressDetailStr);
				mAppointAddressText.setTextColor(getResources().getColor(R.color.black_two));
				// Time and engineers are reset only when both ids are non-empty and differ, so
				// picking a first address after none, or the same one again, keeps the time. For
				// example, old id A and new id B resets; old empty and new B does not.
				if(!Utils.isEmpty(mAddressId) && !Utils.isEmpty(oldAddressId) && !oldAddressId.equals(mAddressId)) {
					ToastUtil.show("更换地址，请重新选择服务时间");
					mAppointTime = null;
					if(mEngineerIds != null && mEngineerIds.size() !=0) {
						mEngineerIds.clear();
					}
					mAppointTimeText.setText("什么时候服务呢？");
					mNoEngineerText.setVisibility(View.GONE);
					mLayoutEngineers.setVisibility(View.GONE);
				}
			}
		} else if(requestCode == 31 && resultCode == RESULT_OK) {
			if(data != null) {
				String engineerId = data.getStringExtra("engineerId");
				// Linear match against the cached list; if nothing matches, the current engineer
				// stays and only its distance is recomputed.
				for (Engineer engineer : mCacheEngineers) {
					if(engineer.getObjectId().equals(engineerId)) {
						mEngineer = engineer;
					}
				}
				calculateEngineerDistance();
			}
		}
	}

	/**
	 * Needs both a time and an address, and otherwise returns without fetching. It fetches details
	 * for the free engineer ids and shows the default one.
	 */
	private void getEngineers() {
		
		if(mAppointTime == null || Utils.isEmpty(mAddressStr)) {
			return;
		}
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		EngineerControl.getInstance().getEngineerInfoList(mEngineerIds, new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> dataMap, AVException e) {
				if(Utils.noException(e)) {
					mCacheEngineers = ParseUtil.getAvailableEngineers(dataMap);
					// The first available engineer becomes the default choice. The user can switch
					// to another through the other-engineer screen. With none, no engineer is kept
					// for the new time.
					mEngineer = Utils.listIsEmpty(mCacheEngineers) ? null : mCacheEngineers.get(0);
					if(mEngineer != null) {
						calculateEngineerDistance();
					} else {
						mLayoutEngineers.setVisibility(View.GONE);
					}
					// The scroll goes through the handler, which also closes the dialog, including
					// when no engineer was found.
					mHandler.sendEmptyMessage(FULL_SCROLL_DOWN);
				} else {
					ProgressUtil.dismissDialog(mProgress);
				}
			}
		});
	}
	
	/**
	 * Straight-line distance between the order address and the engineer's location through
	 * AMapUtils, stored on the engineer before the card is drawn. It requires mEngineer and the
	 * coordinates to be set.
	 */
	private void calculateEngineerDistance() {
		LatLng addressLatlng = new LatLng(mLatitude, mLongitude);
		LatLng engineerLatlng = new LatLng(mEngineer.getLocation().getLatitude(), mEngineer.getLocation().getLongitude());
		float distance = AMapUtils.calculateLineDistance(addressLatlng, engineerLatlng);
		mEngineer.setDistance(distance);
		initEngineerLayout();
	}
	
	/**
	 * Closes any loading dialog and fills the engineer card; gender 1 shows the boy string, any
	 * other value the girl string.
	 */
	private void initEngineerLayout() {
		ProgressUtil.dismissDialog(mProgress);
		mNoEngineerText.setVisibility(View.GONE);
		
		mLayoutEngineers.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(), mEngineerHead, mImageOptions);
		mEngineerNameText.setText(mEngineer.getName());
		if(mEngineer.getGender() == 1) {
			mEngineerGenderText.setText(getString(R.string.boy));
		} else {
			mEngineerGenderText.setText(getString(R.string.girl));
		}
		mEngineerDistanceText.setText(Utils.computeDistance(mEngineer.getDistance()));
		mEngineerLocationText.setText("位置:" + mEngineer.getLocationDesc());
	}

	/**
	 * Shows the server's confirm message. The negative button goes on to the commit screen, but
	 * only if the network is available at that moment; the positive button just closes the dialog.
	 */
	private void orderInfoConfirmMessage(){
		new AlertDialog.Builder(this)
				  .setTitle("提示")
				  .setMessage(mOrderPriceInfo.getConfirmMessage())
				  .setNegativeButton("确定", new DialogInterface.OnClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
				    	 if(Utils.isNetWorkAvailable(OrderInfoActivityNew.this)) {
								gotoOrderInfoCommitActivity();
							}
				     }
				  })
				  .setPositiveButton("取消", null)
				  .create().show();
	}
}
