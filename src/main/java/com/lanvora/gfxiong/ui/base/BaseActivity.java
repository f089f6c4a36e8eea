/*
 * Base for the app's screens. onCreate parses the optional "difftoactivity" extra into
 * baseIntentMap. setContentView binds the shared title bar views before it calls initView, so
 * subclasses must call setContentView in their own onCreate and can use mTitle and mBack inside
 * initView.
 */
package com.lanvora.gfxiong.ui.base;

import java.util.Map;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.TitleBarLayout;

/**
 * 所有页面的基类：标题栏、initView 回调、difftoactivity 参数
 */
public class BaseActivity extends Activity {

	protected ImageButton mBack;
	protected TextView mTitle;
	protected TitleBarLayout mTitleBar;
	/**
	 * 由 "difftoactivity" 参数解析出的请求参数，没有或无效时为 null
	 */
	protected Map<String, Object> baseIntentMap;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String params = getIntent().getStringExtra("difftoactivity");
		if (params != null) {
			baseIntentMap = Utils.splitUrl2Map(params);
			if (baseIntentMap != null) {
				Utils.compareBetweenMaps(this, baseIntentMap);
			}
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		mTitleBar = (TitleBarLayout) findViewById(R.id.titlebar);
		mBack = (ImageButton) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		// findViewById returns null for ids the layout lacks, so the back listener is attached
		// only when a back button exists.
		if (mBack != null) {
			mBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		initView();
	}

	/**
	 * setContentView 之后立即调用，子类在这里查找控件
	 */
	protected void initView() {
	}

	/**
	 * 防止连续点击：暂时禁用控件，稍后恢复
	 */
	protected void lock(final View v) {
		v.setEnabled(false);
		// The 1000 ms delay runs on the view's own message queue, so the view is re-enabled on the
		// UI thread.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 1000);
	}
}
