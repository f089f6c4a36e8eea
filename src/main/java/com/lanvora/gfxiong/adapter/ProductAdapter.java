/*
 * Binds each CheckItem that wraps a Product into a product row: a selection radio, a thumbnail
 * loaded through Universal Image Loader, a pose icon, the title, duration, minimum head count and
 * a price picked by engineer level. The engineer level and id given to the constructor are shared
 * by every row. The level selects the price, and both are forwarded when the left part of a row is
 * tapped to open ProductDetailActivity. Rows are recycled through convertView, and ViewHolder.get
 * looks up the child views.
 */
package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.product.ProductDetailActivity;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

public class ProductAdapter extends BaseAdapter{
	private List<CheckItem> mDatas;
	private Activity mContext;
	private int mEngineerLevel;
	private DisplayImageOptions mOptions;
	private String mEngineerId;

	public ProductAdapter(Activity context, List<CheckItem> datas,
			int engineerLevel, String engineerId) {
		mContext = context;
		mDatas = datas;
		mEngineerLevel = engineerLevel;
		mEngineerId =engineerId;
		// Shows a default product picture while loading and caches in memory only. RGB_565 with
		// power-of-two sampling keeps decoded bitmaps small.
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defult_product).cacheOnDisc(false).cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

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
		// Each list element must hold a Product in getObject(), or the cast throws
		// ClassCastException. The CheckItem's check flag only drives the radio's selected state.
		boolean flag = mDatas.get(position).getCheck();
		final Product productItem = (Product) mDatas.get(position).getObject();
		if (view == null) {
			// Inflation only happens when there is no recycled row. A recycled row keeps its old
			// children, so every bound field below is written again.
			view = mContext.getLayoutInflater().inflate(
					R.layout.item_productlisttemp, null);
		}

		LinearLayout imageLayout = ViewHolder.get(view, R.id.left_info);
		ImageView image = ViewHolder.get(view, R.id.image);
		ImageView pose = ViewHolder.get(view, R.id.pose);
		TextView title = ViewHolder.get(view, R.id.title);
		TextView period = ViewHolder.get(view, R.id.period);
		TextView minMultiplier = ViewHolder.get(view, R.id.min_multiplier);
		TextView price = ViewHolder.get(view, R.id.price);
		ImageView radio = ViewHolder.get(view, R.id.product_radio);
		if (flag) {
			radio.setSelected(true);
		} else {
			radio.setSelected(false);
		}
		// The listener is replaced on every bind, and the final productItem it captures is the
		// product now shown in this row, not the one the recycled view last held.
		imageLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ProductDetailActivity.class);
				// The detail screen gets the product's own bundle, plus its options, the engineer
				// id and the engineer level under "engineerStar".
				Bundle bundle = productItem.toBundle();
				intent.putExtras(bundle);
				intent.putExtra("options", productItem.getOptions());
				intent.putExtra("engineerId", mEngineerId);
				intent.putExtra("engineerStar", mEngineerLevel);
				mContext.startActivity(intent);
				
			}
		});

		period.setText(String.format(mContext.getResources().getString(R.string.minutes), productItem
				.getPeriod()));

		minMultiplier.setText("(" + productItem.getMinMultiplier() + "人起)");
		switchPose(productItem.getPose(), pose);
		ImageLoader.getInstance().displayImage(productItem.getHead(), image, mOptions);
		title.setText(productItem.getTitle());
		// The price is only written when the engineer level is a valid index into gradedPrice. For
		// example, level 2 with prices [80, 100, 120] shows the yuan symbol followed by 120. With
		// level 3, or an empty or null list, the price view is left as it was.
		if (productItem.getGradedPrice()!=null&&productItem.getGradedPrice().size() !=0 &&mEngineerLevel<productItem.getGradedPrice().size()) {
			price.setText(mContext.getString(R.string.symbol_yuan)+String.valueOf(productItem.getGradedPrice().get(mEngineerLevel)));	
		}

		return view;
	}

	/**
	 * Only the sit and lying poses set an icon. Pose 0, and any other value, leaves the
	 * ImageView's current image in place.
	 */
	private void switchPose(int pose, ImageView type) {
		switch (pose) {
		case Product.POSE_SIT:
			type.setImageResource(R.drawable.pose_sit);
			break;
		case Product.POSE_LYING:
			type.setImageResource(R.drawable.pose_lying);
			break;
		case 0:
			break;
		}
	}
}
