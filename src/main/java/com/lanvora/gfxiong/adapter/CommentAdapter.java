/*
 * Shows engineer comments as rows with a masked user name, a grade label, the comment text and a
 * formatted time. getView takes each EngineerComment, turns its numeric grade into a label through
 * switchComment and its name and phone into a masked string through replaceName, then fills the
 * four text views.
 */
package com.lanvora.gfxiong.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.model.EngineerComment;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.viewholder.ViewHolder;

import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter{
	private Activity mContext;
	private List<EngineerComment> mDatas;
	public CommentAdapter(Activity context,List<EngineerComment> datas){
		this.mContext = context;
		this.mDatas = datas;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so no row is ever requested from getView.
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
		     EngineerComment item = mDatas.get(position);
			 View view = convertView;
			 if(view == null){  
			    view = mContext.getLayoutInflater().inflate(R.layout.item_commentlist,null); 
			 } 
			    TextView name = ViewHolder.get(view, R.id.comment_name);
			    TextView grade = ViewHolder.get(view, R.id.comment_grade);
			    TextView info = ViewHolder.get(view, R.id.comment_info);
			    TextView time = ViewHolder.get(view, R.id.comment_time);
			    // The grade view is passed in so switchComment can set its color while picking the
			    // label.
			    String gradeStr = switchComment(item.getGrade(),grade);
			    String userName = replaceName(item.getUserName(),item.getPhone());
			    name.setText(userName);
			    grade.setText(gradeStr);
			    info.setText(item.getContent());
			    time.setText(Utils.Date2StringHaveTime(new Date(item.getDate())));
			return view;
	}

	private String switchComment(int status,TextView view) {
		String levelStr = "";
		Resources resource = mContext.getResources();
		// Grades 1, 2 and 3 map to the high, middle and low labels, all in the same color; any
		// other value gives an empty label and leaves the color as it was.
		switch (status) {
		case 1:
			levelStr = mContext.getString(R.string.grade_high);
			ColorStateList csl3 = resource.getColorStateList(R.color.black_two);
            view.setTextColor(csl3);
			break;
		case 2:
			levelStr = mContext.getString(R.string.grade_middel);
			ColorStateList csl2 = resource.getColorStateList(R.color.black_two);
            view.setTextColor(csl2);
			break;
		case 3:
			levelStr = mContext.getString(R.string.grade_low);
			ColorStateList csl = resource.getColorStateList(R.color.black_two);
            view.setTextColor(csl);
			break;
		}
		return levelStr;
	}
	private String replaceName(String name, String phone) {
		String contact_one = "王";
		String name_result;
		// Keeps only the first character of the name; an empty name keeps the fixed one-character
		// default.
		if (name.length() > 0) {
			contact_one = name.substring(0, 1);
		}
		// An empty phone still gets empty parentheses after the masked name.
		if (Utils.isEmpty(phone)) {
			name_result = contact_one + "**( )";
		} else if (Utils.isPhoneNum(phone)) {
			String phone_one = phone.substring(0, 3);
			String phone_two = phone.substring(7, 11);
			name_result = contact_one + "**" + "(" + phone_one + "****"
					+ phone_two + ")";
		} else {
			// Any other non-empty phone gets a fixed suffix in parentheses instead of digits.
			name_result = contact_one + "**" + "(固话)";
		}
		return name_result;
	}
}
