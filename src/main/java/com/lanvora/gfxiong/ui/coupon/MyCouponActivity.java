/*
 * Shows all of the current user's coupons, unused ones first, and lets the user activate a coupon
 * code. initView reads the from_push flag and calls getCoupon, which checks the network, shows a
 * progress dialog and fetches through UserControl. initData splits the result by state and
 * concatenates the two groups into mDatas, the list the adapter reads. Both the back button and
 * the back key go through gotoMainActivity, which reopens MainActivity only when the screen came
 * from a push.
 */
package com.lanvora.gfxiong.ui.coupon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.MyCouponAdapter;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的优惠券界面
 */
public class MyCouponActivity extends BaseActivity implements
		View.OnClickListener {
	/** 所有优惠券列表 */
	private List<Coupon> mDatas = new ArrayList<Coupon>();
	/** 可用优惠券列表 */
	private List<Coupon> mWorkableCoupons = new ArrayList<Coupon>();
	/** 已过期和已用过优惠券列表 */
	private List<Coupon> mUselessCoupons = new ArrayList<Coupon>();
	/** 布局 */
	private LinearLayout mLayoutList;
	/** 选择优惠券列表 */
	private ListView mListView;
	/** 布局中的网络异常布局 */
	private LinearLayout mNoNetwork;
	/** 网络异常重试按钮 */
	private TextView mAgain;
	/** 布局中的没有优惠券布局 */
	private LinearLayout mNoCoupon;
	/** 列表适配器 */
	private MyCouponAdapter mAdapter;
	/** 进度条 */
	private ProgressDialog mProgress;
	/** 优惠券编号 */
	private EditText mCouponEdit;
	/** 提交按钮 */
	private TextView mCommit;
	/** 跳转标识 */
	private boolean mFromPush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycoupon);

	}

	@Override
	protected void initView() {
		if (getIntent() != null) {
			mFromPush = getIntent().getBooleanExtra("from_push", false);
		}
		mBack.setOnClickListener(this);
		mLayoutList = (LinearLayout) findViewById(R.id.layout);
		mNoNetwork = (LinearLayout) findViewById(R.id.no_network);
		mNoCoupon = (LinearLayout) findViewById(R.id.my_coupon_no_coupon);
		mAgain = (TextView) mNoNetwork.findViewById(R.id.btn_try_again);
		mAgain.setOnClickListener(this);
		mCouponEdit = (EditText) findViewById(R.id.coupon_code);
		mCommit = (TextView) findViewById(R.id.coupon_commit);
		mCommit.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.my_coupon_lv);
		getCoupon();
	}

	private void getCoupon() {
		// All three layouts are hidden first, so a retry starts from a blank screen.
		resetView();
		if (Utils.isNetWorkAvailable(this)) {
			mProgress = ProgressUtil.showDialog(MyCouponActivity.this,
					getResources().getString(R.string.loading));
			getMyCoupon();
		} else {
			mNoNetwork.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化可用优惠券和无用优惠券数据
	 */
	private void initData(ArrayList<Coupon> data) {
		mDatas.clear();
		if (data.size() != 0) {
			resetView();
			mLayoutList.setVisibility(View.VISIBLE);
			mWorkableCoupons.clear();
			mUselessCoupons.clear();
			for (Coupon coupon : data) {
				// Only STATE_UNUSE counts as usable; every other state goes to the second group,
				// and each group keeps the server's order.
				if(coupon.getState() == Coupon.CouponState.STATE_UNUSE.getValue()){
					mWorkableCoupons.add(coupon);
				}else{
					mUselessCoupons.add(coupon);
				}
			}
			mDatas.addAll(mWorkableCoupons);
			mDatas.addAll(mUselessCoupons);
			// The adapter is created once, and later loads reuse it with notifyDataSetChanged
			// because mDatas stays the same list object.
			if (mAdapter == null) {
				mAdapter = new MyCouponAdapter(this, mDatas);
				// The activity is the adapter's click listener, so row clicks reach onClick, where
				// the coupon_use case is handled.
				mAdapter.setOnClickListener(this);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mNoCoupon.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取用户的优惠券数据
	 */
	private void getMyCoupon() {
		// The query map is built once with the current user's objectId and reused on later loads,
		// which requires a logged-in AVUser.
		if (baseIntentMap == null) {
			baseIntentMap = new HashMap<String, Object>();
			baseIntentMap.put("userId", AVUser.getCurrentUser()
					.getObjectId());
		}
		UserControl.getUserCoupon(baseIntentMap, new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> data, AVException exception) {
				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(exception)) {
					ArrayList<Coupon> temp = ParseUtil
							.getUserCoupon(data);
					// A null or empty result shows the empty layout and returns, so initData only
					// ever receives coupons.
					if (Utils.listIsEmpty(temp)) {
						mNoCoupon.setVisibility(View.VISIBLE);
						return;
					}
					initData(temp);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coupon_commit:
			String code = mCouponEdit.getText().toString();
			if (!Utils.isEmpty(code)) {
				mProgress = ProgressUtil
						.showDialog(MyCouponActivity.this,
								getResources().getString(R.string.loading));
				activeCoupon(code);
			} else {
				ToastUtil.show(getString(R.string.please_input_code));
			}
			break;
		case R.id.coupon_use:
			// Offline taps on coupon_use do nothing; online ones open MainActivity and close this
			// screen.
			if (Utils.isNetWorkAvailable(this)) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.back:
			gotoMainActivity();
			break;
		case R.id.btn_try_again:
			getCoupon();
			break;
		}
	}

	private void activeCoupon(String code) {
		
		UserControl.getCouponActive(code, new FunctionCallback<HashMap<String,Object>>() {

			@Override
			public void done(HashMap<String, Object> data, AVException exception) {
				ProgressUtil.dismissDialog(mProgress);
				if(Utils.noException(exception)){
					int result = ParseUtil.getCouponActive(data);
					// A successful activation (result 0) reloads the whole list through getCoupon.
					if(result==0){
						getCoupon();
					}
				}
			}
		});
		
	}

	/**
	 * 重置数据
	 */
	private void resetView() {
		mLayoutList.setVisibility(View.GONE);
		mNoNetwork.setVisibility(View.GONE);
		mNoCoupon.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key-down triggers navigation, and the method returns false for every key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			gotoMainActivity();
		}
		return false;
	}

	/**
	 * 跳转到主页面
	 */
	private void gotoMainActivity() {
		// When launched from a push, MainActivity is started with from_push set before this screen
		// finishes; otherwise it just finishes.
		if (mFromPush) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("from_push", true);
			startActivity(intent);
		}
		finish();
	}

}
