/*
 * Builds the fragment for a bottom-bar tab. getItem receives a button id and creates the home,
 * engineer-list, order-list or "me" fragment for it. Any other id yields null. The base class
 * calls getItem only when no fragment with that tag exists yet, so each tab's fragment is built
 * once.
 */
package com.lanvora.gfxiong.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanvora.gfxiong.R;

/**
 * Tab host for MainActivity. The position passed in is the id of the tab's bottom button, so
 * getItemId (the position) tags each fragment with its button id: every tab is created once and
 * found again afterwards. setPrimaryItem switches the menu visibility that the fragments use to
 * show or hide their views.
 */
public class FragmentFactory extends FragmentPagerAdapter {

	public FragmentFactory(FragmentManager fm, Context context) {
		super(fm);
	}

	@Override
	public Fragment getItem(int tabId) {
		switch (tabId) {
		case R.id.bottom_home:
			return new HomeFragment();
		case R.id.bottom_engineer_list:
			return new EngineerListFragmentNew();
		case R.id.bottom_order_list:
			return new OrderFragment();
		case R.id.bottom_me:
			return new MeFragment();
		default:
			return null;
		}
	}

	@Override
	public int getCount() {
		// Four tabs, one for each case in getItem.
		return 4;
	}
}
