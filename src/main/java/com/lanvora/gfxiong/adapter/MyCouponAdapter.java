/*
 * Shows the user's coupons, using each coupon's state as the list view type so unused coupons and
 * the other states inflate and recycle separate layouts. Every row shows hint, title, price,
 * creation date and a state label from switchState. Rows of unused coupons also get the use button
 * wired to the listener from setOnClickListener and a count of days left until expiry.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.util.Common;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 我的优惠券页面列表的Adapter
 *
 */
@SuppressLint("InflateParams")
public class MyCouponAdapter extends BaseAdapter{
    private Activity mContext;
    private List<Coupon> mDatas;
    private View.OnClickListener mListener;
    
    public MyCouponAdapter(Activity context,List<Coupon> datas){
        mContext = context;
        mDatas = datas;
    }
    
    public void setOnClickListener(View.OnClickListener listener){
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDatas == null?0:mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null?null:mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Five type slots are declared and getItemViewType returns the raw state, so every state
        // value has to lie in 0..4 for the ListView recycler.
        return 5;
    }
    
    @Override
    public int getItemViewType(int position) {
        return mDatas.get(position).getState();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Coupon item = mDatas.get(position);
        int type = getItemViewType(position);
        if (convertView == null) {
            // The layout is chosen only on inflation; the ListView hands back a recycled view only
            // for the same view type, so it already has the matching layout.
            if (type == Coupon.CouponState.STATE_UNUSE.getValue()) {
                convertView = mContext.getLayoutInflater().inflate(R.layout.item_coupon_unused,null);
            } else {
                convertView = mContext.getLayoutInflater().inflate(R.layout.item_coupon_used,null);
            }
        }
        
        TextView conponType = ViewHolder.get(convertView, R.id.coupon_hint);
        TextView title = ViewHolder.get(convertView, R.id.coupon_title);
        TextView price =  ViewHolder.get(convertView, R.id.coupon_price);
        TextView date = ViewHolder.get(convertView, R.id.coupon_date);  
        TextView peroid = ViewHolder.get(convertView, R.id.coupon_peroid);  
        String state = switchState(item.getState());
        peroid.setText(state);
        // Hidden when empty so a recycled row does not keep an old hint, and made visible again
        // otherwise.
        if (Utils.isEmpty(item.getHint())) {
            conponType.setVisibility(View.GONE);
        } else {
            conponType.setText(item.getHint());
            conponType.setVisibility(View.VISIBLE);
        }
        title.setText(item.getTitle());
        price.setText(mContext.getString(R.string.symbol_yuan) + Utils.object2String(item.getMoney()));
        date.setText(mContext.getString(R.string.coupon_creat_date) + Utils.Date2StringNoHaveTime(item.getCreatedAt()));
        
        // The expiry fields and the use button are looked up only for unused coupons, the type
        // that inflates item_coupon_unused.
        if (item.getState() == Coupon.CouponState.STATE_UNUSE.getValue()) {
            TextView peroidDate = ViewHolder.get(convertView, R.id.coupon_peroid_date);  
            TextView use = ViewHolder.get(convertView, R.id.coupon_use); 
            use.setOnClickListener(mListener);
            
            Calendar newDate = Calendar.getInstance();
            newDate.setTime(item.getExpireAt());
            Calendar nowDate = Calendar.getInstance();
            nowDate.setTime(new Date());
            
            LogUtil.d("yu", "new:" + Utils.Date2StringMMDD(newDate.getTime()));
            LogUtil.d("yu", "now:" + Utils.Date2StringMMDD(nowDate.getTime()));
            LogUtil.d("yu", "new-now:" + (newDate.getTime().getTime() - nowDate.getTime().getTime()));
            
            // Days left round up: an expiry 1.2 units of Common.ONEDAY_TIMES ahead gives ceil(1.2)
            // = 2, and 0.3 ahead gives 1. An expiry just passed, e.g. -0.4, gives 0, which the
            // next step shows as 1.
            int day = (int) Math.ceil((double) (newDate.getTime().getTime() - nowDate.getTime().getTime()) / Common.ONEDAY_TIMES);
            LogUtil.d("yu", "day:" + day);
            if (day == 0) {
                day = 1;
            }
            peroidDate.setText(day+mContext.getString(R.string.day));
        }
        
        return convertView;
    }
    
    
    private String switchState(int state) {
        // Any state other than the three listed maps to an empty label.
        String str = "";
        if (state == Coupon.CouponState.STATE_UNUSE.getValue()) {
            str = "有效期剩余";
        } else if (state == Coupon.CouponState.STATE_USED.getValue()) {
            str = "已使用";
        } else if (state == Coupon.CouponState.STATE_TIMEOUT.getValue()) {
        	str = "已过期";
        }
        return str;
    }
    
}
