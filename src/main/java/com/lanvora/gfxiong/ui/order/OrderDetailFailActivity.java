/*
 * Shown after a failed payment for the order id in the intent. Both the retry button and back
 * reopen OrderDetailCreatedActivity with the same id and finish this screen. The phone button
 * opens the dialer with a support number from PSConfig, or from the AVAnalytics online parameter
 * when that is empty.
 */
package com.lanvora.gfxiong.ui.order;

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

/**
 * 订单详情
 */
public class OrderDetailFailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView mPayAgain;// 重新支付
	private View mPhone;// 客服电话（与新版共用布局，btn_phone 在其中是 TextView）
	private TextView mPhoneText;
	private String mPhoneNum;
	/**
	 * Null if the intent has no such extra; it is forwarded unchanged to the unpaid-order screen.
	 */
	private String mOrderId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderdetail_fail);
	}

	@Override
	protected void initView() {
		mBack.setOnClickListener(this);
		if(getIntent()!= null){
			mOrderId = getIntent().getStringExtra("orderId");
		}
		mPayAgain = (TextView) findViewById(R.id.pay_again);
		mPayAgain.setOnClickListener(this);
		mPhone = findViewById(R.id.btn_phone);
		mPhone.setOnClickListener(this);
		mPhoneText = (TextView) findViewById(R.id.btn_phone_text);
		
		mPhoneNum = PSConfig.getInstance(this).getServicePhoneNumber();
		
		if(Utils.isEmpty(mPhoneNum)){
			// Fallback used only when no number is stored locally.
			mPhoneNum = AVAnalytics.getConfigParams(this, "servicePhoneNumber");
		}
		
		mPhoneText.setText("联系客服" + mPhoneNum);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_again:
			Intent intent = new Intent(OrderDetailFailActivity.this,
					OrderDetailCreatedActivity.class);
			intent.putExtra("orderId", mOrderId);
			startActivity(intent);
			finish();
			break;

		case R.id.btn_phone:
			Intent dialIntent = new Intent();  
            dialIntent.setAction(Intent.ACTION_DIAL);  
            // ACTION_DIAL only fills the number into the dialer; the user still places the call.
            dialIntent.setData(Uri.parse("tel:" + mPhoneNum));  
            startActivity(dialIntent);
			break;
		case R.id.back:
			// Reuses the intent variable declared in the pay_again case, since all cases share the
			// switch block's scope, so back leads to the unpaid order screen, not to the previous
			// screen.
			intent = new Intent(OrderDetailFailActivity.this,
					OrderDetailCreatedActivity.class);
			intent.putExtra("orderId", mOrderId);
			startActivity(intent);
			finish();
			break;
		}
	}


}
