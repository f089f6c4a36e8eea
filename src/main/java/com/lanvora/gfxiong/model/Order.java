/*
 * Maps the Order class of the AVObject store: references to the user, engineer, product and
 * coupon, plus the appointment time, province, city, remark, an integer state, money fields and
 * several JSON columns. State codes are the STATE_ constants: -1 for cancel and 1 to 5 for the
 * forward steps. The location accessors read and write a column named addressGeo.
 */
package com.lanvora.gfxiong.model;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@AVClassName("Order")
public class Order extends AVObject {
	/**
	 * Cancel uses -1, which keeps it outside the 1 to 5 range of the forward steps.
	 */
	public static final int STATE_CANCEL = -1;
	public static final int STATE_CREATE = 1;
	public static final int STATE_PAY = 2;
	public static final int STATE_LEAVE = 3;
	public static final int STATE_SERVICE = 4;
	public static final int STATE_COMPLETE = 5;

	public AVUser getUser() {
		return getAVUser("user");
	}

	public void setUser(AVUser user) {
		put("user", user);
	}

	public Engineer getEngineer() {
		return getAVObject("engineer");
	}

	public void setEngineer(Engineer engineer) {
		put("engineer", engineer);
	}

	public Product getProduct() {
		return getAVObject("product");
	}

	public void setProduct(Product product) {
		put("product", product);
	}

	public Date getAppointTime() {
		return getDate("appointTime");
	}

	public void setAppointTime(Date appointTime) {
		put("appointTime", appointTime);
	}

	public String getProvince() {
		return getString("province");
	}

	public void setProvince(String province) {
		put("province", province);
	}

	public String getCity() {
		return getString("city");
	}

	public void setCity(String city) {
		put("city", city);
	}

	public String getRemark() {
		return getString("remark");
	}

	public void setRemark(String remark) {
		put("remark", remark);
	}

	public int getState() {
		return getInt("state");
	}

	public void setState(int state) {
		put("state", state);
	}

	public Coupon getCoupon() {
		return getAVObject("coupon");
	}

	public void setCoupon(Coupon coupon) {
		put("coupon", coupon);
	}

	/**
	 * pay is a Double column, while price, cost and multiplier are ints.
	 */
	public Double getPay() {
		return getDouble("pay");
	}

	public void setPay(Double pay) {
		put("pay", pay);
	}
	
	public int getPrice() {
		return getInt("price");
	}

	public void setPrice(int price) {
		put("price", price);
	}
	
	/**
	 * Read-only here, since no setter for cost is defined.
	 */
	public int getCost() {
		return  getInt("cost");
	}
	
	public int getMultiplier() {
		return getInt("multiplier");
	}

	public void setMultiplier(int multiplier) {
		put("multiplier", multiplier);
	}

	public List<HashMap<String, Integer>> getExtraPrice() {
		// Returns a new empty ArrayList when the column is unset, so callers can iterate without a
		// null check. The unchecked cast assumes each stored element is a map of String to
		// Integer.
		return getList("extraPrice")!=null?(List<HashMap<String, Integer>>) getList("extraPrice"):new ArrayList<>();
		
	}

	public void setExtraPrice(List<HashMap<String, Integer>> extraPrice) {
		put("extraPrice", extraPrice);
	}

	public JSONObject getCostDetail() {
		JSONObject costDetail = null;
		try{
			costDetail = getJSONObject("costDetail");
		}catch (Exception e){
			// Any exception while reading costDetail is turned into null, the same result as an
			// absent value.
			return  null;
		}
		return costDetail;
	}

	public void setCostDetail(JSONObject costDetail) {
		put("costDetail",costDetail);
	}
	
	public JSONObject getAddressInfomation() {
		// Unlike getCostDetail, this getter catches no exception.
		return  getJSONObject("addressInfomation");
	}

	/**
	 * The address text of older orders, stored under address.
	 */
	public String getAddress() {
		return getString("address");
	}

	public JSONObject getOptions() {
		return  getJSONObject("options");
	}

	public AVGeoPoint getLocation() {
		// Reads the addressGeo column, the same column that setLocation writes.
		return getAVGeoPoint("addressGeo");
	}
	
	public void setLocation(AVGeoPoint point) {
		put("addressGeo", point);
	}
}
