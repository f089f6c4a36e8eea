/*
 * Shows the user's orders in a paged pull-to-refresh list, filtered by a state string. initData
 * stores the filter and reloads from the first page. onLoadMore asks for the next page, using the
 * number of orders already loaded as the cursor. Every result goes through intiData, which shows
 * or hides the empty layouts. It then posts Handler message 1 (replace the list) or 2 (append to
 * it), and either message updates the adapter and stops the pull indicators. Row taps open a
 * detail screen chosen by order state. The row button opens payment or the engineer's page.
 */
package com.lanvora.gfxiong.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.MyOrderAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.ui.base.BaseFragment;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCancelActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCreatedActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailLeaveActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailPaidActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailServiceActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailSuccessActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.XListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述：个人中心的订单
 */
public class OrderFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		XListView.IXListViewListener {
	/**
	 * Replaced with the first page and appended to for later pages; the adapter is handed this
	 * list on every update.
	 */
	private List<Order> mDatas = new ArrayList<Order>();
	private MyOrderAdapter mAdapter;
	private Activity mContext;
	/** 上次滑动到最后一个item下标 */
	private int mLastItem;
	/** 请求的数据个数 */
	private int mCount;
	/** 下一页的游标(记录了上一次请求的最后标示) */
	private int mCursor;
	/** 是否是第一页数据 */
	private boolean fromMain;
	private ProgressDialog mProgress;

	// 无网络提示
	private LinearLayout mLayoutNoNetwork;
	private TextView mAgain;
	// 无订单提示
	private LinearLayout mLayoutNoOrder;

	private LinearLayout mLayoutListLoading;
	private LinearLayout mLayoutListNull;

	/**
	 * Found in the activity's window, not in mView, so the hosting activity must contain order_lv
	 * and no_order.
	 */
	private XListView mListView;
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		mView = inflater.inflate(R.layout.fragment_order, null);
		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView() {
		// no_network is searched in mView, as other tabs have one too; the other ids in the activity's window.
		mLayoutNoNetwork = (LinearLayout) mView.findViewById(R.id.no_network);
		// The retry button inside the no-network layout; onClick reloads from the first page when
		// it is pressed.
		mAgain = (TextView) mLayoutNoNetwork.findViewById(R.id.btn_try_again);
		mAgain.setOnClickListener(this);
		mLayoutNoOrder = (LinearLayout) mContext.findViewById(R.id.no_order);
		mListView = (XListView) mContext.findViewById(R.id.order_lv);
		mListView.setOnItemClickListener(this);

		mLayoutListLoading = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_listloading, null);
		mLayoutListNull = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_listloading_null, null);
		// Pull-up loading is on, and both pull gestures report to this fragment through onRefresh
		// and onLoadMore.
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
	}

	/**
	 * 订单列表初始化获取参数，并请求第一页数据
	 */
	private void getMyOrderList() {
		// 重置初始化界面
		resetView();
		// Cursor 0 with page size 10 asks for orders 0 to 9; fromMain true makes intiData replace
		// rather than append.
		mCursor = 0;
		mCount = 10;
		fromMain = true;
		mDatas = new ArrayList<Order>();
		// Without network no request is sent, and only the no-network layout with its retry button
		// is shown.
		if (Utils.isNetWorkAvailable(mContext)) {
			mProgress = ProgressUtil.showDialog(mContext, getString(R.string.loading));
			initOrderListData();
		} else {
			mLayoutNoNetwork.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化订单列表
	 */
	private void initOrderListData() {
		LogUtil.d("kai", "" + mCursor);
		LogUtil.d("kai", "" + mCount);
		LogUtil.d("kai", "" + STATE);
		// The state filter is sent as a string and defaults to "-1" until initData sets it.
		OrderControl.getInstance().getMyOrderList(mCursor, mCount, STATE, new FunctionCallback<HashMap<String, Object>>() {

			@Override
			public void done(HashMap<String, Object> map, AVException avExpt) {
				// The dialog is dismissed whether the request succeeded or not; on failure the
				// pull indicators are stopped too.
				ProgressUtil.dismissDialog(mProgress);
				if (Utils.noException(avExpt)) {
					List<Order> list = ParseUtil.getMyOrderList(map);
					intiData(list);
				} else {
					onLoad();
				}
			}
		});
	}

	/** 初始化订单列表 */
	public void initData(final String STATE) {
		// Stored so that onRefresh can reload with the same filter.
		this.STATE = STATE;
		// 重新拉取数据
		getMyOrderList();
	}

	private void intiData(List<Order> list) {
		// Only an empty first page shows the no-order layout, with the list emptied behind it. An
		// empty later page keeps the list visible and shows a toast.
		if (list != null && list.size() == 0 && mCursor == 0) {
			resetView();
			mLayoutNoOrder.setVisibility(View.VISIBLE);
			ProgressUtil.dismissDialog(mProgress);
			// mDatas is still the empty list made in getMyOrderList, so message 1 gives the
			// adapter no rows and stops the indicators.
			handler.sendEmptyMessage(1);
		} else {
			mListView.setVisibility(View.VISIBLE);
			if (fromMain) {
				// First page: a new list holds just this result, e.g. 10 orders replace whatever
				// was shown.
				mDatas = new ArrayList<Order>();
				mDatas.addAll(list);
				handler.sendEmptyMessage(1);
			} else {
				if (list == null || list.isEmpty()) {
					ToastUtil.show("没有更多数据了");
				}
				mDatas.addAll(list);
				// Message 2 calls setList directly, so it relies on an adapter created by an
				// earlier message 1.
				handler.sendEmptyMessage(2);
			}
		}

	}

	/**
	 * Adapter updates from the request callbacks all pass through this Handler. It is created with
	 * the looper of the thread that builds the fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The adapter is created once, with this fragment as its button listener; later
				// updates only swap its list.
				if (mAdapter == null) {
					mAdapter = new MyOrderAdapter(mContext, mDatas);
					mListView.setAdapter(mAdapter);
					mAdapter.setOnclickListener(OrderFragment.this);
				} else {
					mAdapter.setList(mDatas);
				}
				onLoad();
			} else if (msg.what == 2) {
				mAdapter.setList(mDatas);
				onLoad();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list's positions count a header row ahead of the orders, so position 1 maps to
		// mDatas index 0.
		Order item = mDatas.get(position - 1);
		LogUtil.d("kai", "state" + item.getState());
		// 根据订单的状态实现跳转
		switchOrderActivity(item.getState(), item.getObjectId(), item.getAppointTime(), item.getEngineer().toBundle(), item
				.getProduct().toBundle());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_action:
			// 点击按钮事件
			int position = Integer.valueOf(v.getTag().toString());// 获得下标
			String orderId = mDatas.get(position).getObjectId();
			Engineer engineer=mDatas.get(position).getEngineer();
			switchActionActivity(mDatas.get(position).getState(),orderId,engineer);
			break;
		case R.id.btn_try_again:
			if (Utils.isNetWorkAvailable(mContext)) {
				getMyOrderList();
			} else {
				ToastUtil.show("当前没有网络，请重试");
			}
			break;
		default:
			break;
		}

	}

	private void switchActionActivity(int state,final String orderId,final Engineer engineer) {
		// A created order opens OrderDetailCreatedActivity to pay. Any other state opens the
		// engineer's detail page by objectId to book again.
		switch (state) {
		case Order.STATE_CREATE:
			// 跳转支付界面
			Intent intent = new Intent(mContext, OrderDetailCreatedActivity.class);
			intent.putExtra("orderId", orderId);
			intent.putExtra("myOrder", true);
			startActivity(intent);
			break;
		default:
			// 重新预约工程师
			Intent intent2 = new Intent(mContext, EngineerDetailActivity.class);
			intent2.putExtra("myOrder", true);
			intent2.putExtra("toengnnerinfo", engineer.getObjectId());
			startActivity(intent2);
			break;
		}
	}

	private void switchOrderActivity(int state,String orderId,Date appointTime,Bundle engineer,Bundle product) {
		Intent intent = new Intent();
		// Each known state picks its own detail activity. All of them receive the same extras
		// below.
		switch (state) {
		case Order.STATE_CANCEL:
			intent.setClass(mContext, OrderDetailCancelActivity.class);
			break;
		case Order.STATE_CREATE:
			intent.setClass(mContext, OrderDetailCreatedActivity.class);
			break;
		case Order.STATE_PAY:
			intent.setClass(mContext, OrderDetailPaidActivity.class);
			break;
		case Order.STATE_LEAVE:
			intent.setClass(mContext, OrderDetailLeaveActivity.class);
			break;
		case Order.STATE_SERVICE:
			intent.setClass(mContext, OrderDetailServiceActivity.class);
			break;
		case Order.STATE_COMPLETE:
			intent.setClass(mContext, OrderDetailSuccessActivity.class);
			break;
		default:
			break;
		}

		intent.putExtra("orderId",orderId);
		intent.putExtra("status",state);
		intent.putExtra("engineer",engineer);
		intent.putExtra("product",product);
		intent.putExtra("appointTime",appointTime);
		intent.putExtra("myOrder", true);
		startActivity(intent);

	}

	/**
	 * Hides both placeholder layouts; the list's own visibility is left as it is.
	 */
	private void resetView() {
		mLayoutNoNetwork.setVisibility(View.GONE);
		mLayoutNoOrder.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		LogUtil.d("kai", "menuVisible===" + menuVisible);
		if (getView() != null) {
			// Same as the home tab: the root view is GONE while menu visibility is false.
			getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The filter sent with every page request; "-1" until initData sets it.
	 */
	private String STATE = "-1";

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads with the filter last set through initData.
		initData(STATE);
	}

	@Override
	public void onLoadMore() {
		// The cursor is the number of orders already shown (0, then 10, then 20), so a page that
		// failed is asked again.
		mCursor = mDatas.size();
		// fromMain false makes intiData append the page and post message 2.
		fromMain = false;
		initOrderListData();
	}

	/**
	 * Ends both pull animations and sets the refresh time label to "刚刚" ("just now").
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}
}
