package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 选择区域对话框的列表
 */
public class ChooseDistrictAdapter extends BaseAdapter {
	private Activity mContext;
	private List<String> mDistricts;

	public ChooseDistrictAdapter(Activity context, List<String> districts) {
		mContext = context;
		mDistricts = districts;
	}

	@Override
	public int getCount() {
		return mDistricts.size();
	}

	@Override
	public Object getItem(int position) {
		return mDistricts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.item_district_dialog, null);
		}
		TextView title = ViewHolder.get(view, R.id.district_title);
		title.setText(mDistricts.get(position));
		return view;
	}
}
