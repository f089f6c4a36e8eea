/*
 * Shows a list of LocationAddress entries, each row with the title, the district and a check icon
 * that appears only for items whose isSelected() is true. The listener from setOnClickListener
 * goes on each row's layout, tagged with the row position so the handler can find the address in
 * the same list.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.LocationAddress;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 
 * 页面描述：定位地址列表的适配器。
 *
 */
@SuppressLint("InflateParams")
public class LocationAddressAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<LocationAddress> mDatas;
    private View.OnClickListener mListener;
    
    public LocationAddressAdapter(LayoutInflater inflater, List<LocationAddress> datas) {
        mInflater = inflater;
        mDatas = datas;
    }
    
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView never calls getView on it.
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
        LocationAddress item = mDatas.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_location_address,null);
        }
        
        TextView text = ViewHolder.get(convertView, R.id.text_name);
        TextView textDetail = ViewHolder.get(convertView, R.id.text_detail);
        ImageView iconSelected = ViewHolder.get(convertView, R.id.address_seleted);
        RelativeLayout layout = ViewHolder.get(convertView, R.id.location_address_layout);
        
        // Both branches set the visibility, because a recycled row may still show the icon from a
        // selected address it displayed before.
        if (item.isSelected()) {
            iconSelected.setVisibility(View.VISIBLE);
        } else {
            iconSelected.setVisibility(View.GONE);
        }
        
        layout.setOnClickListener(mListener);
        // Position equals the list index here, as getItem and getItemId use it unchanged.
        layout.setTag(position);
        
        text.setText(item.getTitle());
        textDetail.setText(item.getDistrict());

        return convertView;
    }
}
