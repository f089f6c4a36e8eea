/*
 * Cloud-backed city record. The name comes from the stored "name" key, and the tick is a plain
 * Java field kept beside it.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * A city the service covers, filled from the "getSupportCityList" answer.
 */
@AVClassName("SupportCity")
public class SupportCity extends AVObject {
	/**
	 * Plain field for the city list's tick; it lives only on this instance and is never saved.
	 */
	private boolean selected;

	public String getName() {
		return getString("name");
	}

	/**
	 * Returns false until setSelected is called.
	 */
	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
