/*
 * Shows a completed order. The order id, status, appointment time, engineer and product come from
 * Intent extras, while prices, option rows, address and the user's rating are fetched by order id.
 * initViews calls getIntentDatas, which posts LOADING_START to mHandler when the network is
 * available. The handler shows a progress dialog and calls getOrder; its callback parses the
 * result and, when order info exists, fills mExtraItemList and posts LOADING_END, at which point
 * the dialog closes and initData fills the views. With no network nothing is fetched, and the
 * views keep their layout contents. Back, whether pressed as a key or as the button, always goes
 * through goBack.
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
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.OrderDetail;
import com.lanvora.gfxiong.model.Product;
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
 * 已完成订单详情：显示订单和用户的评价
 */
@SuppressLint("HandlerLeak")
public class OrderDetailSuccessActivity extends BaseOrderDetail implements View.OnClickListener {

    /**
     * mId is both the key sent to getOrderInfo and the order number shown on screen.
     */
    private String mId;
    /**
     * Defaults to Order.STATE_COMPLETE when the extra is missing; switchState turns it into text.
     */
    private int mStatus;
    private Date mTime;
    /**
     * Both are rebuilt from Bundles with fromBundle; initData reads the engineer's name and head
     * image and the product's title.
     */
    private Engineer mEngineer;
    private Product mProduct;
    private AddressInfomation mAddressInfomation;
    /**
     * Stays null until getOrder's callback parses a result. initData runs only after it is set
     * with order info.
     */
    private OrderDetail mOrderDetail;
    private OrderOptionAdapter mOptionAdapter;

    /**
     * Taken from the order info in getExtraList; every entry in these maps becomes one option row.
     */
    private HashMap<String, Object> mCost;
    private HashMap<String, Object> mExtra;
    /**
     * Created once and cleared before each fill, so the adapter built in initData sees exactly the
     * rows from the latest fetch.
     */
    private List<ExtraItem> mExtraItemList = new ArrayList<>();
    private ProgressDialog mProgress;
    /**
     * These two flags are read only by goBack, to choose where back leads.
     */
    private boolean mFromPush;
    private boolean mFromOrder;
    /**
     * Message codes for mHandler: START begins the fetch, and END shows the fetched data.
     */
    private final int LOADING_START = 1;
    private final int LOADING_END = 2;

    /**
     * 初始化 Views
     */
    @Override
    protected void initViews() {
        mBack.setOnClickListener(this);
        mPhoneLayout.setVisibility(View.VISIBLE);
        mBtnPhone.setOnClickListener(this);
        getIntentDatas();
    }

    /**
     * Every extra is read once here. Loading starts only when Utils.isNetWorkAvailable reports a
     * connection.
     */
    private void getIntentDatas() {
        if (getIntent() != null) {
            mId = getIntent().getStringExtra("orderId");
            mStatus = getIntent().getIntExtra("status", Order.STATE_COMPLETE);
            mTime = (Date) getIntent().getSerializableExtra("appointTime");
            mEngineer = Engineer.fromBundle(getIntent().getBundleExtra("engineer"));
            mProduct = Product.fromBundle(getIntent().getBundleExtra("product"));
            mFromPush = getIntent().getBooleanExtra("from_push", false);
            mFromOrder = getIntent().getBooleanExtra("myOrder", false);
        }
        // The fetch is queued through the handler rather than called directly, so it runs after
        // the current initialization pass has returned.
        if (Utils.isNetWorkAvailable(this)) {
            mHandler.sendEmptyMessage(LOADING_START);
        }
    }

    /**
     * 初始化并显示数据
     */
    private void initData() {
        // Call this only after getExtraList has run, because it reads mOrderDetail's order info
        // and the filled mExtraItemList.
        mOrderStaus.setText(switchState(mStatus));
        OrderStatusInfo.setText(getString(R.string.order_success_warn));
        mOrderId.setText(mId);
        mEngineerName.setText(mEngineer.getName());
        mAppointTime.setText(Utils.Date2StringHaveTime(mTime));
        mProductTitle.setText(mProduct.getTitle());
        // The quantity follows the title, e.g. title "A" with multiplier 2 gives "Ax2".
        mProductDesc.setText(mProduct.getTitle() + "x" + mOrderDetail.getOrderInfo().getMultiplier());
        mMultiplier.setText(Utils.object2String(mOrderDetail.getOrderInfo().getMultiplier()));
        // Builds the price line from unit price and multiplier, e.g. price 30.0 and multiplier 2
        // give "30.0x2=", followed by the yuan symbol and the object2String text of pay.
        mProductPrice.setText(mOrderDetail.getOrderInfo().getPrice() + "x" + mOrderDetail.getOrderInfo().getMultiplier() +
                "=" + getString(R.string.symbol_yuan) +
                Utils.object2String(mOrderDetail.getOrderInfo().getPay()));

        // The coupon row shows the order detail's title and is hidden when that title is empty.
        if (!Utils.isEmpty(mOrderDetail.getTitle())) {
            mCouponTitle.setText(mOrderDetail.getTitle());
        } else {
            mCouponLayout.setVisibility(View.GONE);
        }
        mAddressInfomation = mOrderDetail.getAddressInfo();
        // Without address info, the address, contact and phone views keep their layout text.
        if (mAddressInfomation != null) {
            mAddress.setText(mAddressInfomation.getName() + mAddressInfomation.getDetail());
            mContact.setText(mAddressInfomation.getContact());
            if (!Utils.isEmpty(mAddressInfomation.getPhone())) {
                mPhone.setText(mAddressInfomation.getPhone());
            } else {
                //使用注册手机号
                mPhone.setText(AVUser.getCurrentUser().getUsername());
            }
        }
        // The adapter is built after getExtraList has filled the list, so it starts out with every
        // row.
        mOptionAdapter = new OrderOptionAdapter(this, mExtraItemList, R.layout.item_option_order);
        mOptionList.setAdapter(mOptionAdapter);
        // The total shown is result from the order info, not pay or full.
        mPay.setText(getString(R.string.symbol_yuan) + Utils.object2String(mOrderDetail.getOrderInfo().getResult()));

        //我的评价
        if (!Utils.isEmpty(mOrderDetail.getContent())) {
            // The grade text comes first, e.g. grade 2 with content "ok" shows the middle-grade
            // string, a space, then "ok".
            mMyCommentText.setText(switchGrade(mOrderDetail.getGrade()) + " " + mOrderDetail.getContent());
            mMyCommentInfo.setVisibility(View.VISIBLE);
        } else {
            mMyCommentInfo.setVisibility(View.GONE);
        }
        ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(), mHead, mImageOptions);
        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * 评价等级：1 好评，2 中评，3 差评
     */
    private String switchGrade(int grade) {
        // Any value other than 2 or 3, including 0 for an unset grade, falls to the default branch
        // and reads as the high grade.
        switch (grade) {
            case 2:
                return getString(R.string.grade_middel);
            case 3:
                return getString(R.string.grade_low);
            default:
                return getString(R.string.grade_high);
        }
    }

    @Override
    public void onClick(View v) {
        // initViews wires only the phone button and the back view to this listener.
        switch (v.getId()) {
            case R.id.btn_phone:
                gotoPhone();
                break;
            case R.id.back:
                goBack();
                break;
        }
    }

    /**
     * 推送进入返回订单列表；既不是推送也不是订单列表进入返回首页；订单列表进入直接关闭
     */
    private void goBack() {
        // If both flags are set, only the order list opens, because the second check needs both
        // flags false.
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

    /**
     * 获取订单信息
     */
    public void getOrder() {
        // Runs from the handler after the progress dialog is shown. Each path in the callback
        // either posts LOADING_END through getExtraList or closes the dialog.
        OrderControl.getInstance().getOrderInfo(mId, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> result, AVException e) {
                // If noException rejects e, mOrderDetail keeps its earlier value, which is null on
                // the first load, and the else branch only closes the dialog.
                if (Utils.noException(e)) {
                    mOrderDetail = ParseUtil.getOrderDetailInfo(result);
                }
                // 状态不为 0 时 ParseUtil 已提示 message，订单信息为空
                if (mOrderDetail != null && mOrderDetail.getOrderInfo() != null) {
                    getExtraList();
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    private void getExtraList() {
        // Extra rows are added before cost rows. Each group follows HashMap iteration order, which
        // is unspecified. The third ExtraItem argument is false for extra rows and true for cost
        // rows.
        mExtraItemList.clear();
        mCost = mOrderDetail.getOrderInfo().getCost();
        mExtra = mOrderDetail.getOrderInfo().getExtra();
        Iterator<String> extraIterator = mExtra.keySet().iterator();
        while (extraIterator.hasNext()) {
            String name = extraIterator.next();
            // Values become text through toString, e.g. a Double 20.0 shows as "20.0".
            mExtraItemList.add(new ExtraItem(name, mExtra.get(name).toString(), false));
        }
        Iterator<String> costIterator = mCost.keySet().iterator();
        while (costIterator.hasNext()) {
            String name = costIterator.next();
            mExtraItemList.add(new ExtraItem(name, mCost.get(name).toString(), true));
        }
        // LOADING_END is posted rather than handled inline, so initData runs on the handler's
        // thread after this callback returns.
        mHandler.sendEmptyMessage(LOADING_END);
    }

    /**
     * This is created together with the activity on the main thread, so both messages are handled
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LOADING_START:
                    // mProgress is kept so that the fetch callback or LOADING_END can dismiss this
                    // same dialog.
                    mProgress = ProgressUtil.showDialog(OrderDetailSuccessActivity.this, getString(R.string.loading));
                    getOrder();
                    break;
                case LOADING_END:
                    ProgressUtil.dismissDialog(mProgress);
                    initData();
                    break;
            }
        }
    };

    /**
     * A back key press is routed to goBack, so the destination matches the on-screen back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            goBack();
        }
        return false;
    }
}
