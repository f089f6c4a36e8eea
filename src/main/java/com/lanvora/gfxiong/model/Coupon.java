/*
 * Maps the Coupon class of the AVObject store: owner user, title, money, times, type, expiry date,
 * hint and an integer state whose codes are listed in CouponState. choose is an ordinary Java
 * field, not put into the object's data, so it is not stored with the coupon. getTypeConfig reads
 * a minimum price out of the typeConfig JSON column.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.Date;

import org.json.JSONException;

@AVClassName("Coupon")
public class Coupon extends AVObject{
	/**
	 * Held only in this instance; setChoose never calls put, so the value lives only as long as
	 * this object.
	 */
	private int choose;

	public enum CouponState {
		/**
		 * setState takes a plain int, so callers pass getValue(); STATE_USED, for example, stores
		 * 2.
		 */
		STATE_UNUSE(1), STATE_USED(2), STATE_TIMEOUT(3);
		int value;

		CouponState(int i) {
			this.value = i;
		}

		public int getValue() {
			return this.value;
		}
	}

	public AVUser getUser() {
		return getAVUser("user");
	}

	public void setUser(AVUser user) {
		put("user", user);
	}

	public String getTitle() {
		return getString("title");
	}

	public void setTitle(String title) {
		put("title", title);
	}

	public int getMoney() {
		return getInt("money");
	}

	public void setTimes(int times) {
		put("times", times);
	}

	public int getTimes() {
		return getInt("times");
	}

	public void setMoney(int money) {
		put("money", money);
	}

	public int getType() {
		return getInt("type");
	}

	public void setType(int type) {
		put("type", type);
	}
	
	public Date getExpireAt() {
		return getDate("expireAt");
	}
	
	public void setExpireAt(Date expireAt) {
		put("expireAt", expireAt);
	}
	
	public String getHint() {
		return getString("hint");
	}

	public void setHint(String hint) {
		put("hint", hint);
	}

	public void setState(int state) {
		put("state", state);
	}

	public int getState() {
		return getInt("state");
	}
	
	public int getChoose() {
		return choose;
	}
	
	public void setChoose(int choose) {
		this.choose = choose;
	}
	/**
	 * Reads typeConfig.minPrice as an int and returns 0 when typeConfig or that key is absent. A
	 * JSONException is only printed, so 0 is returned then too.
	 */
	public int getTypeConfig(){
		int minPrice = 0;
		try {
			if (getJSONObject("typeConfig") != null && getJSONObject("typeConfig").get("minPrice")!=null) {
				// The stored value comes back as an Object, so it goes through toString and
				// Integer.valueOf; a stored 30 yields 30. A non-integer text such as 30.5 throws
				// NumberFormatException, which propagates because only JSONException is caught.
				minPrice = Integer.valueOf(getJSONObject("typeConfig").get("minPrice").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return minPrice;
	}
}
