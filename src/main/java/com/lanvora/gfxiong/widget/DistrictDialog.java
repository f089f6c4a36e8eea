/*
 * Shows a title-less dialog with an optional heading and a list of strings rendered through
 * ChooseDistrictAdapter. The title and the item click listener are only stored by their setters
 * and applied when onCreate builds the views, so both must be set before the dialog is first
 * shown.
 */
package com.lanvora.gfxiong.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.adapter.ChooseDistrictAdapter;

import java.util.List;

public class DistrictDialog extends Dialog 
{
	private List<String> mDatas;
	private ChooseDistrictAdapter mAdapter;
	private ListView mListView;
	private AdapterView.OnItemClickListener mListener;
	private Activity mContext;
	private TextView mTextView;
	private String mTitle;
	/**
	 * The Activity, not the dialog's Context, is what the adapter receives; the list is kept by
	 * reference.
	 */
	public DistrictDialog(Context context,Activity atc,List<String> list) 
	{
		super(context);
		mContext=atc;
		this.mDatas=list;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_coupon_list);
		initView();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		this.mListener=listener;
	}
	
	public void setTitle(String title)
	{
		this.mTitle=title;
	}
	
	private void initView()
	{
		//设置标题
		mTextView=(TextView) this.findViewById(R.id.dialog_title);
		// A null title leaves the layout's own heading text in place.
		if(mTitle!=null)
		{
			mTextView.setText(mTitle);
		}
		mListView=(ListView) this.findViewById(R.id.dialog_lv);
		mAdapter=new ChooseDistrictAdapter(mContext, mDatas);
		mListView.setAdapter(mAdapter);
		// If no listener was set, null is passed and item clicks do nothing.
		mListView.setOnItemClickListener(mListener);
	}
}
