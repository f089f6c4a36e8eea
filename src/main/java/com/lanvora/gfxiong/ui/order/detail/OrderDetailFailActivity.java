/*
 * Shows a failed payment for an order. The phone button dials the service number, while pay again
 * and back both reopen OrderDetailCreatedActivity with the same order id and close this screen.
 */
package com.lanvora.gfxiong.ui.order.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.Utils;

public class OrderDetailFailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mPayAgain;// 重新支付
	private TextView mPhone;
	private String mPhoneNum;

	private String mOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail_fail);

	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);

		if (getIntent() != null) {
			// May stay null when the extra is missing, and is then passed on as is.
			mOrderId = getIntent().getStringExtra("orderId");
		}

		mPayAgain = (TextView) findViewById(R.id.pay_again);
		mPayAgain.setOnClickListener(this);
		mPhone = (TextView) findViewById(R.id.btn_phone);
		mPhone.setOnClickListener(this);
		// The locally stored service number is used first. If it is empty, the servicePhoneNumber
		// online config parameter is read instead.
		mPhoneNum = PSConfig.getInstance(this).getServicePhoneNumber();
		if (Utils.isEmpty(mPhoneNum)) {
			mPhoneNum = AVAnalytics
					.getConfigParams(this, "servicePhoneNumber");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_phone:
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_DIAL);
			// ACTION_DIAL only fills the number into the dialer; the user still places the call.
			intent.setData(Uri.parse("tel:" + mPhoneNum));
			startActivity(intent);
			break;

		case R.id.pay_again:
			Intent i = new Intent(this, OrderDetailCreatedActivity.class);
			i.putExtra("orderId", mOrderId);
			startActivity(i);
			finish();
			break;
		case R.id.back:
			Intent j = new Intent(this, OrderDetailCreatedActivity.class);
			j.putExtra("orderId", mOrderId);
			startActivity(j);
			finish();
			break;

		default:
			break;
		}

	}

}
