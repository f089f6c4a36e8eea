/*
 * One-method callback that takes no arguments and returns nothing.
 */
package com.lanvora.gfxiong.interfaces;

public interface OrderDtailInterface {
	public void getOrder();
}
