/*
 * Title bar view that inflates its own layout into itself and, when built from XML, reads the
 * title text, color, size, single-line flag and back button visibility, then applies them to the
 * inflated children. Only the constructors taking an AttributeSet call init. With the one-argument
 * constructor the child views stay null, and only the setText methods check for that.
 */
package com.lanvora.gfxiong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvora.gfxiong.R;

public class TitleBarLayout extends RelativeLayout{

	protected TextView mTitle;
	protected TextView back_text;
	protected ImageButton mBack;
	protected ImageView mQrCodeScan;
	//自定义的标题文字属性
	private String mTitleText;
	private int mTitleColor;
	private int mVisible;
	private int mTitleTextSize;
	private boolean mSingline;
	/**
	 * A color resource id, turned into a color value in init before use as the fallback.
	 */
	private static final int DEFAULT_COLOR=R.color.black;
	private static final int DEFAULT_BTN_VISIBILITY=VISIBLE;
	private static final int DEFAULT_SIZE=21;
	public TitleBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}



	public TitleBarLayout(Context context) {
		super(context);
	}

	public TitleBarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs){
		// Attaches the layout as children of this view, which the findViewById calls below depend
		// on.
		View.inflate(getContext(), R.layout.layout_titlebar,this);
		mTitle=(TextView) findViewById(R.id.title);
		back_text=(TextView) findViewById(R.id.back_text);
		mBack=(ImageButton) findViewById(R.id.back);
		mQrCodeScan=(ImageView) findViewById(R.id.qr_code_scanning);
		// Each getter below falls back to its given default when the attribute is absent from the
		// XML.
		TypedArray a=getContext().obtainStyledAttributes(attrs,R.styleable.titlebarLayout);
		//获得属性
		mVisible=a.getInt(R.styleable.titlebarLayout_leftBtnVisibility, DEFAULT_BTN_VISIBILITY);//按钮是否显示
		mTitleColor=a.getColor(R.styleable.titlebarLayout_textColor, getContext().getResources().getColor(DEFAULT_COLOR));//标题颜色
		mTitleText=a.getString(R.styleable.titlebarLayout_titleText);//标题文字
		// The size is kept in pixels and applied as pixels; the fallback 21 shows as 21sp.
		mTitleTextSize=a.getDimensionPixelSize(R.styleable.titlebarLayout_textSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_SIZE, getResources().getDisplayMetrics()));//标题文字尺寸
		mSingline=a.getBoolean(R.styleable.titlebarLayout_singleLine, true);
		// The TypedArray must be recycled once read, which is why all values are copied into
		// fields first.
		a.recycle();
		initData();
	}

	private void initData(){
		mBack.setVisibility(mVisible);	
		mTitle.setText(mTitleText);
		mTitle.setTextColor(mTitleColor);
		// The default sp unit would scale the already-converted pixel value a second time.
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
		mTitle.setSingleLine(mSingline);
	}

	public String getText(){
		return mTitle.getText().toString();
	}

	public void setText(String text) {
		if (mTitle != null){
			mTitle.setText(text);
		}
	}

	public void setText(int resId){
		if (mTitle != null){
			mTitle.setText(resId);
		}
	}

	/**
	 * The drawable resource goes to the back button only, not to the bar itself.
	 */
	public void setBackground(int resid){
		mBack.setBackgroundResource(resid);
	}

	/**
	 * Overrides the view method, but paints only the back button and leaves the bar's own
	 * background unchanged.
	 */
	@Override
	public void setBackgroundColor(int color){
		mBack.setBackgroundColor(color);
	}


	public void setBackGONE(){
		mBack.setVisibility(GONE);
	}

	/**
	 * Makes the back label visible and gives it the fixed text 返回, replacing whatever the layout
	 * set.
	 */
	public void setBack_text(){
		back_text.setVisibility(View.VISIBLE);
		back_text.setText("返回");
	}
}
