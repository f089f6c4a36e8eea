/*
 * Shows time slots in a grid where each cell displays its HH:mm time, is styled by slot state, and
 * can be tapped to select or clear one slot. Selection lives in selMap under a single key, holding
 * the selected TextView whose tag is its position, or null once cleared. Taps on available slots
 * update that map, restyle the old and new cells and report the chosen FreeTimeItem, or null, to
 * the SelectTimeListener; with no listener set, taps do nothing.
 */
package com.lanvora.gfxiong.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.interfaces.SelectTimeListener;
import com.lanvora.gfxiong.model.FreeTimeItem;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

@SuppressLint({ "SimpleDateFormat", "NewApi" })
public class FreeTimeAdapter extends BaseAdapter{
	// Holds at most one entry, the key textview, mapped to the selected cell or to null.
	private HashMap<String, TextView> selMap = new HashMap<String, TextView>();
	private Activity mContext;
	private List<FreeTimeItem> mDatas;
	private int width;
	AbsListView.LayoutParams param;
	Animation animation;
	SimpleDateFormat sdf;
	private SelectTimeListener selectTimeListener;
	
	public FreeTimeAdapter(Activity context,List<FreeTimeItem> list) {
		this.mContext = context;
		this.mDatas = list;
		this.width = Utils.getScreenWidth(mContext);
		// Each cell is one eighth of the screen width tall, so a 1080 px
		// screen gives 135 px.
		this.param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,width/8);
		// One animation instance, shortened to 200 ms, is attached to every cell view.
		animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_time_grid_item);
		animation.setDuration(200);
		// Uses 24-hour format, so a slot at 2:05 pm shows as 14:05.
		sdf = new SimpleDateFormat("HH:mm");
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
		final FreeTimeItem item = mDatas.get(position);
		
		View view = convertView;
		  if(view == null){  
			    view = mContext.getLayoutInflater().inflate(R.layout.item_freetime,null); 
		  }
		  view.setAnimation(animation);

		  final TextView date = ViewHolder.get(view, R.id.freetime_time);
		  String time = sdf.format(item.getDate());
		  date.setText(time);
		  // switchColor resets the look first and the check below then restores the selected look,
		  // so this order matters.
		  switchColor(item.getState(),date);
		  // A rebound cell of the selected slot keeps the selected look and stays the one in selMap.
		  if(selMap.get("textview") != null && Integer.valueOf(position).equals(selMap.get("textview").getTag())){
			  date.setTag(position);
			  selMap.put("textview", date);
			  date.setBackgroundResource(R.drawable.select_time);
			  date.setTextColor(mContext.getResources().getColor(R.color.lignt_green));
		  }
		  view.setLayoutParams(param);
		  
		  // Setting a click listener makes the view clickable again even after switchColor
		  // disabled it, so the state check in onClick is what keeps full or unavailable slots
		  // from being picked.
		  date.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View view) {
 				  	if(selectTimeListener != null){
					  if(item.getState() > 0){
						  if(selMap.containsKey("textview") 
								  && selMap.get("textview") != null){
							    TextView textView = selMap.get("textview");
							    int textViewposition = (Integer)textView.getTag();
							    // Tapping the selected slot again clears the selection and reports
							    // null; tapping another slot moves the selection to this cell.
							    if(textViewposition == position){
							    	selMap.put("textview", null);
							    	selectTimeListener.select(null);//取消选中了这个item
							    }else{
									date.setTag(position);
									selMap.put("textview", date);
									TextView t = selMap.get("textview");
							    	t.setBackgroundResource(R.drawable.select_time);
								    t.setTextColor(mContext.getResources().getColor(R.color.lignt_green));
									selectTimeListener.select(item);
						    	}
							    // In both cases the previously selected cell loses its tag and its
							    // selected look.
							    textView.setTag(null);
							    textView.setBackgroundResource(R.drawable.default_time);
							    textView.setTextColor(mContext.getResources().getColor(R.color.juli));
						  }else{
							  date.setTag(position);
							  selMap.put("textview", date);
							  TextView t = selMap.get("textview");
							  t.setBackgroundResource(R.drawable.select_time);
							  t.setTextColor(mContext.getResources().getColor(R.color.lignt_green));
							  selectTimeListener.select(item);
						  }
					  }
				  		
				   }
			  } 
		  });
		return view;
	}
	// States -1 and 0 give the unavailable and full backgrounds and make the cell unclickable; any
	// positive state is a selectable slot with the default background; values below -1 leave the
	// cell as it was.
	private void switchColor(int state,TextView view) {
		if (state == -1) {
			view.setClickable(false);
			view.setBackgroundResource(R.drawable.notime);
			view.setTextColor(mContext.getResources().getColor(R.color.juli));
		} else if (state == 0) {
			view.setClickable(false);
			view.setBackgroundResource(R.drawable.yueman_time);
			view.setTextColor(mContext.getResources().getColor(R.color.juli));
		} else if (state > 0) {
			view.setClickable(true);
			view.setBackgroundResource(R.drawable.default_time);
			view.setTextColor(mContext.getResources().getColor(R.color.juli));
		}
	}
	public void setSelectTimeListener(SelectTimeListener selectTimeListener) {
		this.selectTimeListener = selectTimeListener;
	}
}
