/*
 * Loads one page into a WebView after the base class has bound the title bar, and leaves all
 * further navigation to the page.
 */
package com.lanvora.gfxiong.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.ui.base.BaseActivity;

/**
 * 说明页面（免责声明、会员说明）：标题取 "title"，网址取 "id"
 */
public class DeclareActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_declare);
	}

	@Override
	protected void initView() {
		mTitle.setText(getIntent().getStringExtra("title"));
		mWebView = (WebView) findViewById(R.id.web);
		// With a client set, links followed inside the page stay in this WebView instead of
		// opening a browser.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(getIntent().getStringExtra("id"));
	}
}
