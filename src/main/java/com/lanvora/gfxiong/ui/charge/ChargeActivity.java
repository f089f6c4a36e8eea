/*
 * Runs a top-up payment screen: it shows the amount, the extra money and the balance after the
 * top-up, and lets the user pick one of two pay channels. Pressing pay creates a recharge record,
 * fetches it back, and requests payment data in the background with the chosen channel. It then
 * hands that data to a payment entry activity. When that activity returns, the record is fetched
 * again, and its state decides the outcome. Server callbacks report to mHander, and mHander
 * dismisses the shared progress dialog mProgress and moves the flow to its next step.
 */
package com.lanvora.gfxiong.ui.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.ChargeControl;
import com.lanvora.gfxiong.model.Recharge;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailFailActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.NetworkManager;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each server callback replies by sending one of the PAY_ or CREATE_RECHARGE_ codes below to
 * mHander, so the UI steps run in the handler's message loop.
 */
@SuppressLint("HandlerLeak")
public class ChargeActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Used to launch the payment entry activity and checked again in onActivityResult, so the two
	 * values must match.
	 */
	private static final int REQUEST_CODE_PAYMENT = 10;

	private static final int PAY_SUCCESS = 1;
	private static final int PAY_FAIL = 2;
	private static final int PAY_CANCEL = 3;
	private static final int CREATE_RECHARGE_FAIL = 4;
	private static final int CREATE_RECHARGE_SUCCESS = 5;

	/**
	 * Sent as the "channel" request parameter. The choice between the two follows switchPayMethod:
	 * 1 sends CHANNEL_ALIPAY and 2 sends CHANNEL_WECHAT.
	 */
	private static final String CHANNEL_ALIPAY = "1";
	private static final String CHANNEL_WECHAT = "2";

	private TextView mCostText;
	private TextView mExtraMoneyText;
	private TextView mBalanceText;
	private TextView mBtnPay;
	private RelativeLayout mWXLayout;
	private RelativeLayout mAlipayLayout;

	/**
	 * Set only after a server fetch succeeds, and replaced on each later fetch. The payment
	 * request, the status checks and the success result all read from it.
	 */
	private Recharge mRecharge;
	private int mCost;
	private int mExtraMoney;
	private int mBalance;
	private checkOrderPayThread mCheckOrderThread;

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);

		mCostText = (TextView) findViewById(R.id.cost);
		mExtraMoneyText = (TextView) findViewById(R.id.extra_money);
		mBalanceText = (TextView) findViewById(R.id.balance);
		mWXLayout = (RelativeLayout) findViewById(R.id.wx_info);
		mWXLayout.setOnClickListener(this);
		mAlipayLayout = (RelativeLayout) findViewById(R.id.alipay_info);
		mAlipayLayout.setOnClickListener(this);
		mBtnPay = (TextView)findViewById(R.id.btn_pay);
		mBtnPay.setOnClickListener(this);
		// Preselects the last channel saved, before initData reads the intent.
		switchPayType();
		
		initData();
	}

	private void initData() {
		if (getIntent() != null) {
			// A missing extra gives 0. With both missing, the balance shown is just the user's
			// current balance.
			mCost = getIntent().getIntExtra("cost", 0);
			mExtraMoney = getIntent().getIntExtra("extraMoney", 0);
		}

		mCheckOrderThread = new checkOrderPayThread();

		// Shows the balance expected after the top-up. For example, a stored balance of 50 with
		// cost 100 and extra 20 displays 170.
		mBalance = AVUser.getCurrentUser().getInt("balance") + mCost
				+ mExtraMoney;
		mCostText.setText(Utils.object2String(mCost));
		mExtraMoneyText.setText(Utils.object2String(mExtraMoney));
		mBalanceText.setText(Utils.object2String(mBalance));
	}

	private void resetPayBtn() {
		mAlipayLayout.setSelected(false);
		mWXLayout.setSelected(false);
	}

	// 1 = Alipay, 2 = WeChat, -1 = none selected
	private int switchPayMethod() {
		int methodPosition = -1;
		if (mAlipayLayout.isSelected()) {
			methodPosition = 1;
		} else if (mWXLayout.isSelected()) {
			methodPosition = 2;
		}
		return methodPosition;
	}

	private void switchPayType() {
		// Stored values 1 and 2 match switchPayMethod's codes, because PAY_SUCCESS saves that
		// code. Any other value leaves both options unselected, so pay asks the user to choose.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wx_info:
			// Clearing both options first keeps at most one selected, which switchPayMethod relies
			// on.
			resetPayBtn();
			mWXLayout.setSelected(true);
			break;
		case R.id.alipay_info:
			resetPayBtn();
			mAlipayLayout.setSelected(true);
			break;
		case R.id.btn_pay:
			if (switchPayMethod() == -1) {
				ToastUtil.show("请选择支付方式");
				return;
			}
			rechargeToUser();
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	private void rechargeToUser() {
		// This dialog is dismissed when the save callback runs, whatever the outcome.
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		String objectId = getIntent().getStringExtra("objectId");
		ChargeControl.getInstance().saveRecharge(objectId,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> object,
							AVException exception) {
						ProgressUtil.dismissDialog(mProgress);
						// Only when Utils.noException returns true is the response read for an
						// objectId; otherwise the progress dialog is dismissed and nothing else
						// happens.
						if (Utils.noException(exception)) {
							String objectId = "";
							try {
								// A null response or a missing key is caught here and leaves
								// objectId empty, which is then treated as a failed creation.
								objectId = object.get("objectId").toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (Utils.isEmpty(objectId)) {
								mHander.sendEmptyMessage(CREATE_RECHARGE_FAIL);
							} else {
								Message msg = mHander.obtainMessage(
										CREATE_RECHARGE_SUCCESS, objectId);
								mHander.sendMessage(msg);
							}
						}
					}

				});
	}

	private void findRechargeById(String aObjectId) {
		ChargeControl.getInstance().findRechargeById(aObjectId,
				new GetCallback<Recharge>() {

					@Override
					public void done(Recharge recharge, AVException exception) {
						// The progress dialog shown for CREATE_RECHARGE_SUCCESS stays up here
						// until PaymentTask.onPostExecute dismisses it. On error it is dismissed
						// at once.
						if (Utils.noException(exception)) {
							mRecharge = recharge;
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
						} else {
							ProgressUtil.dismissDialog(mProgress);
						}
					}
				});
	}

	private Handler mHander = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Every message dismisses the current dialog first. So CREATE_RECHARGE_SUCCESS must
			// show a new dialog after this call, not before it.
			ProgressUtil.dismissDialog(mProgress);
			switch (msg.what) {
			case PAY_SUCCESS:
				ToastUtil.show("支付成功");
				// Saves the chosen channel so switchPayType preselects it the next time the screen
				// opens.
				PSConfig.getInstance(ChargeActivity.this).setLastPayType(switchPayMethod());
				ProgressUtil.dismissDialog(mProgress);
				Intent intent = new Intent();
				// The refreshed balance goes back to the calling activity with result code 25.
				intent.putExtra("balance", mRecharge.getBalance());
				setResult(25, intent);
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
			case CREATE_RECHARGE_FAIL:
				Intent intentFail = new Intent(ChargeActivity.this,
						OrderDetailFailActivity.class);
				startActivity(intentFail);
				break;
			case CREATE_RECHARGE_SUCCESS:
				mProgress = ProgressUtil.showDialog(ChargeActivity.this,
						getString(R.string.loading));
				findRechargeById(Utils.object2String(msg.obj));
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_PAYMENT) {
			// Runs for any result code, including when the user leaves with back. After a result
			// other than RESULT_OK, nothing else happens.
			ProgressUtil.dismissDialog(mProgress);
			// Restores the pay button listener that PaymentTask.onPreExecute removed, also when
			// the payment page was left with back.
			mBtnPay.setOnClickListener(this);
			//支付页面返回处理
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getExtras().getString("pay_result");
				LogUtil.d("charge", "result:" + result);
				if ("success".equals(result)) {
					mProgress = ProgressUtil.showDialog(this,
							getString(R.string.loading));
					// Posts the check to run on the handler's thread rather than on a separate
					// thread. It stays queued until run or until onDestroy removes it.
					mHander.post(mCheckOrderThread);
				} else if ("cancel".equals(result)) {
					mProgress = ProgressUtil.showDialog(this,
							getString(R.string.loading));
					ChargeControl.getInstance().findRechargeById(
							mRecharge.getObjectId(),
							new GetCallback<Recharge>() {

								@Override
								public void done(Recharge recharge,
										AVException exception) {
									if (Utils.noException(exception)) {
										mRecharge = recharge;
										// A "cancel" result can still mean the server recorded the
										// payment. State 2 is handled as success here.
										if (mRecharge.getState() == 2) {
											mHander.sendEmptyMessage(PAY_SUCCESS);
										} else {
											mHander.sendEmptyMessage(PAY_CANCEL);
										}
									} else {
										mHander.sendEmptyMessage(PAY_FAIL);
									}
								}
							});
				} else if ("invalid".equals(result)) {
					ToastUtil.show("未安装支付控件");
				} else {
					mHander.sendEmptyMessage(PAY_FAIL);
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHander.removeCallbacks(mCheckOrderThread);
	}

	/**
	 * onPreExecute removes the pay button's listener so a second tap cannot start another payment.
	 * onActivityResult restores it.
	 */
	class PaymentTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			mBtnPay.setOnClickListener(null);
		}

		@Override
		protected String doInBackground(String... args) {
			String method = args[0];

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The recharge's pay value is multiplied by 100 before it is turned into text. For
			// example, a pay of 12 is sent as 1200.
			params.add(new BasicNameValuePair("pay", Utils.object2String(mRecharge.getPay() * 100)));
			params.add(new BasicNameValuePair("recharge_id", mRecharge.getObjectId()));
			params.add(new BasicNameValuePair("name", "示例付款"));
			params.add(new BasicNameValuePair("channel", method));
			// Blocks the background thread until the POST finishes. The response string becomes
			// the result passed to onPostExecute.
			return NetworkManager.doPost("https://pay.example/app/order_pay/get_pay_info_recharge", params, "");
		}

		@Override
		protected void onPostExecute(String data) {
			ProgressUtil.dismissDialog(mProgress);
			
			Intent intent = new Intent();
			String packageName = getPackageName();
			// The target activity is found by a class name built from this app's own package name.
			ComponentName componentName = new ComponentName(packageName, packageName
					+ ".wxapi.WXPayEntryActivity");
			intent.setComponent(componentName);
			intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
			startActivityForResult(intent, REQUEST_CODE_PAYMENT);
		}
	}

	/**
	 * Asks the server for the recharge's current state after a reported success. Only state 2
	 * counts as paid. An error, any other state, or no recharge yet all send PAY_FAIL.
	 */
	private class checkOrderPayThread implements Runnable {
		@Override
		public void run() {
			if (mRecharge == null) {
				mHander.sendEmptyMessage(PAY_FAIL);
			} else {
				ChargeControl.getInstance().findRechargeById(
						mRecharge.getObjectId(), new GetCallback<Recharge>() {

							@Override
							public void done(Recharge recharge,
									AVException exception) {
								if (Utils.noException(exception)) {
									mRecharge = recharge;
									if (mRecharge.getState() == 2) {
										mHander.sendEmptyMessage(PAY_SUCCESS);
									} else {
										mHander.sendEmptyMessage(PAY_FAIL);
									}
								} else {
									mHander.sendEmptyMessage(PAY_FAIL);
								}
							}
						});
			}
		}
	}
}
