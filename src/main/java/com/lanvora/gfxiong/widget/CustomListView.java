/*
 * Measures its full height, so a ScrollView parent holds the whole list and every row gets laid
 * out.
 */
package com.lanvora.gfxiong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as tall as all its rows and does not scroll itself, for use inside a
 * ScrollView.
 */
public class CustomListView extends ListView {

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size the spec can carry lets the list measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// The width spec stays as given; only the height spec is replaced.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
