/*
 * Redeems a user-entered activation code through the cloud function "rechargeActive", sending the
 * code and the current user's object id. A status of 0 returns RESULT_OK to
 * AccountBalanceActivity, which then refetches the balance; other outcomes keep the screen open.
 */
package com.lanvora.gfxiong.ui.charge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.AVCloudRequest;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ActivateCodeActivity extends BaseActivity implements View.OnClickListener {
	private EditText mCode;
	private Button mCommit;
	private ProgressDialog mProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_code);
		mBack.setOnClickListener(this);
		mCode = (EditText)findViewById(R.id.code);
		mCommit = (Button)findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this, AccountBalanceActivity.class);
		setResult(RESULT_CANCELED,intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.commit:
			String code = mCode.getText().toString();
			// An empty code stops here before any dialog or request.
			if(Utils.isEmpty(code)){
				ToastUtil.show(getString(R.string.activate_code_not_empty));
				return;
			}
			mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("code", code);
			params.put("user", AVUser.getCurrentUser().getObjectId());
			checkCode(params);
			break;
		case R.id.back:
			onBackPressed();
		default:
			break;
		}
	}
	
	private void checkCode(Map<String,Object> params) {
		AVCloudRequest.callFunctionInBackground("rechargeActive", params, new FunctionCallback<HashMap<String, Object>>(){
			@Override
			public void done(HashMap<String, Object> map, AVException e) {
				// The dialog is dismissed first so it closes on both paths; any exception is shown
				// as an invalid code.
				ProgressUtil.dismissDialog(mProgress);
				if(e == null){
					int status = ParseUtil.getActivateBalanceCode(map);
					gobackAccountBalanceActivity(status);
				}else{
					ToastUtil.show(getString(R.string.activate_invalid_code));
				}
			}});
	}
	private void gobackAccountBalanceActivity(int status) {
		// A nonzero status leaves the screen open without a message.
		if(status == 0){
			ToastUtil.show(getString(R.string.activate_success));
			Intent intent = new Intent(this, AccountBalanceActivity.class);
			setResult(RESULT_OK,intent);
			finish();
		}
	}

}
