/*
 * Callback that receives a chosen province and city.
 */
package com.lanvora.gfxiong.interfaces;

public interface ChangeCityListener {
	public void changedCity(String province, String city);
}
