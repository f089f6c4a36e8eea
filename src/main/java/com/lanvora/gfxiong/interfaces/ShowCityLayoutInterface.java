/*
 * Callback that receives a province and a city to show as text.
 */
package com.lanvora.gfxiong.interfaces;

public interface ShowCityLayoutInterface {
	public void setCityText(String province,String city);
}
