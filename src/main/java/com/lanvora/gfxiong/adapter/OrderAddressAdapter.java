/*
 * Shows address search suggestions from a list of AMap Tip objects, each row with the tip's name
 * and district. The listener from setOnClickListener goes on each row's layout, and the tag
 * carries the address name rather than the position, so a handler gets the chosen name straight
 * from the clicked view.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 
 * 页面描述：预约地址，地址搜索列表的适配器。
 *
 */
@SuppressLint("InflateParams")
public class OrderAddressAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Tip> mDatas;
    private View.OnClickListener mListener;
    
    public OrderAddressAdapter(LayoutInflater inflater,List<Tip> datas) {
        mInflater = inflater;
        mDatas = datas;
    }
    
    public void setOnClickListener(View.OnClickListener listener){
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never reached with it.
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
        Tip item = mDatas.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_order_address,null);
        }
        
        TextView text = ViewHolder.get(convertView, R.id.text_name);
        TextView textDetail = ViewHolder.get(convertView, R.id.text_detail);
        RelativeLayout layout = ViewHolder.get(convertView, R.id.order_address_layout);
        
        // The same listener instance serves every row; only the tag tells the rows apart.
        layout.setOnClickListener(mListener);
        layout.setTag(item.getName()); //地址名称作为tag
        text.setText(item.getName());
        textDetail.setText(item.getDistrict());

        return convertView;
    }
}
