/*
 * Shows the comments for one engineer, whose id comes from the launching intent's "engineerId"
 * extra. With a network, a progress dialog opens and EngineerControl fetches the comments; the
 * callback closes the dialog, parses the result, appends it to mCommentList and then builds or
 * refreshes the adapter. Without a network the list is hidden, and the try-again button rechecks
 * the network before reloading.
 */
package com.lanvora.gfxiong.ui.engineer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.CommentAdapter;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.model.EngineerComment;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 工程师评论列表界面
 * 
 */
public class EngineerCommentActivity extends BaseActivity implements View.OnClickListener {

	// 列表控件
	private ListView mListView;
	// 评论列表的adapter
	private CommentAdapter mAdapter;
	// 评论集合
	private List<EngineerComment> mCommentList = new ArrayList<EngineerComment>();
	// 缓冲对话框
	private ProgressDialog mProgress;
	// 网络不可用时的显示的控件
	private LinearLayout mNoNetwork;
	// 网络不可用时的，再次尝试加载数据按钮
	private TextView mAgain;
	// 工程师Id
	private String mEngineerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineer_comment);
	}

	@Override
	protected void initView() {
		// With no intent, mEngineerId stays null and is passed to the request as is.
		if (getIntent() != null) {
			mEngineerId = getIntent().getStringExtra("engineerId");
		}
		mBack.setOnClickListener(this);
		mNoNetwork = (LinearLayout) findViewById(R.id.no_network);
		mAgain = (TextView) mNoNetwork.findViewById(R.id.btn_try_again);
		mAgain.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.comment_lv);
		if (Utils.isNetWorkAvailable(this)) {
			initData();
		} else {
			// Only the list is hidden here; mNoNetwork's visibility is left as the layout sets it.
			mListView.setVisibility(View.GONE);
		}
	}

	private void initData() {
		// Each load replaces mProgress, which the callback later dismisses.
		mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
		getCommentList();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 从后台获取工程师评论列表
	 */
	private void getCommentList() {
		EngineerControl.getInstance().getEngineerCommentList(mEngineerId, false,
				new FunctionCallback<HashMap<String, Object>>() {

					@Override
					public void done(HashMap<String, Object> result, AVException e) {
						// Dismissed before the error check, so the dialog closes on failure too.
						ProgressUtil.dismissDialog(mProgress);
						if (Utils.noException(e)) {
							ArrayList<EngineerComment> list = ParseUtil.parseEngineerComment(result);
							// A failed or empty result leaves the list and adapter unchanged.
							if (!Utils.listIsEmpty(list)) {
								// Appends rather than replaces, so a second successful load adds
								// to the earlier entries.
								mCommentList.addAll(list);
								// The adapter is built on the first non-empty result and holds
								// mCommentList itself, so later loads only need
								// notifyDataSetChanged.
								if (mAdapter == null) {
									mAdapter = new CommentAdapter(EngineerCommentActivity.this, mCommentList);
									mListView.setAdapter(mAdapter);
								} else {
									mAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.btn_try_again:
			// If the network is still unavailable, the tap does nothing.
			if (Utils.isNetWorkAvailable(EngineerCommentActivity.this)) {
				mListView.setVisibility(View.VISIBLE);
				initData();
			}
			break;
		}
	}

}
