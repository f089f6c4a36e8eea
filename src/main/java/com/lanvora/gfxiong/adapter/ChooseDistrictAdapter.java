/*
 * Shows each district string as one row of the platform's simple_list_item_1 layout, in list
 * order.
 */
package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 选择区域对话框的列表
 */
public class ChooseDistrictAdapter extends ArrayAdapter<String> {

	public ChooseDistrictAdapter(Activity context, List<String> districts) {
		super(context, android.R.layout.simple_list_item_1, districts);
	}
}
