/*
 * Shows a service order's details and lets the user rate it, call a phone number, or leave. The
 * order id, status, appointment time, engineer and product come from the launching intent. When
 * the network is reachable, a handler message shows a progress dialog and asks OrderControl for
 * the order asynchronously. The reply is parsed into an OrderDetail, and its extra and cost maps
 * are flattened into one list of ExtraItem rows. A second handler message then closes the dialog
 * and fills the views, while back navigation depends on the from_push and myOrder intent flags.
 */
package com.lanvora.gfxiong.ui.order.detail;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.OrderOptionAdapter;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.ExtraItem;
import com.lanvora.gfxiong.model.OrderDetail;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.CommentActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.order.MyOrderActivity;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Silences the lint warning for the anonymous Handler below, which keeps a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class OrderDetailServiceActivity extends BaseOrderDetail implements View.OnClickListener {

    private String mId;
    /**
     * Stays -1 when the intent carries no "status" extra.
     */
    private int mStatus;
    private Date mTime;
    private Engineer mEngineer;
    private Product mProduct;
    private AddressInfomation mAddressInfomation;
    private OrderDetail mOrderDetail;
    private OrderOptionAdapter mOptionAdapter;

    /**
     * Taken from the parsed order info; each key becomes a row name and each value is shown
     * through toString.
     */
    private HashMap<String, Object> mCost;
    private HashMap<String, Object> mExtra;
    /**
     * Shared with the option adapter; getExtraList clears and refills it on every load, so the
     * adapter reads the latest rows.
     */
    private List<ExtraItem> mExtraItemList = new ArrayList<>();
    private ProgressDialog mProgress;
    private boolean mFromPush;
    private boolean mFromOrder;
    /**
     * Message codes for mHandler: START shows the dialog and requests the order, END hides it and
     * fills the views.
     */
    private final int LOADING_START = 1;
    private final int LOADING_END = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化 Views
     */
    @Override
    protected void initViews() {
        mBack.setOnClickListener(this);
        mBtnOperation.setText("评价");
        mBottomLayout.setVisibility(View.VISIBLE);
        mBtnOperation.setOnClickListener(this);
        mPhoneLayout.setVisibility(View.VISIBLE);
        mBtnPhone.setOnClickListener(this);
        // Loading starts here, after the click listeners have been attached.
        getIntentDatas();
    }

    private void getIntentDatas() {
        if (getIntent() != null) {
            mId = getIntent().getStringExtra("orderId");
            mStatus = getIntent().getIntExtra("status", -1);
            mTime = (Date) getIntent().getSerializableExtra("appointTime");
            Bundle engineerBundel = getIntent().getBundleExtra("engineer");
            Bundle productBundel = getIntent().getBundleExtra("product");
            mEngineer = Engineer.fromBundle(engineerBundel);
            mProduct = Product.fromBundle(productBundel);
            mFromPush = getIntent().getBooleanExtra("from_push", false);
            mFromOrder = getIntent().getBooleanExtra("myOrder", false);
        }
        // Without a network, no message is sent, so no dialog appears and the views keep their
        // layout defaults.
        if (Utils.isNetWorkAvailable(this)) {
            mHandler.sendEmptyMessage(LOADING_START);
        }
    }

    /**
     * 初始化并显示数据
     */
    private void initData() {

        mOptionList.setAdapter(mOptionAdapter);
        // switchState turns the numeric status (or -1 when absent) into display text.
        mOrderStaus.setText(switchState(mStatus));
        OrderStatusInfo.setText(String.format(getString(R.string.order_service_warn),
                mProduct.getPeriod() * mOrderDetail.getOrderInfo().getMultiplier()));
        mOrderId.setText(mId);
        mEngineerName.setText(mEngineer.getName());
        mAppointTime.setText(Utils.Date2StringHaveTime(mTime));
        mProductTitle.setText(mProduct.getTitle());
        mProductDesc.setText(mProduct.getTitle() + "x" + mOrderDetail.getOrderInfo().getMultiplier());
        mMultiplier.setText(Utils.object2String(mOrderDetail.getOrderInfo().getMultiplier()));
        // The total is the order's pay (price times multiplier) with any fraction, e.g. 12.5 x 3 is
        // shown as 37.5.
        mProductPrice.setText(mOrderDetail.getOrderInfo().getPrice() + "x" + mOrderDetail.getOrderInfo().getMultiplier() +
                "=" + getString(R.string.symbol_yuan) +
                Utils.object2String(mOrderDetail.getOrderInfo().getPay()));

        if (!Utils.isEmpty(mOrderDetail.getTitle())) {
            mCouponTitle.setText(mOrderDetail.getTitle());
        } else {
            mCouponLayout.setVisibility(View.GONE);
        }
        mAddressInfomation = mOrderDetail.getAddressInfo();
        if (mAddressInfomation != null) {
            // Name and detail are joined with no separator.
            mAddress.setText(mAddressInfomation.getName() + mAddressInfomation.getDetail());
            mContact.setText(mAddressInfomation.getContact());
            if (!Utils.isEmpty(mAddressInfomation.getPhone())) {
                mPhone.setText(mAddressInfomation.getPhone());
            } else {
                //使用注册手机号
                mPhone.setText(AVUser.getCurrentUser().getUsername());
            }
        }
        // Built here, after getExtraList has filled the list, so the rows include this order's
        // extras and costs.
        mOptionAdapter = new OrderOptionAdapter(this, mExtraItemList, R.layout.item_option_order);
        mOptionList.setAdapter(mOptionAdapter);
        mPay.setText(getString(R.string.symbol_yuan) + Utils.object2String(mOrderDetail.getOrderInfo().getResult()));
        ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(), mHead, mImageOptions);
        mScrollView.smoothScrollTo(0, 0);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_phone:
                gotoPhone();
                break;
            case R.id.btn_operation:
                Intent intent = new Intent(this, CommentActivity.class);
                intent.putExtra("orderId", mId);
                startActivity(intent);
                break;
            case R.id.back:
                // Opened from a push, back leads to the order list; opened from neither the order
                // list nor a push, it leads to the main screen; from the order list it only
                // finishes.
                if (mFromPush) {
                    Intent intent1 = new Intent(this, MyOrderActivity.class);
                    intent1.putExtra("from_push", true);
                    startActivity(intent1);
                }
                if (!mFromOrder && !mFromPush) {
                    Intent intent2 = new Intent(this, MainActivity.class);
                    startActivity(intent2);
                }
                finish();
                break;
        }

    }

    /**
     * 获取订单信息
     */
    public void getOrder() {
        // The reply arrives in the callback; until then the dialog from LOADING_START stays up.
        OrderControl.getInstance().getOrderInfo(mId, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, AVException e) {
                // Without an order detail (an error, or a status the parser has shown) the dialog
                // shown at LOADING_START is closed and initData never runs.
                if (Utils.noException(e)) {
                    // On an exception mOrderDetail keeps its earlier value, which is null on a
                    // first load.
                    mOrderDetail = ParseUtil.getOrderDetailInfo(result);
                }
                if (mOrderDetail != null && mOrderDetail.getOrderInfo() != null) {
                    getExtraList();
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    private void getExtraList() {
        if (mOrderDetail != null) {
            mExtraItemList.clear();
            mCost = mOrderDetail.getOrderInfo().getCost();
            mExtra = mOrderDetail.getOrderInfo().getExtra();
            // Both iterators are taken before either loop, and both maps must be non-null.
            Iterator<String> costIterator = mCost.keySet().iterator();
            Iterator<String> extraIterator = mExtra.keySet().iterator();
            // Extra entries are added first with the flag false, then cost entries with the flag
            // true. Within each group the order follows HashMap iteration and is not fixed.
            while (extraIterator.hasNext()) {
                String name = extraIterator.next().toString();
                // Every value must be non-null, since toString is called on it.
                ExtraItem item = new ExtraItem(name, mExtra.get(name).toString(), false);
                mExtraItemList.add(item);
            }
            while (costIterator.hasNext()) {
                String name = costIterator.next().toString();
                ExtraItem item = new ExtraItem(name, mCost.get(name).toString(), true);
                mExtraItemList.add(item);
            }
        }
        // Reached only with a parsed detail; LOADING_END dismisses the dialog and fills the views.
        mHandler.sendEmptyMessage(LOADING_END);
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds this activity, so both
     * messages, and the view updates in initData, run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOADING_START:
                    // Kept in a field so that either the failure branch in getOrder or LOADING_END
                    // can dismiss it.
                    mProgress = ProgressUtil.showDialog(OrderDetailServiceActivity.this, getString(R.string.loading));
                    getOrder();
                    break;
                case LOADING_END:
                    ProgressUtil.dismissDialog(mProgress);
                    initData();
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats the back-button routing from onClick for the hardware back key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mFromPush) {
                Intent intent1 = new Intent(this, MyOrderActivity.class);
                intent1.putExtra("from_push", true);
                startActivity(intent1);
            }
            if (!mFromOrder && !mFromPush) {
                Intent intent2 = new Intent(this, MainActivity.class);
                startActivity(intent2);
            }
            finish();
        }
        // Returns false for every key, so the event is reported as not handled, even after finish.
        return false;
    }


}
