/*
 * Shows engineer certification material in a WebView. It has its own back_button that closes the
 * screen.
 */
package com.lanvora.gfxiong.ui.engineer;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.base.BaseActivity;

/**
 * 工程师认证资料：加载 "certificationUrl"
 */
public class EngineerQualificationActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qualification);
	}

	@Override
	protected void initView() {
		// This back_button is a different view from the base class's back view, so it needs its
		// own listener; both of them end in finish.
		findViewById(R.id.back_button).setOnClickListener(this);
		mWebView = (WebView) findViewById(R.id.qualification_web);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("certificationUrl"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
		}
	}
}
