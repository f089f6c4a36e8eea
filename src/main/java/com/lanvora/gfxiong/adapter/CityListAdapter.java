/*
 * Binds a list of SupportCity entries to rows that show the city name and a marker icon, visible
 * for entries marked selected. The adapter reads the caller's list directly, so changes to it
 * appear once the list view refreshes.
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
import com.lanvora.gfxiong.model.SupportCity;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
	private Activity mContext;
	private List<SupportCity> mSupportCity = new ArrayList<SupportCity>();
	/**
	 * Keeps the caller's list itself, not a copy, in place of the empty default list.
	 */
	public CityListAdapter(Activity context,List<SupportCity> list) {
		mContext = context;
		mSupportCity = list;
	}

	@Override
	public int getCount() {
		return mSupportCity.size();
	}

	@Override
	public Object getItem(int position) {
		return mSupportCity.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		SupportCity item = mSupportCity.get(position);
		View view = convertView;
		// Inflates only when no recycled row is offered; a reused row still gets its text and icon
		// set below.
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(
					R.layout.item_city, null);
		}
		TextView cityName = ViewHolder.get(view, R.id.city_name);
		ImageView locationIcon = ViewHolder.get(view, R.id.icon_selected);

		cityName.setText(item.getName());
		// Both branches set visibility so a recycled row never keeps the icon state of the city it
		// showed before.
		if(item.getSelected()){
			locationIcon.setVisibility(View.VISIBLE);
		}else{
			locationIcon.setVisibility(View.GONE);
		}
		return view;
	}
	
}
