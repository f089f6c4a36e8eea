/*
 * The first lookup on a row calls findViewById and caches the result; later lookups read the tag.
 * A missing id is not cached, so it is searched again on every call and null is returned.
 */
package com.lanvora.gfxiong.viewholder;

import android.view.View;

/**
 * Row-view cache for adapters: finds child id of a (recycled) row once and remembers it.
 * The child is kept as a keyed tag on the row, under its own id, so adapters stay free to use
 * setTag(Object) on the row or on any child.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		View childView = (View) view.getTag(id);
		if (childView == null) {
			childView = view.findViewById(id);
			if (childView != null) {
				view.setTag(id, childView);
			}
		}
		return (T) childView;
	}
}
