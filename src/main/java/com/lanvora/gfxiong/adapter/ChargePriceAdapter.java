/*
 * Backs a list of recharge tiers, one row per ChargePrice in the caller's list. Rows are reused
 * through convertView. Each row's two TextViews are fetched with ViewHolder.get and rewritten for
 * the current tier. For a tier with cost 100 and extra money 20, the row reads "充100元" and "送20元".
 * With extra money 0, only the first text shows.
 */
package com.lanvora.gfxiong.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.ChargePrice;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 会员卡充值档位：充值金额及赠送金额。Row i is prices.get(i), so the caller's list can index clicks.
 */
public class ChargePriceAdapter extends BaseAdapter {
	private List<ChargePrice> mPrices;
	private LayoutInflater mInflater;

	public ChargePriceAdapter(List<ChargePrice> prices, LayoutInflater inflater) {
		mPrices = prices;
		mInflater = inflater;
	}

	@Override
	public int getCount() {
		// The list is held by reference and must not be null; adding to it changes the row count
		// once the adapter is notified.
		return mPrices.size();
	}

	@Override
	public Object getItem(int position) {
		return mPrices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a click's id indexes the same list the caller passed in.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChargePrice item = mPrices.get(position);
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_charge_price, null);
		}
		TextView price = ViewHolder.get(view, R.id.charge_price_name);
		TextView extraPrice = ViewHolder.get(view, R.id.charge_extra_price_name);

		// The amount is concatenated as given, so a cost of 50 shows "充50元".
		price.setText("充" + item.getCost() + "元");
		// A tier without bonus shows no bonus text; both branches are needed for recycled rows.
		if (item.getExtraMoney() > 0) {
			extraPrice.setText("送" + item.getExtraMoney() + "元");
			extraPrice.setVisibility(View.VISIBLE);
		} else {
			extraPrice.setVisibility(View.GONE);
		}
		return view;
	}
}
