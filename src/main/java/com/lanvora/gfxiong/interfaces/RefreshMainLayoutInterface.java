/*
 * Callback pair that sets a location text and passes an int visibility value for a location
 * layout.
 */
package com.lanvora.gfxiong.interfaces;

public  interface RefreshMainLayoutInterface {
	public  void refreshLocationText(String text);
	public  void hiddenLocationLayout(int visibility);
}
