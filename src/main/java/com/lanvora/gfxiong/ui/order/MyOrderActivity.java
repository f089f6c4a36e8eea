/*
 * Shows the user's orders as a list paged ten at a time, each page fetched through OrderControl
 * with the cursor, page size and STATE. getMyOrderList resets the views and the cursor, shows a
 * progress dialog and calls initOrderListData, whose callback hands parsed orders to intiData.
 * intiData shows the no-order layout, builds the adapter on the first page, or appends later pages
 * and swaps the loading footer for the end-of-list footer. Scrolling until the footer is the last
 * visible row requests the next page. Row taps and action buttons open screens chosen by the
 * order's state.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.MyOrderAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCancelActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCreatedActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailLeaveActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailPaidActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailServiceActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailSuccessActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("InflateParams")
public class MyOrderActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		AbsListView.OnScrollListener {

	// listview list
	private ListView mListView;
	/**
	 * mCursor is the offset of the first order to request, mCount the page size, and mLastItem the
	 * index of the last visible row as set by onScroll.
	 */
	private int mCursor, mCount, mLastItem;
	private TextView mAgain;
	private LinearLayout mLayoutListLoading, mLayoutListNull, mLayoutNoNetwork,
			mLayoutNoOrder;
	private MyOrderAdapter mAdapter;
	private List<Order> mDatas = new ArrayList<Order>();
	private ProgressDialog mProgress;
	/**
	 * Passed unchanged as the state argument of every page request.
	 */
	private String STATE = "-1";

	/**
	 * Read from the "from_push" extra; when true, leaving this screen opens MainActivity.
	 */
	private boolean mFromPush;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder);
	}

	@Override
	protected void initView() {
		if (getIntent() != null)
			mFromPush = getIntent().getBooleanExtra("from_push", false);
		mBack.setOnClickListener(this);
		mLayoutNoNetwork = (LinearLayout) findViewById(R.id.no_network);
		mAgain = (TextView) mLayoutNoNetwork.findViewById(R.id.btn_try_again);
		mAgain.setOnClickListener(this);
		mLayoutNoOrder = (LinearLayout) findViewById(R.id.myOrder_no_order);
		mListView = (ListView) findViewById(R.id.myOrder_lv);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		// Both footers are inflated without a parent, hence the InflateParams suppression, and are
		// added to the list as non-selectable footer views.
		mLayoutListLoading = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_listloading, null);
		mLayoutListNull = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.layout_listloading_null, null);

		getMyOrderList();
	}

	/**
	 * Always restarts from the first page (cursor 0, ten orders); the retry button calls this
	 * again.
	 */
	private void getMyOrderList() {

		resetView();
		mCursor = 0;
		mCount = 10;
		// Without a network only the no-network layout stays visible, since resetView has hidden
		// the list and the no-order layout.
		if (Utils.isNetWorkAvailable(this)) {
			mProgress = ProgressUtil.showDialog(this,
					getString(R.string.loading));
			initOrderListData();
		} else {
			mLayoutNoNetwork.setVisibility(View.VISIBLE);
		}
	}

	private void initOrderListData() {

		OrderControl.getInstance().getMyOrderList(mCursor, mCount, STATE,
				new FunctionCallback<HashMap<String, Object>>() {
					@Override
					public void done(HashMap<String, Object> results,
							AVException error) {
						ProgressUtil.dismissDialog(mProgress);
						// Results are parsed only when Utils.noException(error) returns true.
						// Otherwise only the dialog is dismissed.
						if (Utils.noException(error)) {
							List<Order> array = ParseUtil
									.getMyOrderList(results);
							intiData(array);
						}
					}
				});
	}

	/**
	 * Handles three cases: an empty first page, the first non-empty page (adapter not yet built),
	 * and any later page.
	 */
	private void intiData(List<Order> array) {
		// Only an empty result at cursor 0 means the user has no orders; an empty later page falls
		// to the last branch.
		if (array != null && array.size() == 0 && mCursor == 0) {
			resetView();
			mLayoutNoOrder.setVisibility(View.VISIBLE);
			ProgressUtil.dismissDialog(mProgress);
		} else if (mAdapter == null) {
			mDatas.addAll(array);
			mAdapter = new MyOrderAdapter(this, mDatas);
			mAdapter.setOnclickListener(this);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
			// A full page (for example 10 of 10) may mean more exist, so the loading footer is
			// added; a short page such as 7 adds none.
			if (array.size() >= mCount && mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(mLayoutListLoading, null, false);
			}
		} else {
			if (!Utils.listIsEmpty(array)) {
				mDatas.addAll(array);
				mAdapter.notifyDataSetChanged();
			} else {
				// An empty later page ends paging: the loading footer is removed, and the second
				// check adds the end-of-list footer only once.
				if (mListView.getFooterViewsCount() != 0) {
					mListView.removeFooterView(mLayoutListLoading);
				}
				if (mListView.getFooterViewsCount() == 0) {
					mListView.addFooterView(mLayoutListNull, null, false);
				}
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows align with mDatas with no header, so the footer row (position mDatas.size()) is
		// skipped here.
		if (position < mDatas.size()) {
			Order order = mDatas.get(position);
			switchOrderActivity(order.getState(), order.getObjectId(),
					order.getAppointTime(), order.getEngineer().toBundle(),
					order.getProduct().toBundle());
		}
	}

	/**
	 * The screen finishes first, then MainActivity is started with the same "from_push" flag when
	 * this screen came from a push.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mFromPush) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("from_push", true);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_action:
			// The button's tag is read as the row's index into mDatas.
			int position = Integer.valueOf(view.getTag().toString());
			String orderObjectId = mDatas.get(position).getObjectId();
			Engineer engineer = mDatas.get(position).getEngineer();
			switchActionActivity(mDatas.get(position).getState(),
					orderObjectId, engineer);
			break;

		case R.id.back:
			onBackPressed();
			break;

		case R.id.btn_try_again:
			if (Utils.isNetWorkAvailable(this)) {
				getMyOrderList();
			} else {
				ToastUtil.show("当前没有网络，请重试");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * A created order opens its created-order detail; every other state opens the engineer's
	 * detail by the engineer's id.
	 */
	private void switchActionActivity(int state, String orderObjectId,
			Engineer engineer) {
		Intent intent;
		switch (state) {
		case Order.STATE_CREATE:
			intent = new Intent(this, OrderDetailCreatedActivity.class);
			intent.putExtra("orderId", orderObjectId);
			intent.putExtra("myOrder", true);
			startActivity(intent);
			break;
		default:
			intent = new Intent(this, EngineerDetailActivity.class);
			intent.putExtra("myOrder", true);
			intent.putExtra("toengnnerinfo", engineer.getObjectId());
			startActivity(intent);
			break;
		}
	}

	/**
	 * The detail screen is picked by state; all six mapped screens receive the same extras,
	 * including "myOrder" set to true.
	 */
	private void switchOrderActivity(int status, String id,
			Date appointTime, Bundle engineerBundle, Bundle productBundle) {
		Intent intent = new Intent();

		switch (status) {

		case Order.STATE_CANCEL:
			intent.setClass(this, OrderDetailCancelActivity.class);
			break;

		case Order.STATE_CREATE:
			intent.setClass(this, OrderDetailCreatedActivity.class);
			break;

		case Order.STATE_PAY:
			intent.setClass(this, OrderDetailPaidActivity.class);
			break;

		case Order.STATE_LEAVE:
			intent.setClass(this, OrderDetailLeaveActivity.class);
			break;

		case Order.STATE_SERVICE:
			intent.setClass(this, OrderDetailServiceActivity.class);
			break;

		case Order.STATE_COMPLETE:
			intent.setClass(this, OrderDetailSuccessActivity.class);
			break;
		}

		intent.putExtra("orderId", id);
		intent.putExtra("status", status);
		intent.putExtra("engineer", engineerBundle);
		intent.putExtra("product", productBundle);
		intent.putExtra("appointTime", appointTime);
		intent.putExtra("myOrder", true);
		startActivity(intent);
	}

	/**
	 * Hides the list and both state layouts; footers are left as they are.
	 */
	private void resetView() {
		mListView.setVisibility(View.GONE);
		mLayoutNoNetwork.setVisibility(View.GONE);
		mLayoutNoOrder.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Loads the next page when the list settles with the footer as the last visible row. With
		// 10 orders the rows are 0-9 and the footer is 10, so mLastItem is 10, which equals
		// getCount(). The cursor is the number of orders shown, 10 here, so a page that failed is
		// asked again.
		int index = mAdapter.getCount();
		if (mLastItem == index && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mCursor = mDatas.size();
			initOrderListData();
		}

	}

	/**
	 * With firstVisibleItem 5 and 6 visible rows, mLastItem is 10, the footer's index when 10
	 * orders are shown.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 计算最后可见条目的索引
		mLastItem = firstVisibleItem + visibleItemCount - 1;
	}

}
