/*
 * Callback that receives one selected FreeTimeItem.
 */
package com.lanvora.gfxiong.interfaces;

import com.lanvora.gfxiong.model.FreeTimeItem;

public interface SelectTimeListener {
	public void select(FreeTimeItem item);
}
