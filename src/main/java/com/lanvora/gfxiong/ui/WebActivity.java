/*
 * Opens a link in a WebView with JavaScript enabled and offers a share button when share data
 * exists. initView first settles the share data: it prefers a serialized ShareInfo and otherwise
 * builds one from the separate share* extras, and the result decides whether the button shows. It
 * then sets the optional title and loads the url after Utils.replaceUrlParamsAndJoin has rewritten
 * it.
 */
package com.lanvora.gfxiong.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.ShareInfo;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.Utils;

/**
 * 网页界面：首页列表、活动轮播图和推送消息打开的链接
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;
	private View mShare;
	/**
	 * 分享数据：推送和首页轮播图传 "shareinfo"，活动轮播图传 share* 各项；没有时不显示分享按钮
	 */
	private ShareInfo mShareInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
	}

	@Override
	protected void initView() {
		Intent intent = getIntent();
		mShareInfo = (ShareInfo) intent.getSerializableExtra("shareinfo");
		// The separate extras are used only when "shareUrl" is present, so share extras without a
		// url give no button.
		if (mShareInfo == null && intent.hasExtra("shareUrl")) {
			mShareInfo = new ShareInfo(intent.getStringExtra("shareContent"),
					intent.getStringExtra("shareIcon"), intent.getStringExtra("shareTitle"),
					intent.getStringExtra("shareUrl"), intent.getIntExtra("shareType", 0));
		}
		// An empty or missing title leaves the title bar text from the layout unchanged.
		String title = intent.getStringExtra("nativetitle");
		if (!Utils.isEmpty(title)) {
			mTitle.setText(title);
		}
		mShare = findViewById(R.id.share);
		if (mShareInfo != null) {
			mShare.setVisibility(View.VISIBLE);
			mShare.setOnClickListener(this);
		} else {
			mShare.setVisibility(View.GONE);
		}

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 链接在本界面内打开
		mWebView.setWebViewClient(new WebViewClient());
		// 替换 url 中的 $userId、$city 等参数
		mWebView.loadUrl(Utils.replaceUrlParamsAndJoin(this, intent.getStringExtra("url")));
	}

	/**
	 * 分享按钮：通过系统分享发送标题、内容和链接
	 */
	@Override
	public void onClick(View v) {
		// This runs only when mShareInfo is non-null, because the click listener is attached only
		// in that branch.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mShareInfo.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, Utils.object2String(mShareInfo.getContent()) + " "
				+ Utils.object2String(mShareInfo.getUrl()));
		startActivity(Intent.createChooser(intent, mShareInfo.getTitle()));
	}
}
