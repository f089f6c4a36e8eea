/*
 * Lists engineers with name, gender, badge, head image, order count, location and description, and
 * adds a straight-line distance when a reference point was given. The point decides, at inflation,
 * which of two row layouts is used, and since it is fixed at construction every recycled row
 * matches the current mode. Distance is measured per row in getDistance from the point and the
 * engineer's location, then formatted by Utils.computeDistance.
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

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.avos.avoscloud.AVGeoPoint;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.List;

@SuppressLint("InflateParams")
public class EngineerListAdapter extends BaseAdapter{
	private Activity mContext;
	private List<Engineer> mDatas;
	private DisplayImageOptions mOptions;
	private AVGeoPoint mPoint;
	public EngineerListAdapter(Activity context,List<Engineer> datas,
			AVGeoPoint point){
		this.mContext =context;
		this.mDatas = datas;
		this.mPoint = point;
		// Options are built once for all rows: default head while loading, memory-only cache, a
		// 300 ms fade-in, EXIF rotation and RGB_565 power-of-two downsampling.
		this.mOptions = new DisplayImageOptions.Builder()
    	.showImageOnLoading(R.drawable.defult_head)
    	.cacheOnDisc(false)
	    .cacheInMemory(true)
	    .considerExifParams(true)
	    .displayer(new FadeInBitmapDisplayer(300))
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
	    .build();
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
		 Engineer item = mDatas.get(position);
		 View view = convertView;                           
		 if(view == null){  
			 // The layout choice depends only on mPoint, so it is made once per newly inflated
			 // row.
			 if(mPoint != null){
				 view = mContext.getLayoutInflater().inflate(R.layout.item_engineerlist_distance,null); 
			 }else{
			    view = mContext.getLayoutInflater().inflate(R.layout.item_engineerlist,null);
			 }
		 } 
		    TextView name = ViewHolder.get(view, R.id.name);
		    ImageView head = ViewHolder.get(view, R.id.head);
		    TextView gender = ViewHolder.get(view, R.id.gender);
		    ImageView newFlag = ViewHolder.get(view, R.id.new_flag);
		    ImageView levelIcon = ViewHolder.get(view, R.id.level);
		    TextView locationDesc = ViewHolder.get(view, R.id.location_desc);
		    TextView orderCount = ViewHolder.get(view, R.id.orderCount);
		    TextView description = ViewHolder.get(view, R.id.description);
		    TextView distance = ViewHolder.get(view, R.id.distance);
		    // Without a point the distance view is not set here.
		    if(mPoint != null){
			    float dis = getDistance(item);
				String distanceText = Utils.computeDistance(dis);
				distance.setText(distanceText);
		    }

		    name.setText(item.getName());
		    // Gender code 1 shows the male label; every other value shows the female label.
		    if(item.getGender() == 1){
		    	gender.setText("男");
		    }else {
				gender.setText("女");
			}
		    // The sale badge takes priority over the new badge; the badge is hidden only when
		    // neither flag is set.
		    if(item.getNewFlag()){
		    	if(item.getSaleFlag()){
		    	newFlag.setImageResource(R.drawable.icon_sale);
		    	}else {
					newFlag.setImageResource(R.drawable.icon_new);
				}
		    	newFlag.setVisibility(ImageView.VISIBLE);
		    }else{
		    	if(item.getSaleFlag()){
		    		newFlag.setImageResource(R.drawable.icon_sale);
		    		newFlag.setVisibility(ImageView.VISIBLE);
		    	}else {
		    		newFlag.setVisibility(ImageView.GONE);
				}
		    }
		    // Cancelling the pending load keeps an earlier request for this reused view from
		    // overwriting the default head.
		    if(item.getEngineerHead() != null){
				ImageLoader.getInstance().displayImage( item.getEngineerHead(),head, mOptions);
			}else{
				ImageLoader.getInstance().cancelDisplayTask(head);
				head.setImageResource(R.drawable.defult_head);
			}
		    orderCount.setText(Utils.object2String(item.getOrderCount())+"单");
		    locationDesc.setText("位置:"+item.getLocationDesc());
		    description.setText(item.getDescription());
		return view;
	}
	/**
	 * Measures the straight line between the reference point and the engineer's location with
	 * AMapUtils; it is called only when mPoint is set and needs a location on the engineer.
	 */
	private float getDistance(Engineer item) {
		LatLng nowPoint = new LatLng(mPoint.getLatitude(),
				mPoint.getLongitude());
		float engineerLat = (float) item.getLocation().getLatitude();
		float engineerLon = (float) item.getLocation().getLongitude();
		LatLng engineerPoint = new LatLng(engineerLat, engineerLon);
		return AMapUtils.calculateLineDistance(nowPoint, engineerPoint);
	}
}
