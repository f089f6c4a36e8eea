/*
 * Lists engineers in a single row layout showing name, head image, description, a rating display
 * and an optional distance line. getView fills each row from its Engineer, shows a dating marker
 * when the engineer reports one, and hands the level and both rating views to the engineer's
 * switchStar to draw the rating. The distance line is filled only when a reference point was
 * passed to the constructor, and getDistance measures it for each row.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
public class EngineerListAdapterNew extends BaseAdapter{
	private Activity mContext;
	private List<Engineer> mDatas;
	private DisplayImageOptions mOptions;
	private AVGeoPoint mPoint;
	public EngineerListAdapterNew(Activity context,List<Engineer> datas,
			AVGeoPoint point){
		this.mContext =context;
		this.mDatas = datas;
		this.mPoint = point;
		// One options object serves all rows: default head while loading, memory-only cache, 300
		// ms fade-in, EXIF rotation and RGB_565 power-of-two downsampling.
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
			    view = mContext.getLayoutInflater().inflate(R.layout.item_engineerlist_distance_new,null); 
		 } 
		    TextView name = ViewHolder.get(view, R.id.name);
		    ImageView head = ViewHolder.get(view, R.id.head);
		    TextView grade_text = ViewHolder.get(view, R.id.grade_text);
		    RelativeLayout grade_text_layout = ViewHolder.get(view, R.id.grade_text_layout);
		    RelativeLayout dating_layout = ViewHolder.get(view, R.id.dating_layout);
		    TextView dating = ViewHolder.get(view, R.id.dating);
		    TextView description = ViewHolder.get(view, R.id.description);
		    TextView distance = ViewHolder.get(view, R.id.distance);
		    // Without a point the distance text is not set here.
		    if(mPoint != null){
			    float dis = getDistance(item);
				String distanceText = Utils.computeDistance(dis);
				distance.setText("距离:"+distanceText);
		    }

		    name.setText(item.getName());
		    // Cancelling the pending load stops an earlier request for this reused head view from
		    // replacing the default image.
		    if(item.getEngineerHead() != null){
				ImageLoader.getInstance().displayImage( item.getEngineerHead(),head, mOptions);
			}else{
				ImageLoader.getInstance().cancelDisplayTask(head);
				head.setImageResource(R.drawable.defult_head);
			}
		    // Visibility is set in both branches so a reused row does not keep the marker of
		    // another engineer.
		    if(item.isDating()){
		    	dating_layout.setVisibility(ImageView.VISIBLE);
		    	dating_layout.setBackgroundResource(R.drawable.yueguo);
		    }else{
		    	dating_layout.setVisibility(ImageView.GONE);
		    }
		    description.setText("主治："+item.getDescription());
			// The rating display is delegated to the engineer, which gets the level together with
			// the text view and its container.
			item.switchStar(item.getLevel(),grade_text,grade_text_layout);

		return view;
	}
	/**
	 * Straight-line distance from the reference point to the engineer's location via AMapUtils; it
	 * is called only when mPoint is set and needs a location on the engineer.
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
