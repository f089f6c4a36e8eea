/*
 * Lists the repair options of a service detail page, one row per Option showing its name beside a
 * selector icon, from a list the caller passes in and that is read without a null check.
 */
package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 服务详情页面下的维修项适配器
 * 
 */
public class OptionAdapter extends BaseAdapter {
	private Activity mContext;
	private List<Option> mOption;	

	public OptionAdapter(Activity mContext, List<Option> mOption) {
		this.mContext = mContext;
		this.mOption = mOption;	
	}

	@Override
	public int getCount() {
		return mOption.size();
	}

	@Override
	public Object getItem(int position) {
		return mOption.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.item_option,
					null);
		}
		TextView optionName = ViewHolder.get(view, R.id.optionName);
		ImageView optionSelector = ViewHolder.get(view, R.id.optionSelector);

		optionName.setText(mOption.get(position).getName());
		// Reset on every bind so a recycled row never carries over the selected state of another
		// option.
		optionSelector.setSelected(false);
		return view;
	}
}
