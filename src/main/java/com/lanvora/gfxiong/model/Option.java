/*
 * Serializable view over a raw HashMap of option values under the keys type, name, id and price,
 * plus a local selection flag kept outside the map. getType and getPrice cast and unbox the stored
 * value. A missing key therefore throws NullPointerException, and a non-Integer value throws
 * ClassCastException.
 */
package com.lanvora.gfxiong.model;

import java.io.Serializable;
import java.util.HashMap;

@SuppressWarnings({ "serial" })
public class Option implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean isSelected = false;
	private HashMap mMap;

	public Option() {
		mMap = new HashMap();
	}

	// Keeps a reference to the given map rather than a copy, so later changes to it show through
	// this option, and setName and setPrice write into it.
	public Option(HashMap options) {
		mMap = options;
	}

	public int getType() {
		return (Integer) mMap.get("type");
	}

	public void setName(String name) {
		mMap.put("name", name);
	}

	public String getName() {
		return (String) mMap.get("name");
	}

	public String getId() {
		return (String) mMap.get("id");
	}

	public void setPrice(int price) {
		mMap.put("price", price);
	}

	public int getPrice() {
		return (Integer) mMap.get("price");
	}

	public boolean getSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public String toString() {
		// Prints the map's contents followed by the selection flag, for example {name=x,
		// price=5},select:true.
		return mMap.toString() + ",select:" + isSelected;
	}
}
