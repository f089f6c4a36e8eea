package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

/**
 * 服务详情页的技师等级及对应价格：one row per available grade of the product, with its graded
 * price.
 */
public class ProductDetailStarAdapter extends BaseAdapter {
	private Activity mContext;
	private Product mProduct;
	private List<Integer> mGrades;

	public ProductDetailStarAdapter(Activity context, Product product) {
		mContext = context;
		mProduct = product;
		mGrades = product.getAvailableGrade();
	}

	@Override
	public int getCount() {
		return mGrades.size();
	}

	@Override
	public Object getItem(int position) {
		return mGrades.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int grade = mGrades.get(position);
		View view = convertView;
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.item_product_detail_star, null);
		}
		TextView level = ViewHolder.get(view, R.id.star_level);
		TextView price = ViewHolder.get(view, R.id.star_price);

		level.setText(mProduct.switchLevelStr(mContext, grade));
		// A grade without a graded price shows no amount.
		List<Integer> prices = mProduct.getGradedPrice();
		price.setText(grade < prices.size() ? mContext.getString(R.string.symbol_yuan) + prices.get(grade) : "");
		return view;
	}
}
