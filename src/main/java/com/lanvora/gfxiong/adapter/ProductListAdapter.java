/*
 * Binds Product objects straight into list rows with thumbnail, pose icon, title, second-tier
 * price, duration in minutes and service content. It has no selection state. A single click
 * listener, set from outside through setOnClickListener, is attached to every row's "quick" view,
 * and the row position is stored in that view's tag. Thumbnails load through Universal Image
 * Loader with a fade-in. Rows are recycled through convertView.
 */
package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {

	private List<Product> mDatas;
	private Activity mContext;
	
	private DisplayImageOptions mOptions;
	private View.OnClickListener mListener;
	
	public ProductListAdapter(Activity context, List<Product> datas) {
		mContext = context;
		mDatas = datas;
		
		// The 300 ms fade-in is the only difference from the plain product adapter's options.
		// Otherwise it uses a default picture while loading, memory-only caching and RGB_565 with
		// power-of-two sampling.
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defult_product)
				.cacheOnDisc(false).cacheInMemory(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	/**
	 * The same listener is shared by all rows. It should be set before the list is shown, because
	 * getView attaches whatever value mListener holds at bind time, and that may be null.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		this.mListener = l;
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
		Product item = mDatas.get(position);
		if (view == null) {
			view = mContext.getLayoutInflater().inflate(R.layout.item_productlist, null);
		}
		ImageView titleImage = ViewHolder.get(view, R.id.titleImage);
		ImageView poseImage = ViewHolder.get(view, R.id.poseImage);

		TextView title = ViewHolder.get(view, R.id.title);
		TextView price = ViewHolder.get(view, R.id.price);
		TextView period = ViewHolder.get(view, R.id.period);
		TextView quick = ViewHolder.get(view, R.id.quick);
		TextView serviceContent = ViewHolder.get(view, R.id.serviceContent);

		// The row position goes into the tag so the shared listener has a way to tell rows apart
		// from the clicked view alone.
		quick.setTag(position);
		quick.setOnClickListener(mListener);
		
		switchPose(item.getPose(), poseImage);

		// An empty head URL skips loading and shows the default picture instead.
		if (!Utils.isEmpty(item.getHead())) {
			ImageLoader.getInstance().displayImage(item.getHead(), titleImage, mOptions);
		} else {
			// Cancelling matters on recycled rows. Without it, a still-pending load for the
			// previous product could finish later and replace the default picture.
			ImageLoader.getInstance().cancelDisplayTask(titleImage);
			titleImage.setImageResource(R.drawable.defult_product);
		}
		title.setText(item.getTitle());
		// the price shown is the second graded price
		if (item.getGradedPrice() != null && item.getGradedPrice().size() > 1) {
			// With gradedPrice [100, 120, 150] this shows "120". A list of one element shows an
			// empty string. The price is always written, so recycled rows never keep an old value.
			price.setText("" + item.getGradedPrice().get(1));
		} else {
			price.setText("");
		}

		// The minutes suffix is fixed text here, while the other product adapter uses a string
		// resource.
		period.setText(item.getPeriod() + "分钟");
		serviceContent.setText(item.getServiceContent());
		
		return view;
	}

	/**
	 * Same mapping as the other adapter, but with different drawables. Values other than sit and
	 * lying leave the image unchanged.
	 */
	private void switchPose(int pose, ImageView type) {
		switch (pose) {
		case Product.POSE_SIT:
			type.setImageResource(R.drawable.zuo);
			break;
		case Product.POSE_LYING:
			type.setImageResource(R.drawable.wo);
			break;
		case 0:
			break;
		}
	}
}
