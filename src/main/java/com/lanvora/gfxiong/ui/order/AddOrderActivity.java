/*
 * Shows the confirmation screen for renewing an existing order and submits the renewal. initView
 * calls initData, which rebuilds an AddOrder from KFXiongApplication.mHashMap through
 * OrderControl.fromHashMap and fills the labels, while getCoupon loads the current user's unused
 * coupons and preselects one. The user can swap the coupon through ChooseCouponActivity, whose
 * result reaches getCouponById, and commitOrder sends the order id and coupon to the renewalOrder
 * cloud function. mAddOrder, mCoupon and mNightPrice are shared by these callbacks, and each
 * callback recomputes the payable label from them.
 */
package com.lanvora.gfxiong.ui.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.AddOrder;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.ui.coupon.ChooseCouponActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddOrderActivity extends BaseActivity implements View.OnClickListener {
    private Button mCommit;
    private TextView mName;
    private TextView mMultiplier;
    private TextView mTitle;
    private TextView mPeriod;
    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mContact;
    private TextView mDistrict;
    private TextView mAddress;
    private TextView mPhone;
    private TextView mPrice;
    private TextView mPay;
    private LinearLayout mChooseCoupon;
    private TextView mCouponTitle;
    private LinearLayout mExtraPriceLayout;
    private TextView mNightMoney;
    /**
     * Order data parsed from the application map; every price and time label and the cloud call
     * read from it.
     */
    private AddOrder mAddOrder;
    private List<Coupon> mCoupons;
    /**
     * Coupon applied to the payable and sent as couponid; while it is null, commitOrder sends no
     * coupon.
     */
    private Coupon mCoupon;
    private ProgressDialog mProgress;
    /**
     * Night fee from the order's extraPrice list, added to the payable in both coupon callbacks;
     * it is 0 when the list is empty, and then the night row is not made visible.
     */
    private int mNightPrice = 0;
    /**
     * Index of the selected coupon, passed to ChooseCouponActivity; starts at 0 to match the first
     * coupon that getCoupon preselects, and becomes -1 if the chooser's result has no position
     * extra.
     */
    private int mPosition = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_add);

    }

    @Override
    protected void initView() {
        mBack.setOnClickListener(this);
        mName = (TextView)findViewById(R.id.order_engineer);
        mMultiplier = (TextView)findViewById(R.id.order_multiplier);
        mTitle = (TextView)findViewById(R.id.order_title);
        mPeriod = (TextView)findViewById(R.id.order_period);
        mStartTime = (TextView)findViewById(R.id.order_startTime);
        mEndTime = (TextView)findViewById(R.id.order_endTime);
        mNightMoney = (TextView)findViewById(R.id.order_night_money);
        mExtraPriceLayout = (LinearLayout)findViewById(R.id.order_night_money_info);
        mPrice = (TextView)findViewById(R.id.order_price);
        mPay = (TextView)findViewById(R.id.order_pay);
        mCouponTitle = (TextView)findViewById(R.id.order_coupon);
        mContact = (TextView)findViewById(R.id.order_contact);
        mDistrict = (TextView)findViewById(R.id.order_district);
        mAddress = (TextView)findViewById(R.id.order_adressDetail);
        mPhone = (TextView)findViewById(R.id.order_phoneNum);
        mChooseCoupon = (LinearLayout)findViewById(R.id.order_choose_coupon);
        mChooseCoupon.setOnClickListener(this);
        mCommit = (Button)findViewById(R.id.order_commit);
        mCommit.setOnClickListener(this);
        initData();
    }

    private void initData() {
        // The dialog opened here is dismissed in the getCoupon callback, whether or not the query
        // fails.
        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        // The query starts before mAddOrder and mNightPrice are assigned below, and its callback
        // reads both, so it relies on the result arriving after this method has returned.
        getCoupon();
        HashMap<String,Object> map = KFXiongApplication.mHashMap;
        mAddOrder = OrderControl.getInstance().fromHashMap(map);
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(mAddOrder.getStartTime());
        // End time is start plus period times multiplier minutes, e.g. a 60-minute product booked
        // twice from 14:00 ends at 16:00.
        endTime.add(Calendar.MINUTE, mAddOrder.getPeriod()*mAddOrder.getMultiplier());
        mName.setText(mAddOrder.getName());
        mMultiplier.setText(Utils.object2String(mAddOrder.getMultiplier()));
        mTitle.setText(mAddOrder.getTitle());
        mPeriod.setText(Utils.object2String(mAddOrder.getPeriod()));
        mNightPrice = mAddOrder.getNightMoney();
        if (mNightPrice !=0)
        {
            mExtraPriceLayout.setVisibility(View.VISIBLE);
            mNightMoney.setText(Utils.object2String(mNightPrice));
        }

        mStartTime.setText(Utils.Date2StringHaveTime(mAddOrder.getStartTime()));
        mEndTime.setText(Utils.Date2StringHaveTime(endTime.getTime()));
        // Shows the unit price, the multiplier and their product after the yuan symbol, e.g.
        // 100*2=200.
        mPrice.setText(Utils.object2String(getString(R.string.symbol_yuan) + mAddOrder.getPrice() + "*" +mAddOrder.getMultiplier() + "=" +(mAddOrder.getPrice()*mAddOrder.getMultiplier())));
        mContact.setText(mAddOrder.getContact());
        mDistrict.setText(mAddOrder.getDistrict());
        mAddress.setText(mAddOrder.getAddress());
        mPhone.setText(mAddOrder.getPhone());
        // Provisional payable with no coupon or night fee; the getCoupon callback overwrites it on
        // success, so it stays only if the coupon query fails.
        mPay.setText(getString(R.string.symbol_yuan) + (mAddOrder.getPrice() * mAddOrder.getMultiplier()));

    }



    /**
     * Loads the current user's coupons with state 1, soonest expiry first, and preselects the
     * first one. The payable shown is price times multiplier minus coupon money plus night fee,
     * e.g. 100 * 2 - 20 + 30 = 210. With no coupon it is price times multiplier plus night fee.
     */
    private void getCoupon() {
        OrderControl.getInstance().getAvailableCoupon(AVUser.getCurrentUser(), new FindCallback<Coupon>() {
            @Override
            public void done(List<Coupon> coupons, AVException e) {
                ProgressUtil.dismissDialog(mProgress);
                // On failure mCoupons and mCoupon stay null and the pay label keeps the
                // provisional amount.
                if (Utils.noException(e))
                {
                    mCoupons = coupons;
                    if (mCoupons.size()!=0)
                    {
                        mCoupon = mCoupons.get(0);
                        mCouponTitle.setText(mCoupon.getTitle());
                        mPay.setText(getString(R.string.symbol_yuan) + Utils.object2String(mAddOrder.getPrice()*mAddOrder.getMultiplier()-mCoupon.getMoney()+mNightPrice));
                    }else
                    {
                        mPay.setText(getString(R.string.symbol_yuan) + Utils.object2String(mAddOrder.getPrice()*mAddOrder.getMultiplier()+mNightPrice));

                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.order_commit:
                commitOrder();
                break;
            case R.id.order_choose_coupon:
                // Request code 23 is matched in onActivityResult; the current selection index goes
                // along as the position extra.
                Intent intent = new Intent(this,ChooseCouponActivity.class);
                intent.putExtra("position",mPosition);
                startActivityForResult(intent,23);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void commitOrder() {
        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        Map<String,Object> parameters = new HashMap<String, Object>();
        // The cloud function receives the existing order's objectId and a fixed source value of 3;
        // couponid is added only when a coupon is selected.
        parameters.put("orderid",mAddOrder.getOrderId());
        parameters.put("source",3);
        if (mCoupon != null)
        {
            parameters.put("couponid",mCoupon.getObjectId());
        }
        AVCloud.callFunctionInBackground("renewalOrder", parameters,new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> object, AVException e) {
                ProgressUtil.dismissDialog(mProgress);
                if (Utils.noException(e))
                {
                    LogUtil.d("dev","object:" + object.toString());
                    // The response must hold an Integer status. A status of 0 means the renewal
                    // was created and objectId names the order to open; any other value shows the
                    // message field as a toast.
                    int status = (Integer) object.get("status");
                    if (status == 0) {
                        String orderId = object.get("objectId").toString();
                        Intent intent = new Intent(AddOrderActivity.this, OrderDetailCreatedActivity.class);
                        intent.putExtra("orderId", orderId);
                        startActivity(intent);
                        // finish removes this screen, so pressing back from the detail screen does
                        // not return here.
                        finish();
                    } else
                        ToastUtil.show(object.get("message").toString());

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 24 from the coupon chooser is handled; any other result leaves the
        // current coupon and payable unchanged.
        if (requestCode == 23 && resultCode == 24)
        {
            String couponId = data.getStringExtra("couponId");
            mPosition = data.getIntExtra("position",-1);
            getCouponById(couponId);
        }
    }

    /**
     * Fetches the chosen coupon by id and, on success, makes it the applied coupon and recomputes
     * the payable with the same formula getCoupon uses; on failure the previous coupon stays in
     * effect.
     */
    private void getCouponById(String id) {
        OrderControl.getInstance().getCouponById(id, new GetCallback<Coupon>() {
            @Override
            public void done(Coupon coupon, AVException e) {
                if (Utils.noException(e))
                {
                    AddOrderActivity.this.mCoupon = coupon;
                    mCouponTitle.setText(mCoupon.getTitle());
                    mPay.setText(getString(R.string.symbol_yuan) + Utils.object2String(mAddOrder.getPrice()*mAddOrder.getMultiplier()-mCoupon.getMoney()+mNightPrice));
                }
            }
        });
    }
}
