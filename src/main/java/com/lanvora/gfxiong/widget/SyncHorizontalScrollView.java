/*
 * Recomputes arrow visibility after every layout and scroll. Nothing happens until setSomeParam
 * supplies the content view and the arrows.
 */
package com.lanvora.gfxiong.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.lanvora.gfxiong.util.Utils;

/**
 * Horizontal tab strip that shows the left arrow while tabs lie off-screen to the left and the
 * right arrow while tabs lie off-screen to the right.
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
	private View mContent;
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	private int mScreenWidth;

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * content is the scrolled inner layout; the activity gives the screen width the strip spans.
	 */
	public void setSomeParam(View content, Activity activity, ImageView leftArrow, ImageView rightArrow) {
		mContent = content;
		mLeftArrow = leftArrow;
		mRightArrow = rightArrow;
		// Read once here, so the value stays fixed for the life of the view.
		mScreenWidth = Utils.getScreenWidth(activity);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateArrows();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateArrows();
	}

	private void updateArrows() {
		// Skips layout passes that happen before setSomeParam has run.
		if (mContent == null) {
			return;
		}
		int scrollX = getScrollX();
		mLeftArrow.setVisibility(scrollX > 0 ? View.VISIBLE : View.INVISIBLE);
		// The right arrow shows while the content width left after the scroll offset exceeds the
		// screen width, e.g. content 1200 and screen 720: visible at scroll 0 and 479, hidden at
		// 480.
		mRightArrow.setVisibility(mContent.getWidth() - scrollX > mScreenWidth ? View.VISIBLE : View.INVISIBLE);
	}
}
