/*
 * Shows one engineer's profile and bookable products, then runs a bottom popup where the user
 * picks a product's multiplier and add-on options before ordering. initView wires the views and,
 * when the network is up, fetches the engineer through EngineerControl. The callback posts
 * messages to mHandler, which fills the base fields, sends analytics, then builds the product
 * list, in that order. Tapping a product row sets mProduct and resets the popup fields; the commit
 * button builds mOptions from that product and opens the popup. Confirming asks the server whether
 * the engineer is free before the order screen opens, while mOptionListPrice and mProductPrice
 * feed the total shown by updateSumPrice.
 */
package com.lanvora.gfxiong.ui.engineer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.OptionAdapter;
import com.lanvora.gfxiong.adapter.ProductAdapter;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.EngineerInfo;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Suppresses lint for the anonymous Handler, which holds the activity, and for inflating the popup
 * layout with a null parent.
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class EngineerDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView mHead, mLevel, mNewIcon;
	private TextView mName, mGender, mOrderCount, mLikeRate, mLocation,
			mServiceZone, mServiceAddress, mPeriod, mPrice, mCancel,
			mCommitOrder, mAdd, mRemove, mMultiplier, mUnitPrice,
			mCommentCount;
	private LinearLayout mEngineerInfoLayout;
	private RelativeLayout mCommentLayout, mQualificationLayout,
			mPopuplayout;
	private ImageView mTimeTable, mArrow;
	private TextView mCommit;
	private View mTop, mCutLine;
	private LinearLayout mTabAll, mTabMany, mTabOne, mTabHigh;
	private ListView mListView, mOptionList;
	// Running sum of the prices of the ticked options; onItemClick adds or subtracts each toggle
	// and resetPopupData sets it back to zero.
	private int mOptionListPrice;// 服务选项加价的价格
	// Unit price of mProduct at this engineer's star level, read from the graded price list using
	// the star as the index.
	private int mProductPrice;// 项目的单价
	private PopupWindow mPopup;
	private boolean mArrowFlag = false;
	// One CheckItem per product, shared with ProductAdapter; the check flag marks the single
	// selected row.
	private ArrayList<CheckItem> mCheckes = new ArrayList<CheckItem>();
	private Product mProduct;// 选中项
	private List<Option> mOptions = new ArrayList<Option>();
	// Raw option maps of the selected product; each tap on commit converts them into mOptions.
	private List<HashMap<String, ?>> mOptionsMap = new ArrayList<HashMap<String, ?>>();
	private ProgressDialog mProgress;
	private EngineerInfo mEngineerInfo;
	private DisplayImageOptions mImageOptions;
	private ProductAdapter mProductAdapter;
	private ScrollView mScrollView;
	// Read from the "engineerFlag" intent extra, false when absent; initStatistics uses it to
	// choose which pair of analytics events to send.
	private boolean mFromEngineer;//true:从预定按钮进入； false：从已预定按钮进入
	// Taken from the "toengnnerinfo" extra; when it is missing or empty, getEngineerInfo sends no
	// request and no loading dialog appears.
	private String mEngineerId;
	
	// Message codes handled by mHandler; the network callbacks post these so that dialog and view
	// work happens in handleMessage.
	private final int LOADING_START = 1;
	private final int LOADING_END = 2;
	private final int INITDATA_START = 3;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				mProgress = ProgressUtil.showDialog(EngineerDetailActivity.this,
						EngineerDetailActivity.this
								.getString(R.string.loading));
				break;
			case LOADING_END:
				ProgressUtil.dismissDialog(mProgress);
				
				break;
			// Order matters: initBaseData and initStatistics read mEngineerInfo, and
			// getProductList ends by sending LOADING_END, which closes the dialog opened by
			// LOADING_START.
			case INITDATA_START:
				initBaseData();
				initStatistics();
				getProductList();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineerdetail);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);
		mTabAll = (LinearLayout) findViewById(R.id.product_tab_all);
		mTabAll.setOnClickListener(this);
		mTabMany = (LinearLayout) findViewById(R.id.product_tab_many);
		mTabMany.setOnClickListener(this);
		mTabOne = (LinearLayout) findViewById(R.id.product_tab_one);
		mTabOne.setOnClickListener(this);
		mTabHigh = (LinearLayout) findViewById(R.id.product_tab_high);
		mTabHigh.setOnClickListener(this);
		
		// The "all" tab starts selected; clicks on the four tabs reach the default branch of
		// onClick and change nothing.
		mTabAll.setSelected(true);
		
		mQualificationLayout = (RelativeLayout) findViewById(R.id.qualification);
		mQualificationLayout.setOnClickListener(this);
		
		mCommentCount = (TextView) findViewById(R.id.comment_count);
		mCommentLayout = (RelativeLayout) findViewById(R.id.detail_comment);
		mCommentLayout.setOnClickListener(this);
		
		mName = (TextView) findViewById(R.id.name);
		mHead = (ImageView) findViewById(R.id.head);
		mNewIcon = (ImageView) findViewById(R.id.new_flag);
		mGender = (TextView) findViewById(R.id.gender);
		mOrderCount = (TextView) findViewById(R.id.orderCount);
		mLevel = (ImageView) findViewById(R.id.level);
		mLikeRate = (TextView) findViewById(R.id.like_rate);
		mTimeTable = (ImageView) findViewById(R.id.time_table);
		mTimeTable.setOnClickListener(this);
		mLocation = (TextView) findViewById(R.id.location);
		mServiceZone = (TextView) findViewById(R.id.service_zone);
		mServiceAddress = (TextView) findViewById(R.id.service_address);
		mEngineerInfoLayout = (LinearLayout) findViewById(R.id.engineer_info);
		mEngineerInfoLayout.setOnClickListener(this);
		mArrow = (ImageView) findViewById(R.id.arrow_down);
		mArrow.setOnClickListener(this);
		mCommit = (TextView) findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.lv);
		mListView.setOnItemClickListener(this);

		// The popup content is inflated once and reused by every PopupWindow that showPopupWindow
		// creates, so its views keep their values between shows until resetPopupData rewrites
		// them.
		mPopuplayout = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.layout_commit_popup, null);
		mTop = mPopuplayout.findViewById(R.id.top);
		mTop.setOnClickListener(this);
		mMultiplier = (TextView) mPopuplayout
				.findViewById(R.id.order_multiplier);
		mAdd = (TextView) mPopuplayout.findViewById(R.id.order_multiplier_add);
		mAdd.setOnClickListener(this);
		mRemove = (TextView) mPopuplayout
				.findViewById(R.id.order_multiplier_remove);
		mRemove.setOnClickListener(this);
		mCutLine = mPopuplayout.findViewById(R.id.cutLine);
		mOptionList = (ListView) mPopuplayout.findViewById(R.id.optionList);
		mPeriod = (TextView) mPopuplayout.findViewById(R.id.period);
		mPrice = (TextView) mPopuplayout.findViewById(R.id.price);
		mUnitPrice = (TextView) mPopuplayout.findViewById(R.id.unitPrice);
		mCancel = (TextView) mPopuplayout.findViewById(R.id.cancel);
		mCancel.setOnClickListener(this);
		mCommitOrder = (TextView) mPopuplayout.findViewById(R.id.commitOrder);
		mCommitOrder.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.engineer_scrollview);
		
		// Head images show a placeholder while loading, are cached in memory only, and are decoded
		// as RGB_565 with power-of-two sampling to keep bitmaps small.
		mImageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defult_head).cacheOnDisc(false)
		.cacheInMemory(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
		Bundle bundle = getIntent().getExtras();
		mFromEngineer = getIntent().getBooleanExtra("engineerFlag", false);
		if (bundle != null) {
			mEngineerId = bundle.getString("toengnnerinfo");
		}
		
		//加载技师详情
		if(Utils.isNetWorkAvailable(this)) {
			getEngineerInfo();
		}
	}

	// Must run only after mEngineerInfo is set, because both branches read its name; each branch
	// sends one Umeng event and one Zhuge event carrying the engineer id and name.
	private void initStatistics(){
		if(mFromEngineer){
			//友盟统计
			MobclickAgent.onEvent(this, "statistics_engineer_detail_new");
			//诸葛统计
			HashMap<String, Object> eventParams = new HashMap<String, Object>();
			eventParams.put("objectId", mEngineerId);
			eventParams.put("engineer", mEngineerInfo.getName());
			ZhugeRequest.onEvent(this, "技师详情", eventParams);
		}else{
			//友盟统计
			MobclickAgent.onEvent(this, "statistics_engineer_detail_old");
			//诸葛统计
			HashMap<String, Object> eventParams = new HashMap<String, Object>();
			eventParams.put("objectId", mEngineerId);
			eventParams.put("engineer", mEngineerInfo.getName());
			ZhugeRequest.onEvent(this, "技师详情-预约过", eventParams);
		}
	}
	
	private void initBaseData(){
		mName.setText(mEngineerInfo.getName());
		ImageLoader.getInstance().displayImage(mEngineerInfo.getHead().getUrl(),
				mHead, mImageOptions);
		// A gender of 1 shows the boy string and any other value shows the girl string.
		if(mEngineerInfo.getGender()==1){
			mGender.setText(getString(R.string.boy));
		}else {
			mGender.setText(getString(R.string.girl));
		}
		// The new-engineer icon is only ever made visible here, never hidden again.
		if(mEngineerInfo.getIsNew()){
			mNewIcon.setVisibility(View.VISIBLE);
		}
		
		mEngineerInfo.switchStar(mEngineerInfo.getStar(), mLevel);// 显示星级
		mServiceAddress.setText(mEngineerInfo.getDesc());
		mLocation.setText(mEngineerInfo.getLocationDesc());
		mServiceZone.setText(mEngineerInfo.getServiceZone());
		// For example, an order count of 12 is shown as "12单".
		mOrderCount.setText(mEngineerInfo.getOrderCount()+"单");
	}
	
	private void getEngineerInfo() {
		String city = PSConfig.getInstance(this).getCity();
		if (!Utils.isEmpty(mEngineerId)) {
			// Every path of the callback below posts either INITDATA_START, which ends in
			// LOADING_END, or LOADING_END itself, so this dialog is always closed.
			mHandler.sendEmptyMessage(LOADING_START);
			EngineerControl
					.getInstance()
					.getEngineerInfo(city, mEngineerId,
							new FunctionCallback<HashMap<String, Object>>() {

								@Override
								public void done(HashMap<String, Object> params,
										AVException e) {
									if (Utils.noException(e)) {
										mEngineerInfo = ParseUtil
												.getEngineerInfo(params);
										if (mEngineerInfo != null) {
											mHandler.sendEmptyMessage(INITDATA_START);
										} else {
											mHandler.sendEmptyMessage(LOADING_END);
											ToastUtil.show("技师详情数据为空");
										}
									} else {
										mHandler.sendEmptyMessage(LOADING_END);
										ToastUtil.show(getString(R.string.error_network));
									}
								}

							});
		}
	}

	private void getProductList() {
		boolean flag = true;
		// Adds one unselected CheckItem per product and stops at the first product whose graded
		// price list has no entry at the star index. resetPopupData later reads
		// getGradedPrice().get(star), so for example star 3 with only three prices stops the loop
		// and shows an error toast instead of an adapter.
		for (Product product : mEngineerInfo.getProductList()) {
			CheckItem item = new CheckItem();

			item.setObject(product);
			item.setFlag(false);
			mCheckes.add(item);
			if( mEngineerInfo.getStar()>=product.getGradedPrice().size()){
				flag=false;
				break;
			}
		}
		// When the check fails, no adapter is set, the list stays empty and mProductAdapter stays
		// null.
		if(flag){
			mProductAdapter = new ProductAdapter(EngineerDetailActivity.this,
					mCheckes, mEngineerInfo.getStar(), mEngineerInfo.getObjectId());
			mListView.setAdapter(mProductAdapter);
		}else {
			ToastUtil.show("技师项目列表有误");
		}
		mCommentCount.setText("（"+mEngineerInfo.getCommentCount()+"）条");
		mLikeRate.setText(String.format(getString(R.string.like_rate),
				mEngineerInfo.getLikeRate()));
		mScrollView.smoothScrollTo(0, 0);
		mHandler.sendEmptyMessage(LOADING_END);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top:// 点击弹窗上部的透明部分关闭弹窗
			mPopup.dismiss();
			break;
		case R.id.commit:
			// Continues only when this check returns true, which is the case for a logged-in user.
			if (Utils.checkUserAndGoToRegisterActivity(EngineerDetailActivity.this)) {
				if (mProduct != null) {
					// Options are rebuilt on each tap; a product with a null options list hides
					// the cut line and leaves mOptions empty.
					mOptionsMap = mProduct.getOptions();
					mOptions.clear();
					if(mOptionsMap != null) {
						mCutLine.setVisibility(View.VISIBLE);
						for (HashMap<String, ?> map : mOptionsMap) {
							mOptions.add(new Option(map));
						}
					}else {
						mCutLine.setVisibility(View.GONE);
					}
					showPopupWindow();
				} else {
					ToastUtil.show("请先选择项目");
				}
		    } 
			break;
		case R.id.engineer_info:// 下拉
			unfoldEngineerInfo();
			break;
		case R.id.arrow_down:// 下拉
			unfoldEngineerInfo();
			break;
		case R.id.qualification:// 资格审核
			if(Utils.isNetWorkAvailable(this)){
				// Qualification page opens only when a certification URL exists; otherwise it is
				// reported as still under review. Without a loaded detail there is nothing to open.
				if (mEngineerInfo == null) {
					ToastUtil.show("技师详情数据为空");
				} else if (!Utils.isEmpty(mEngineerInfo.getCertificationUrl())) {
					gotoEngineerQualificationActivity();
				} else {
					ToastUtil.show("资料正在审核中");
				}
			} else {
				ToastUtil.show("对不起，请连接网络");
			}
			break;
		case R.id.detail_comment:
			Intent intent = new Intent(this, EngineerCommentActivity.class);
			intent.putExtra("engineerId", mEngineerId);
			startActivity(intent);
			break;
		case R.id.order_multiplier_remove:// 减法
			// The multiplier is stored only as the text of mMultiplier and is parsed back on every
			// tap. It drops by one only while it is above the product minimum; with min 1 and
			// current 2 it becomes 1, and the period and total are redrawn for 1.
			int payMultilpierR = Integer.valueOf(mMultiplier.getText().toString().trim());
			if(mProduct != null) {
				if (mProduct.getMinMultiplier() < payMultilpierR) {
					payMultilpierR--;
					mMultiplier.setText(Utils.object2String(payMultilpierR));
					mPeriod.setText(Utils.object2String(String.format(
							getString(R.string.minutes),
							mProduct.getPeriod() * payMultilpierR)));
					updateSumPrice(payMultilpierR);
				}
			}else {
				ToastUtil.show("请先选择项目");
			}
			break;
		case R.id.order_multiplier_add:// 加法
			int payMultilpierA = Integer.valueOf(mMultiplier.getText()
					.toString().trim());
			if(mProduct != null) {
				// It rises only while it is below the product maximum; with max 3 and current 3
				// the tap changes nothing.
				if (mProduct.getMaxMultiplier() > payMultilpierA) {
					payMultilpierA++;
					mMultiplier.setText(Utils.object2String(payMultilpierA));
					mPeriod.setText(Utils.object2String(String.format(
							getString(R.string.minutes),
							mProduct.getPeriod() * payMultilpierA)));
					updateSumPrice(payMultilpierA);
				}
			}else {
				ToastUtil.show("请先选择项目");
			}
			break;
		case R.id.cancel:// 取消
			mPopup.dismiss();
			break;
		case R.id.commitOrder:// 提交订单
			// This dialog is dismissed inside the callback of judgeEngineerFreeTime.
			mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			judgeEngineerFreeTime();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	/*
	 * 判断当前技师是否休假
	 */
	private void judgeEngineerFreeTime(){
		// Sends the multiplier, engineer id and selected product id. On success, a parsed status
		// of 0 opens the order screen, and the popup is dismissed whatever the status; on an error
		// only the progress dialog closes and the popup stays open.
		int payMultilpier = Integer.valueOf(mMultiplier.getText().toString().trim());
		EngineerControl.getInstance().getEngineerHasFreeTime(4,payMultilpier,mEngineerId,mProduct.getObjectId(), new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> params, AVException e) {
				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(e)) {
					int status = ParseUtil.parseCommonInfo(params);
					if(status==0){
						gotoOrderInfoActivity();
					}
					mPopup.dismiss();
				}
			}
		});
	}

	private void gotoEngineerQualificationActivity() {
		Intent intent = new Intent(this, EngineerQualificationActivity.class);
		intent.putExtra("certificationUrl",
				mEngineerInfo.getCertificationUrl());
		System.out.println("认证资料url==" + mEngineerInfo.getCertificationUrl());
		startActivity(intent);
	}

	// Passes the options with their selected flags, the product id, the whole graded price list,
	// the engineer id, the multiplier and the star, so the order screen receives the price list
	// and star rather than a computed price.
	private void gotoOrderInfoActivity() {
		int payMultilpier = Integer.valueOf(mMultiplier.getText().toString().trim());
		Intent intent = new Intent(this, OrderInfoActivity.class);
		intent.putExtra("options", (Serializable) mOptions);
		intent.putExtra("productId", mProduct.getObjectId());
		intent.putIntegerArrayListExtra("productPrice",
				mProduct.getGradedPrice());
		intent.putExtra("engineerId", mEngineerId);
		intent.putExtra("multiplier", payMultilpier);
		intent.putExtra("engineerStar", mEngineerInfo.getStar());
		startActivity(intent);
	}

	// Total = option sum + unit price × multiplier, and the options are not multiplied; for
	// example unit 100, multiplier 2 and options 30 give 230.
	private void updateSumPrice(int multiplier) {
		mPrice.setText(Utils.object2String(String.format(
				getString(R.string.yuan), mOptionListPrice + mProductPrice
						* multiplier)));
	}

	private void showPopupWindow() {
		mOptionList.setAdapter(new OptionAdapter(this, mOptions));
		mOptionList.setOnItemClickListener(this);

		// A new PopupWindow is created on each show; focusable, outside-touchable and a non-null
		// background drawable let a touch outside it or the back key close it.
		mPopup = new PopupWindow(mPopuplayout, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopup.setFocusable(true);
		mPopup.setOutsideTouchable(true);
		mPopup.setBackgroundDrawable(new ColorDrawable());
		mPopup.setAnimationStyle(R.style.popupwindow);

		mPopup.showAtLocation(mCommit, Gravity.BOTTOM, 0, 0);
		// Any dismissal, including the one after ordering, puts the multiplier and prices back at
		// the product minimum.
		mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				resetPopupData();
			}
		});
	}

	// 展开或收缩下拉部分
	private void unfoldEngineerInfo() {
		// mArrowFlag holds the expanded state; each call flips it and switches the single-line
		// mode of the zone and address texts and the arrow icon.
		if (!mArrowFlag) {// 展开
			mArrowFlag = true;
			mServiceZone.setSingleLine(false);
			mServiceAddress.setSingleLine(false);
			mArrow.setImageResource(R.drawable.arrow_up);
		} else {// 收缩
			mArrowFlag = false;
			mServiceZone.setSingleLine(true);
			mServiceAddress.setSingleLine(true);
			mArrow.setImageResource(R.drawable.arrow_down);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The multiplier is read before branching; only the option branch uses it to recompute the
		// total.
		int payMultilpier = Integer.valueOf(mMultiplier.getText().toString().trim());
		if (parent == mOptionList) {// 服务选项的点击
			Option option = mOptions.get(position);
			ImageView optionSelector = (ImageView) view
					.findViewById(R.id.optionSelector);

			// The row's selector view decides the toggle; the Option's own flag is kept in step so
			// that mOptions carries the choices to the order screen.
			if (!optionSelector.isSelected()) {
				optionSelector.setSelected(true);
				option.setSelected(true);
				mOptionListPrice += option.getPrice();
			} else {
				optionSelector.setSelected(false);
				option.setSelected(false);
				mOptionListPrice -= option.getPrice();
			}
			updateSumPrice(payMultilpier);
		} else {// 技师列表，产品列表的点击
			//初始化查看的标记
			for(int i=0;i<mCheckes.size();i++){
				mCheckes.get(i).setCheck(false);
			}
			CheckItem item = (CheckItem) parent.getAdapter().getItem(position);
			mProduct = (Product) item.getObject();
			// Resets the popup fields for the new product, so switching products discards the
			// earlier multiplier and the option sum.
			resetPopupData();
			item.setCheck(true);
			mProductAdapter.notifyDataSetChanged();
		}
	}

	// Zeroes the option sum and puts the multiplier back at the product's minimum. For example,
	// prices [80, 100, 120], star 1 and minimum 2 give a unit of 100, a total of 200 and a period
	// of period × 2.
	private void resetPopupData() {
		mOptionListPrice = 0;
		mProductPrice = mProduct.getGradedPrice().get(mEngineerInfo.getStar());// 选中项产品单价
		mUnitPrice.setText(Utils.object2String(String.format(
				getString(R.string.yuan), mProductPrice)));
		mPeriod.setText(Utils.object2String(String.format(
				getString(R.string.minutes),
				mProduct.getPeriod() * mProduct.getMinMultiplier())));
		mPrice.setText(Utils.object2String(String.format(getString(R.string.yuan),
				mProductPrice * mProduct.getMinMultiplier())));
		mMultiplier.setText(Utils.object2String(mProduct.getMinMultiplier()));
	}
}
