/*
 * Shows one product's detail screen. It reads the product, its option list and the chosen engineer
 * star from the launching intent, fills the views, and lets the user change the order multiplier
 * and toggle options while the total time and price stay in step. Loading is deferred: onCreate
 * shows a progress dialog and posts IntentDatas to mHander. IntentDatas reads the intent and sends
 * INIT_DATA_END, so handleMessage closes the dialog and calls initData. Price state lives in
 * mProductPrice and mOptionListPrice, and the current multiplier is read back from the mMultiplier
 * text each time. Commit forwards the selection to OrderInfoActivity, and when mFromBaiDu is set,
 * back is routed through gotoMainActivity.
 */
package com.lanvora.gfxiong.ui.product;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.OptionAdapter;
import com.lanvora.gfxiong.adapter.ProductDetailStarAdapter;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used to show detail data of product
 */
@SuppressLint("HandlerLeak")
public class ProductDetailActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ScrollView mScrollView;
	private ImageView mPoseImage;
	private ImageView mTitleImage;
	private TextView mProductTitle, mPeriod, mPriceText, mMin_multiplier;
	private TextView mMultiplier, mAdd, mRemove;// 倍数
	private TextView mBtnGotoAttention;
	private ListView mOptionList;// 选项

	private LinearLayout mLayoutEngineerStar;// 工程师技能等级
	private ProductDetailStarAdapter mStarAdapter;
	private LinearLayout mLayoutServiceContent;
	private LinearLayout mServiceContentTab, mForbiddenContentTab,
			mAttentionContentTab;

	private TextView mServiceContent, mForbiddenContent, mAttentionContent,
			mSumPeriod, mSumPrice;
	private TextView mCommit;

	private DisplayImageOptions mImageOptions;
	private Product mProduct;// 整个实体信息
	/**
	 * Built from mOptionsMap in initData. Each option's selected flag is toggled by onItemClick,
	 * and the whole list is forwarded to OrderInfoActivity.
	 */
	private List<Option> mOptions = new ArrayList<Option>();
	/**
	 * Raw option maps from the "options" intent extra. This is null when the extra is absent,
	 * which initData treats as no options.
	 */
	private List<HashMap<String, ?>> mOptionsMap = new ArrayList<HashMap<String, ?>>();

	private int mProductPrice;// 项目价格，跟选择的工程师等级有关系
	private int mOptionListPrice;// 选项价格，跟工程师等级无关

	private ProgressDialog mProgress;
	/**
	 * Message code sent by IntentDatas once the intent has been read; handleMessage reacts only to
	 * this value.
	 */
	private final int INIT_DATA_END = 1;
	private IntentDatas mIntentDataThread;
	/**
	 * Read from "productFlag" and only passed on unchanged to OrderInfoActivity.
	 */
	private boolean mFromProduct;
	private int mSelectStar;// 记录启动时选中的星;
	private String mEngineerId;
	/**
	 * Set from "baiduFlag". When true, both the back button and the back key go through
	 * gotoMainActivity instead of a plain finish.
	 */
	private boolean mFromBaiDu;
	private AlertDialog mDialog;
	/**
	 * Stays false until the dialog's finish_dialog button is pressed; after that, gotoMainActivity
	 * opens MainActivity instead of showing the dialog again.
	 */
	private boolean mRemainFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		// The progress dialog stays up until handleMessage receives INIT_DATA_END.
		mProgress = ProgressUtil.showDialog(ProductDetailActivity.this,
				getString(R.string.loading));
		// The Handler belongs to the main thread, so IntentDatas also runs there after onCreate
		// returns, not on a worker thread. mIntentDataThread must already have been created by
		// initView.
		mHander.post(mIntentDataThread);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(ProductDetailActivity.this);
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defult_product)
				.cacheOnDisc(false).cacheInMemory(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mPoseImage = (ImageView) findViewById(R.id.poseImage);
		mTitleImage = (ImageView) findViewById(R.id.productImage);
		mProductTitle = (TextView) findViewById(R.id.productTitle);
		mPeriod = (TextView) findViewById(R.id.period);
		mMin_multiplier = (TextView) findViewById(R.id.min_multiplier);
		mPriceText = (TextView) findViewById(R.id.price);
		mMultiplier = (TextView) findViewById(R.id.order_multiplier);
		mAdd = (TextView) findViewById(R.id.order_multiplier_add);
		mAdd.setOnClickListener(ProductDetailActivity.this);
		mRemove = (TextView) findViewById(R.id.order_multiplier_remove);
		mRemove.setOnClickListener(ProductDetailActivity.this);
		mBtnGotoAttention = (TextView) findViewById(R.id.btn_attentionContent);
		mBtnGotoAttention.setOnClickListener(ProductDetailActivity.this);
		mOptionList = (ListView) findViewById(R.id.optionList);
		mLayoutEngineerStar = (LinearLayout) findViewById(R.id.layout_engineer_level);

		mLayoutServiceContent = (LinearLayout) findViewById(R.id.layout_service_content);
		mServiceContentTab = (LinearLayout) findViewById(R.id.serviceContent_tab);
		mServiceContentTab.setOnClickListener(ProductDetailActivity.this);
		mServiceContentTab.setSelected(true);
		mForbiddenContentTab = (LinearLayout) findViewById(R.id.forbiddenContent_tab);
		mForbiddenContentTab.setOnClickListener(ProductDetailActivity.this);
		mAttentionContentTab = (LinearLayout) findViewById(R.id.attentionContent_tab);
		mAttentionContentTab.setOnClickListener(ProductDetailActivity.this);
		mServiceContent = (TextView) findViewById(R.id.serviceContent);
		mForbiddenContent = (TextView) findViewById(R.id.forbiddenContent);
		mAttentionContent = (TextView) findViewById(R.id.attentionContent);
		mSumPeriod = (TextView) findViewById(R.id.sumPeriod);
		mSumPrice = (TextView) findViewById(R.id.sumPrice);
		mCommit = (TextView) findViewById(R.id.commit);
		mCommit.setOnClickListener(ProductDetailActivity.this);
		// onCreate posts this runnable, so it must exist before that post.
		mIntentDataThread = new IntentDatas();
	}

	private void getIntentDatas() {
		if (null != getIntent()) {
			Bundle bundle = getIntent().getExtras();
			// mProduct must be set here before initStatistics and initData read it.
			mProduct = Product.fromBundle(bundle);
			// Each map in this list becomes an Option in initData; a missing extra leaves the
			// field null.
			mOptionsMap = (List<HashMap<String, ?>>) getIntent()
					.getSerializableExtra("options");
			mFromProduct = getIntent().getBooleanExtra("productFlag", false);
			mFromBaiDu = getIntent().getBooleanExtra("baiduFlag", false);
			mEngineerId = getIntent().getStringExtra("engineerId");
			// A missing star defaults to 0, the first entry of the graded price list used in
			// getSelectEngineerLevelPrice.
			mSelectStar = getIntent().getIntExtra("engineerStar", 0);

			initStatistics();
		}
	}

	/**
	 * Logs a product-detail view to two analytics services, the second with the product's objectId
	 * and title.
	 */
	private void initStatistics() {
		/** 友盟统计 : 统计 -项目详情 */
		MobclickAgent.onEvent(ProductDetailActivity.this,
				"statistics_product_detail");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("objectId", mProduct.getObjectId());
		map.put("product", mProduct.getTitle());
		ZhugeRequest.onEvent(this
				, "项目详情"
				, map);
	}

	/**
	 * Fills every view from mProduct and mOptionsMap, starts the multiplier at the product's
	 * minimum, then prices it through getSelectEngineerLevelPrice.
	 */
	private void initData() {
		if (mProduct.getPose() == Product.POSE_SIT) {
			mPoseImage.setImageResource(R.drawable.pose_sit);
		} else {
			mPoseImage.setImageResource(R.drawable.pose_lying);
		}
		if (!Utils.isEmpty(mProduct.getHead())) {
			ImageLoader.getInstance().displayImage(mProduct.getHead(),
					mTitleImage, mImageOptions);
		}

		mProductTitle.setText(mProduct.getTitle());
		mPeriod.setText(mProduct.getPeriod() + "分钟");
		mMin_multiplier.setText("(" + mProduct.getMinMultiplier() + "人起订)");
		// This text is the only store of the current count; onClick, onItemClick,
		// getSelectEngineerLevelPrice and gotoOrderInfoActivity all parse it back.
		mMultiplier.setText(Utils.object2String(mProduct.getMinMultiplier()));

		// Cleared first so the list is rebuilt, not appended to, if initData runs again.
		mOptions.clear();
		if (null != mOptionsMap) {
			for (HashMap<String, ?> map : mOptionsMap) {
				mOptions.add(new Option(map));
			}
		}
		mOptionList.setAdapter(new OptionAdapter(this, mOptions));
		mOptionList.setOnItemClickListener(ProductDetailActivity.this);
		mServiceContent.setText(mProduct.getServiceContent());
		mForbiddenContent.setText(mProduct.getForbiddenContent());
		mAttentionContent.setText(mProduct.getAttentionContent());

		// Example: a 30-minute product with a minimum of 2 shows 60 minutes.
		mSumPeriod.setText(String.format(getString(R.string.minutes),
				mProduct.getPeriod() * mProduct.getMinMultiplier()));
		// mProductPrice is still 0 on first load, so this is provisional until
		// getSelectEngineerLevelPrice, just below, writes the real total.
		mSumPrice.setText(String.format(getString(R.string.yuan),
				mProductPrice * mProduct.getMinMultiplier()));
		mScrollView.smoothScrollTo(0, 0);
		getSelectEngineerLevelPrice();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent == mOptionList) {
			// The count is parsed from the counter text, so the total uses the count on screen.
			int multilpier = Integer.valueOf(mMultiplier.getText().toString()
					.trim());
			Option option = mOptions.get(position);
			ImageView optionSelector = (ImageView) view
					.findViewById(R.id.optionSelector);
			// The toggle follows the row's selector image state, and mOptionListPrice moves by the
			// option's price either way. Example: unit price 100 and multiplier 2 give 200;
			// picking a 30 option gives 230, and picking it again returns to 200.
			if (optionSelector.isSelected() == false) {
				optionSelector.setSelected(true);
				option.setSelected(true);
				mOptionListPrice = mOptionListPrice + option.getPrice();
				updateSumPrice(multilpier);
			} else {
				optionSelector.setSelected(false);
				option.setSelected(false);
				mOptionListPrice = mOptionListPrice - option.getPrice();
				updateSumPrice(multilpier);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int multilpier = 0;
		switch (v.getId()) {
		case R.id.commit:// 立即约玩
			if (Utils.checkUserAndGoToRegisterActivity(ProductDetailActivity.this)) {
				gotoOrderInfoActivity();
			}
			break;
		case R.id.order_multiplier_add:// 增加项目约玩倍数
			multilpier = Integer.valueOf(mMultiplier.getText().toString()
					.trim());

			// Increments only while below the product maximum. Example: with a maximum of 3 and a
			// current count of 3, nothing changes.
			if (mProduct.getMaxMultiplier() > multilpier) {
				multilpier++;
				mMultiplier.setText(Utils.object2String(multilpier));
				// Total time is the period times the new count, e.g. 30 minutes at 3 gives 90.
				mSumPeriod
						.setText(Utils.object2String(String
								.format(getString(R.string.minutes),
										mProduct.getPeriod() * multilpier)));
				updateSumPrice(multilpier);
			}
			break;
		case R.id.order_multiplier_remove:// 减少项目约玩倍数
			multilpier = Integer.valueOf(mMultiplier.getText().toString()
					.trim());
			// Decrements only while above the product minimum, so the count never falls below the
			// value initData started with.
			if (mProduct.getMinMultiplier() < multilpier) {
				multilpier--;
				mMultiplier.setText(Utils.object2String(multilpier));
				mSumPeriod
						.setText(Utils.object2String(String
								.format(getString(R.string.minutes),
										mProduct.getPeriod() * multilpier)));
				updateSumPrice(multilpier);
			}
			break;
		// Has the same effect as pressing the attention tab.
		case R.id.btn_attentionContent:// 跳转至注意事项
			// resetTab hides all panels first, so exactly one stays shown.
			resetTab();
			mAttentionContentTab.setSelected(true);
			mAttentionContent.setVisibility(View.VISIBLE);
			break;
		case R.id.back:
			// The back button takes the same route as the back key when launched with baiduFlag.
			if (mFromBaiDu) {
				gotoMainActivity();
			} else {
				finish();
			}
			break;
		case R.id.serviceContent_tab:// 服务范围
			resetTab();
			mServiceContentTab.setSelected(true);
			mLayoutServiceContent.setVisibility(View.VISIBLE);
			break;
		case R.id.forbiddenContent_tab:// 此处请勿下单
			resetTab();
			mForbiddenContentTab.setSelected(true);
			mForbiddenContent.setVisibility(View.VISIBLE);
			break;
		case R.id.attentionContent_tab:// 注意事项
			resetTab();
			mAttentionContentTab.setSelected(true);
			mAttentionContent.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is intercepted, and only when mFromBaiDu is set; other
		// keys and other launches fall through to default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			// Opened from the link, back is handled by gotoMainActivity alone.
			if (mFromBaiDu) {
				gotoMainActivity();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * On back presses this shows the dialog instead of leaving. Once mRemainFlag is set, the next
	 * press opens MainActivity and finishes this screen.
	 */
	private void gotoMainActivity() {
		if (!mRemainFlag) {
			initDialog();
		} else {
			Intent intent = new Intent(ProductDetailActivity.this,
					MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void initDialog() {
		// A new dialog is built on each call.
		mDialog = new AlertDialog.Builder(ProductDetailActivity.this).create();
		// show() runs before setContentView so that layout_baidu_back replaces the content the
		// dialog installs when it is first shown.
		mDialog.show();
		mDialog.getWindow().setContentView(R.layout.layout_baidu_back);
		TextView finish = (TextView) mDialog.getWindow().findViewById(
				R.id.finish_dialog);
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting mRemainFlag here makes the next back press go to MainActivity.
				if (mDialog.isShowing()) {
					mRemainFlag = true;
					mDialog.dismiss();
				}

			}
		});

		TextView baiduBack = (TextView) mDialog.getWindow().findViewById(
				R.id.baidu_back);
		baiduBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button closes the screen without opening MainActivity.
				mDialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Picks the unit price for the chosen star from the graded price list and refreshes both price
	 * labels. mSelectStar must be a valid index into that list.
	 */
	private void getSelectEngineerLevelPrice() {

		// Reads the count that initData has just written.
		int mumultilpier = Integer.valueOf(mMultiplier.getText().toString());
		mProductPrice = mProduct.getGradedPrice().get(mSelectStar);
		mPriceText.setText(getString(R.string.symbol_yuan) + mProductPrice);
		updateSumPrice(mumultilpier);

	}

	/**
	 * Total equals unit price times count plus the option total, so options are added once, not
	 * per count. Example: 100 x 3 + 30 = 330.
	 */
	private void updateSumPrice(int multilpier) {
		mSumPrice.setText(Utils.object2String(String.format(
				getString(R.string.yuan), mProductPrice * multilpier
						+ mOptionListPrice)));
	}

	private void resetTab() {
		mServiceContentTab.setSelected(false);
		mForbiddenContentTab.setSelected(false);
		mAttentionContentTab.setSelected(false);
		mLayoutServiceContent.setVisibility(View.GONE);
		mForbiddenContent.setVisibility(View.GONE);
		mAttentionContent.setVisibility(View.GONE);
	}

	/**
	 * Created on the main thread during construction, so both messages and posted runnables run on
	 * the UI thread.
	 */
	private Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case INIT_DATA_END:
				// Dismissed before initData so the loading dialog closes once the intent has been
				// read.
				ProgressUtil.dismissDialog(mProgress);
				initData();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Forwards the current order setup. This screen is not finished, so back returns to it.
	 */
	private void gotoOrderInfoActivity() {
		ProgressUtil.dismissDialog(mProgress);
		int multilpier = Integer.valueOf(mMultiplier.getText().toString()
				.trim());
		Intent intent = new Intent();
		intent.setClass(ProductDetailActivity.this, OrderInfoActivity.class);
		// The Option objects carry their selected flags, so the next screen receives which options
		// were picked.
		intent.putExtra("options", (Serializable) mOptions);
		intent.putExtra("productId", mProduct.getObjectId());
		// The whole graded list goes along with engineerStar, not just the chosen price.
		intent.putIntegerArrayListExtra("productPrice",
				mProduct.getGradedPrice());
		intent.putExtra("productFlag", mFromProduct);
		intent.putExtra("multiplier", multilpier);
		LogUtil.d("yu", "gotoOrderInfoActivity====" + mSelectStar);
		intent.putExtra("engineerStar", mSelectStar);
		intent.putExtra("engineerId", mEngineerId);
		startActivity(intent);
	}

	/**
	 * Reading the intent before sending INIT_DATA_END ensures mProduct is set when initData runs.
	 */
	private class IntentDatas implements Runnable {
		@Override
		public void run() {
			getIntentDatas();
			mHander.sendEmptyMessage(INIT_DATA_END);
		}
	}
}
