/*
 * Feeds ready-made day pages to a ViewPager without building anything. A page is attached when the
 * pager asks for its position and detached when the pager drops it. Because the same View objects
 * are re-added later, each one must have no other parent at that moment.
 */
package com.lanvora.gfxiong.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * One ready-made page per day of the time picker; page i is pages.get(i).
 */
public class SelectTimeViewPageAdapter extends PagerAdapter {
	private List<View> mPages;

	public SelectTimeViewPageAdapter(List<View> pages) {
		mPages = pages;
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page View is its own key, because instantiateItem returns the View it added.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = mPages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
