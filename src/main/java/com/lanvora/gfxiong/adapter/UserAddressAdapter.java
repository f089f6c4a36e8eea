/*
 * Lists the user's saved addresses, each wrapped in a CheckItem whose getObject() must be a
 * UserAddress. Each row shows the name and detail text. The CheckItem's flag decides whether the
 * selector icon is shown at all, and its check decides whether that icon is drawn as selected.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * Rows are inflated with a null parent, and this annotation silences the matching lint warning.
 */
@SuppressLint("InflateParams")
public class UserAddressAdapter extends BaseAdapter {

	private Activity mContext;
	private List<CheckItem> mDatas;
	
	public UserAddressAdapter(Activity context, List<CheckItem> datas) {
		mContext = context;
		mDatas = datas;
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
		View view = convertView;
		CheckItem checkItem = mDatas.get(position);
		UserAddress userAddress = (UserAddress) checkItem.getObject();
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.item_useraddresslist, null);
		}
		TextView addressInfo = ViewHolder.get(view, R.id.addressInfo);
		ImageView addressSelector = ViewHolder.get(view, R.id.addressSelector);
		// getFlag controls visibility and getCheck controls the selected state, and the two are
		// set separately. A checked item whose flag is false is therefore selected but hidden.
		if(checkItem.getFlag()){
			addressSelector.setVisibility(View.VISIBLE);
		}else{
			addressSelector.setVisibility(View.GONE);
		}
		// Name and detail are joined with no separator between them.
		addressInfo.setText(userAddress.getName() + userAddress.getDetail());
		if (checkItem.getCheck()) {
			addressSelector.setSelected(true);
		} else {
			addressSelector.setSelected(false);
		}
		return view;
	}
	
}
