/*
 * Shows the current user's account balance and a list of recharge price options fetched from the
 * server; tapping an option opens ChargeActivity, and other controls open an explanation page, the
 * activation code screen or the phone dialer. Loading runs as initView sending LOADING_START and
 * querying prices, the callback sending LOADING_END, storing mDatas and sending INIT_DATA, and
 * initData then building the adapter and fetching the balance. Dialog and list work go through
 * mHandler, which belongs to the main thread because it is created during activity construction.
 * The balance fetched from the server is also copied into the local current user so later results
 * can be added to it.
 */
package com.lanvora.gfxiong.ui.charge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.ChargePriceAdapter;
import com.lanvora.gfxiong.controller.ChargeControl;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.ChargePrice;
import com.lanvora.gfxiong.ui.DeclareActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.CustomListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AccountBalanceActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private CustomListView mListView;
	private ChargePriceAdapter mAdapter;
	private TextView mBalance;
	private List<ChargePrice> mDatas;
	private LinearLayout mExchangeCode;
	private TextView mPhone;
	private TextView BtnVipExplanation; 
	private ProgressDialog mProgress;
	private ScrollView mScrollView;
	/**
	 * Message codes handled by mHandler.
	 */
	private final int LOADING_START = 1;
	private final int LOADING_END = 2;
	private final int INIT_DATA = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_balance);
	}
	@Override
	protected void initView() {
		mBack.setOnClickListener(this);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mBalance = (TextView)findViewById(R.id.balance_price);
		mListView = (CustomListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		
		mExchangeCode = (LinearLayout)findViewById(R.id.exchangeCode);
		mExchangeCode.setOnClickListener(this);
		
		mPhone = (TextView)findViewById(R.id.btn_phone);
		mPhone.setOnClickListener(this);
		
		BtnVipExplanation = (TextView)findViewById(R.id.btn_vip_explanation);
		BtnVipExplanation.setOnClickListener(this);
		
		// Without a network nothing is requested, so no dialog shows and the list stays empty.
		if(Utils.isNetWorkAvailable(this)){
			mHandler.sendEmptyMessage(LOADING_START);
			getChargePriceList();
		}
	}
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_START:
				mProgress = ProgressUtil.showDialog(AccountBalanceActivity.this, getString(R.string.loading));
				break;
			case LOADING_END:
				ProgressUtil.dismissDialog(mProgress);
				break;
			case INIT_DATA:
				initData();
				break;
			default:break;
			}
		};
	};
	/**
	 * Reached only after a non-empty price list arrives, so mDatas is set before the adapter uses
	 * it.
	 */
	private void initData(){
		mAdapter = new ChargePriceAdapter(mDatas, getLayoutInflater());
		mListView.setAdapter(mAdapter);
		getBalance();
	}
	/**
	 * 获取user的余额
	 */
	private int getBalance(){
		// Looks up the current user's server record, shows its balance through the yuan format and
		// caches it on the local user for onActivityResult.
		UserControl.queryUser(AVUser.getCurrentUser().getUsername(), new GetCallback<AVUser>(){
			@Override
			public void done(AVUser user, AVException e) {
				if(Utils.noException(e)){
					mBalance.setText(String.format(getString(R.string.yuan), user.getInt("balance")));
					AVUser.getCurrentUser().put("balance", user.getInt("balance"));
				}else{
					ToastUtil.show("获取用户余额失败");
				}
			}});
		return 0;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_vip_explanation:
			Intent intent = new Intent(this, DeclareActivity.class);
			intent.putExtra("id", "http://w.shop.example/wx/vip_intro");
			intent.putExtra("title", getString(R.string.vip_explanation));
			startActivity(intent);
			break;
		case R.id.exchangeCode:
			intent = new Intent(this,ActivateCodeActivity.class);
			startActivityForResult(intent, 27);
			break;
		case R.id.btn_phone:
			Utils.gotoPhone(this);
			break;
		case R.id.back:
			AccountBalanceActivity.this.finish();
			break;
		default:
			break;
		}
		
	}
	
	private void getChargePriceList(){
		ChargeControl.getInstance().findChargePriceList(new FunctionCallback<HashMap<String, Object>>(){
			@Override
			public void done(HashMap<String, Object> map, AVException e) {
				// Sent before the error check so the dialog closes whether the query succeeds or
				// fails.
				mHandler.sendEmptyMessage(LOADING_END);
				if(Utils.noException(e)){
					ArrayList<ChargePrice> list = ParseUtil.parseChargePriceList(map);
					// An empty price list is reported as a network error and no adapter is built.
					if(list.size() == 0){
						ToastUtil.show(getString(R.string.error_network));
					}else{
						mDatas = ParseUtil.parseChargePriceList(map);
						mHandler.sendEmptyMessage(INIT_DATA);
					}
				}
			}
		});
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mDatas, the same list given to the adapter.
		ChargePrice chargePrice = mDatas.get(position);
		gotoChargeActivity(chargePrice);
	}
	private void gotoChargeActivity(ChargePrice aChargePrice) {
		Intent intent = new Intent(this, ChargeActivity.class);
		// Passes the option's cost, bonus and id; request code 25.
		intent.putExtra("cost", aChargePrice.getCost());
		intent.putExtra("extraMoney", aChargePrice.getExtraMoney());
		intent.putExtra("objectId", aChargePrice.getObjectId());
		startActivityForResult(intent, 25);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Adds the returned amount to the cached balance; e.g. cached 100 plus returned 50 shows
		// 150.
		if(resultCode == 25){
			int addBalance = data.getIntExtra("balance", 0);
			int nowBalance = AVUser.getCurrentUser().getInt("balance");
			mBalance.setText(Utils.object2String(addBalance+nowBalance));
		}
		// A successful activation code redemption changes the server balance, so it is fetched
		// again and the view scrolled to the top.
		if(requestCode == 27 && resultCode == RESULT_OK){
			getBalance();
			mScrollView.smoothScrollTo(0, 0);
		}
	}
}
