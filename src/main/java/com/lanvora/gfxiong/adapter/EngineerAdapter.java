/*
 * Renders a checkable list of engineers, where each CheckItem pairs an Engineer with a selection
 * flag that drives a radio image. For each row getView reads the flag and the engineer, fills
 * name, gender, badge, location, order count and head image, and shows either a formatted distance
 * or, when no reference point was given, the location text. Every head image carries its row
 * position as a tag and gets the same click listener, so the caller registered through
 * setOnClickListener can tell which engineer was tapped.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVGeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.text.DecimalFormat;
import java.util.List;

@SuppressLint("InflateParams")
public class EngineerAdapter extends BaseAdapter{
	private Activity mContext;
	private List<CheckItem> mDatas;
	private AVGeoPoint mPoint;
	private DisplayImageOptions mOptions;
	private View.OnClickListener mListener;
	/**
	 * Display options are built once and reused for all rows: a placeholder head while loading,
	 * memory cache only, EXIF rotation applied, and RGB_565 bitmaps downsampled by powers of two
	 * to keep memory low.
	 */
	public EngineerAdapter(Activity context, List<CheckItem> datas,
			AVGeoPoint point) {
		this.mContext = context;
		this.mDatas = datas;
		this.mPoint = point;
		this.mOptions = new DisplayImageOptions.Builder()
	    	.showImageOnLoading(R.drawable.defult_head)
	    	.cacheOnDisc(false)
		    .cacheInMemory(true)
		    .considerExifParams(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		    .build();
	}
	/**
	 * Only rows bound after this call get the listener, so set it before the list is shown.
	 */
	public void setOnClickListener(View.OnClickListener listener){
		this.mListener = listener;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		 boolean flag = mDatas.get(position).getCheck();
		 Engineer item = (Engineer)mDatas.get(position).getObject();
		 View view = convertView;                           
		 if(view == null){  
			    view = mContext.getLayoutInflater().inflate(R.layout.item_engineer_list,null); 
			 } 
		    TextView name = ViewHolder.get(view, R.id.name);	
		    TextView gender = ViewHolder.get(view, R.id.gender);
		    ImageView head = ViewHolder.get(view, R.id.head);
		    ImageView saleFlag = ViewHolder.get(view, R.id.sale_flag);
		    TextView orderCount = ViewHolder.get(view, R.id.orderCount);
		    TextView distance = ViewHolder.get(view, R.id.distance);
		    TextView locationDetail = ViewHolder.get(view, R.id.locationDetail);
		    ImageView radio = ViewHolder.get(view, R.id.engineer_radio);
		    
		    head.setTag(position);
		    head.setOnClickListener(mListener);
		    
		    // With a point, the distance stored on the engineer is formatted; nothing is measured
		    // here.
		    if(mPoint != null){
			    float dis = item.getDistance();
				String distanceText = computeDistance(dis);
				distance.setText(distanceText);
		    }else{
		    	distance.setText(item.getLocationDesc());
		    }
		    // Gender code 1 shows the male label; every other value shows the female label.
		    if(item.getGender() == 1){
		    	gender.setText("男");
		    }else {
				gender.setText("女");
			}
		    // The sale badge wins over the new badge; the badge is hidden only when neither flag
		    // is set.
		    if(item.getNewFlag()){
		    	if(item.getSaleFlag()){
		    		saleFlag.setImageResource(R.drawable.icon_sale);
		    	}else {
					saleFlag.setImageResource(R.drawable.icon_new);
				}
		    	saleFlag.setVisibility(ImageView.VISIBLE);
		    }else{
		    	if(item.getSaleFlag()){
		    		saleFlag.setImageResource(R.drawable.icon_sale);
		    		saleFlag.setVisibility(ImageView.VISIBLE);
		    	}else {
					saleFlag.setVisibility(ImageView.GONE);
				}
		    }
		    if(flag) {
		    	radio.setSelected(true);
			}else {
				radio.setSelected(false);
			}
		    name.setText(item.getName());
	        locationDetail.setText("位置："+item.getLocationDesc());
		    // With no head URL, any pending load for this recycled view is cancelled so it cannot
		    // later replace the default head.
		    if(item.getEngineerHead() != null){
				ImageLoader.getInstance().displayImage( item.getEngineerHead(),head, mOptions);
			}else{
				ImageLoader.getInstance().cancelDisplayTask(head);
				head.setImageResource(R.drawable.defult_head);
			}
		    orderCount.setText(Utils.object2String(item.getOrderCount())+"单");
		return view;
	}
	/**
	 * Up to 1000 inclusive the value is truncated to whole meters, so 800.7 gives 800米; above that
	 * it is divided by 1000 and shown with two decimals, so 1500 gives 1.50公里.
	 */
	private String computeDistance(float distance){
	    String distanceText;
		DecimalFormat df = null;   
		if(distance <= 1000){
	    	int dis = (int)distance;
	    	distanceText =  dis+"米";
	    }else{
	    	float dis = distance/1000;
	   	    df = new DecimalFormat("#.00");   
	    	distanceText = df.format(dis)+"公里";
	    }
	    return distanceText;
	}
}
