/*
 * Shows the user's orders: engineer avatar and name, product title with its multiplier,
 * appointment time, a colored state label and an action button. switchState maps the order state
 * to the label and sets up the action button, then getView stores the row position as the button's
 * tag so the listener from setOnclickListener can find the order. setList swaps in a new list and
 * has the ListView redraw; avatars load through the shared ImageLoader with options built once in
 * the constructor.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 我的界面 ---> 我的订单adapter
 *
 */
@SuppressLint("InflateParams")
public class MyOrderAdapter extends BaseAdapter{
    private Activity mContext;
    private List<Order> mDatas;
    private View.OnClickListener mListener;
    private DisplayImageOptions mOptions;
    
    
    public MyOrderAdapter(Activity context,List<Order> datas){
        mContext = context;
        mDatas = datas;
        // Placeholder while loading, memory cache without disk cache, RGB_565 decoding and
        // power-of-two downsampling, reused for every row; no displayer is set, so images appear
        // without a fade.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.defult_head)
                .cacheOnDisc(false)
                .cacheInMemory(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build(); 
    }
    
    public void setOnclickListener(View.OnClickListener listener){
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order item = mDatas.get(position);
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.item_myorder, null);
        }
        ImageView head = ViewHolder.get(convertView, R.id.myOrder_head);
        TextView name = ViewHolder.get(convertView, R.id.myOrder_name);
        TextView product = ViewHolder.get(convertView, R.id.myOrder_product);
        TextView state = ViewHolder.get(convertView, R.id.myOrder_state);
        TextView date = ViewHolder.get(convertView, R.id.myOrder_date);
        TextView action = ViewHolder.get(convertView, R.id.btn_action);
        
        // Each order is read as carrying an engineer and a product; both are dereferenced for
        // every row.
        ImageLoader.getInstance().displayImage(item.getEngineer().getEngineerHead(), head, mOptions);
        name.setText(item.getEngineer().getName());
        String str = switchState(item.getState(),state,action);
        // Set after switchState so that whichever listener it attached receives position p, the
        // index in mDatas of the clicked order.
        action.setTag(position);
        
        String dateStr = Utils.Date2StringHaveTime(item.getAppointTime());
        
        // Rendered as the title, a literal x, then the multiplier, so two units show the title
        // followed by x2.
        product.setText(item.getProduct().getTitle()+"x"+item.getMultiplier());
        state.setText(str);
        date.setText(dateStr);

        return convertView;
    }
    
    public void setList(List<Order> list){
        mDatas = list;
        // notifyDataSetChanged makes the ListView re-read getCount and rebind visible rows against
        // the new list.
        notifyDataSetChanged();
    }
    
    /**
     * 
     * @param state  订单状态：-1已取消 1待支付 2已支付 3已出发 4服务中 5已完成
     * @param view   显示状态文字的控件
     * @param action 显示支付、再次预约等操作按钮
     * @return 状态文字
     */
    private String switchState(int state, TextView view, TextView action) {
        String str = "";
        // A recycled row keeps the listener of the order it showed before, so each bind sets it
        // anew: the pay and book-again buttons get it, the waiting buttons none.
        action.setOnClickListener(null);
        // Cancelled and completed orders offer booking again and a created order offers payment;
        // those three get the click listener. Paid, departed and in-service orders show a waiting
        // label and keep the null listener set above.
        switch (state) {
        case Order.STATE_CANCEL:
            str = "已取消";
            view.setTextColor(mContext.getResources().getColor(R.color.black_three));
            action.setText("再次预约");
            action.setBackgroundResource(R.drawable.selector_btn_green_big_circle);
            action.setOnClickListener(mListener);
            break;
        //1、待支付 2、已支付  3、已出发  4、服务中  5、已完成
        case Order.STATE_CREATE:
            str = "待支付";
            view.setTextColor(mContext.getResources().getColor(R.color.order_pay));
            action.setText("立即支付");
            action.setBackgroundResource(R.drawable.selector_btn_green_big_circle);
            action.setOnClickListener(mListener);
            break;
        case Order.STATE_PAY:
        	str = "已支付";
        	view.setTextColor(mContext.getResources().getColor(R.color.order_pay));
            action.setText("等待完成");
            action.setBackgroundResource(R.drawable.selector_btn_green_big_circle);
            break;
        case Order.STATE_LEAVE:
            str = "已出发";
            view.setTextColor(mContext.getResources().getColor(R.color.order_pay));
            action.setText("等待完成");
            action.setBackgroundResource(R.drawable.selector_btn_green_big_circle);
            break;
        case Order.STATE_SERVICE:
            str = "服务中";
            view.setTextColor(mContext.getResources().getColor(R.color.order_pay));
            action.setText("等待完成");
            action.setBackgroundResource(R.drawable.selector_btn_green_big_circle);
            break;
        case Order.STATE_COMPLETE:
            str = "已完成";
            view.setTextColor(mContext.getResources().getColor(R.color.green_one));
            action.setText("再次预约");
            action.setBackgroundResource(R.drawable.selector_btn_green_big_circle);
            action.setOnClickListener(mListener);
            break;
        // Any state outside the six cases is labelled as cancelled and gets the rebook action and
        // listener, with the btn_again_bg drawable instead of the green selector.
        default:
        	str = "已取消";
        	action.setText("再次预约");
            action.setBackgroundResource(R.drawable.btn_again_bg);
            action.setOnClickListener(mListener);
        	break;
        }
        return str;
    }
    
}
