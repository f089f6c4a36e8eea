package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;

/**
 * Maps the ChargePrice class of the AVObject store, exposing two integer columns, cost and
 * extraMoney, read and written through the object's field map.
 */
@AVClassName("ChargePrice")
public class ChargePrice extends AVObject {
	public int getCost() {
		return getInt("cost");
	}

	public void setCost(int cost) {
		put("cost", cost);
	}

	public int getExtraMoney() {
		return getInt("extraMoney");
	}

	public void setExtraMoney(int extraMoney) {
		put("extraMoney", extraMoney);
	}
}
