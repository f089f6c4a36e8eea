/*
 * Shows the discount and extra-charge lines of the booking page, inflating the layout resource the
 * caller passes in, which has to contain optionName and optionPrice views. Discounts show a minus
 * sign and currency symbol before the amount in red; extras show in green, either the price text
 * as is or prefixed with the rmb string.
 */
package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.ExtraItem;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 预约页面下的优惠和附加items适配器
 * 
 */
public class OrderOptionAdapter extends BaseAdapter {
	private Activity mContext;
	private List<ExtraItem> mOptions;
	/**
	 * Layout id inflated for every row, so one adapter class serves lists with different row
	 * designs.
	 */
	int Res;

	public OrderOptionAdapter(Activity mContext, List<ExtraItem> options,int Res) {
		this.mContext = mContext;
		this.mOptions = options;
		this.Res = Res;
	}

	@Override
	public int getCount() {
		return mOptions == null ? 0 : mOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return mOptions == null ? 0 : mOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ExtraItem item = mOptions.get(position);
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(Res, null);
		}
		TextView optionName = ViewHolder.get(view, R.id.optionName);
		TextView optionPrice = ViewHolder.get(view, R.id.optionPrice);

		optionName.setText(item.getName());
		//优惠 显示红色
		if (item.isPreferential()) {
			optionPrice
					.setText(mContext.getString(R.string.minus) + mContext.getString(R.string.symbol_yuan)
							+ Utils.object2String(item.getPrice()));
			// Both branches set the color, so a recycled row that switches between a discount and
			// an extra never keeps the other color.
			optionPrice.setTextColor(mContext.getResources().getColor(
					R.color.red_one));
		} else { //附加 显示绿色
		    //判断是否是gbk编码
		    if (Utils.gbk(item.getPrice())) {
		        optionPrice.setText(item.getPrice());
            } else {
                optionPrice.setText(mContext.getString(R.string.rmb) + item.getPrice());
            }
			optionPrice.setTextColor(mContext.getResources().getColor(
					R.color.lignt_green));
		}

		return view;
	}
}
