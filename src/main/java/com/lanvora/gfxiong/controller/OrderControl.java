/*
 * Builds parameter maps for order-related cloud functions and sends them through AVCloudRequest
 * from a single lazily created instance. Most calls add the current user's object id, so a user
 * must be logged in first. The dry-run order call also links to local storage in PSConfig: a given
 * address is saved there, and when no address is given the saved one is used. One method queries
 * Order objects directly with their related objects included.
 */
package com.lanvora.gfxiong.controller;

import android.content.Context;
import android.text.TextUtils;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.util.AVCloudRequest;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderControl {
	/**
	 * The holder idiom gives lazy, thread-safe creation of the single instance.
	 */
	private static class SingletonHolder {
		static final OrderControl INSTANCE = new OrderControl();
	}

	public static OrderControl getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private OrderControl() {

	}

	/**
	 * Pages with cursor and count. The state filter is optional and is sent as the original
	 * string.
	 */
	public void getMyOrderList(int cursor, int count, String state,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		params.put("cursor", cursor);
		params.put("count", count);

		// An empty state, or one that parses to -1, sends no filter. For example, "2" adds state
		// "2" and "-1" adds nothing. A non-numeric string throws NumberFormatException from
		// parseInt.
		if (!TextUtils.isEmpty(state) && Integer.parseInt(state) != -1) {
			params.put("state", state);
		}

		AVCloudRequest.callFunctionInBackground("getOrderList", params, callback);
	}

	public void getOrderInfo(String id, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("orderId", id);
		params.put("userId", AVUser.getCurrentUser().getObjectId());

		AVCloudRequest.callFunctionInBackground("getOrderInfo", params, callback);
	}
	
	/**
	 * Loads the order together with its engineer, product and coupon, and also the engineer's
	 * head, so the callback can read them without further fetches.
	 */
	public void getOrderById(String id, final GetCallback<Order> callback){
		AVQuery<Order> query = AVObject.getQuery(Order.class);
		query.whereEqualTo("objectId", id);
		query.include("engineer");
		query.include("product");
		query.include("coupon");
		query.include("engineer.head");
		query.getFirstInBackground(callback);
	}
	
	/**
	 * Passes the caller's map through unchanged. The caller must supply every key the function
	 * expects.
	 */
	public void updateOrderBalance(Map<String, Object> params, FunctionCallback<HashMap<String, Object>> callback) {
		AVCloudRequest.callFunctionInBackground("updateOrderBalance", params, callback);
	}
	
	public void updateOrderCoupon(Map<String, Object> params, FunctionCallback<HashMap<String, Object>> callback) {
		AVCloudRequest.callFunctionInBackground("updateOrderCoupon", params, callback);
	}

	/**
	 * Asks "createOrderDryRun" to work out an order without placing it.
	 */
	public void getOrderInfo(Context context, AddressInfomation addressInfomation, boolean balance,
			boolean other, String couponId, int multiplier, Date appointTime, String productId,
			String engineerId, String orderId, HashMap<String, Object> options, FunctionCallback<HashMap<String, Object>> callback) {
		AddressInfomation info;

		// With no address given, the address is rebuilt from the values saved in PSConfig. The
		// "other" flag only chooses between the two saved phone and contact pairs. Name, detail
		// and coordinates always come from the same saved fields.
		if (addressInfomation == null) {
			info = new AddressInfomation();
			if (other) {
				info.setPhone(PSConfig.getInstance(context).getOrderPhoneOther());
				info.setContact(PSConfig.getInstance(context).getOrderContactOther());
			} else {
				info.setPhone(PSConfig.getInstance(context).getOrderPhone());
				info.setContact(PSConfig.getInstance(context).getOrderContact());
			}
			info.setName(PSConfig.getInstance(context).getOrderAddress());
			info.setDetail(PSConfig.getInstance(context).getOrderAddressDetail());
			info.setLatitude(PSConfig.getInstance(context).getOrderAddressLat());
			info.setLongitude(PSConfig.getInstance(context).getOrderAddressLon());
		} else {
			// A given address overwrites the saved primary phone, contact, address and
			// coordinates, so a later call with a null address reuses it. The "other" phone and
			// contact are never written here.
			info = addressInfomation;
			// 回写用户位置信息到本地
			PSConfig.getInstance(context).setOrderPhone(info.getPhone());
			PSConfig.getInstance(context).setOrderAddress(info.getName());
			PSConfig.getInstance(context).setOrderAddressDetail(info.getDetail());
			PSConfig.getInstance(context).setOrderContact(info.getContact());
			PSConfig.getInstance(context).setOrderAddressLat(info.getLatitude());
			PSConfig.getInstance(context).setOrderAddressLon(info.getLongitude());
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("balance", balance);
		// couponId and orderId are sent as given and may be null.
		params.put("couponId", couponId);
		params.put("addressInfomation", info);
		params.put("multiplier", multiplier);
		params.put("appointTime", appointTime);
		params.put("productId", productId);
		params.put("engineerId", engineerId);
		params.put("orderId", orderId);
		params.put("options", options);
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		LogUtil.d("yu", "params"+params.toString());
		AVCloudRequest.callFunctionInBackground("createOrderDryRun", params, callback);
	}
	
	public void getUserBalanceForOrder(String orderId, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		params.put("orderId", orderId);
		LogUtil.d("yu", "getUserBalanceForOrder"+params.toString());
		AVCloudRequest.callFunctionInBackground("getUserBalanceForOrder", params, callback);
	}
	
	public void updateOrderCouponAndBanlance(String orderId, String couponId, boolean balance,
			FunctionCallback<HashMap<String, Object>> callback) {
		// An empty coupon id is sent as null.
		String cId = Utils.isEmpty(couponId) ? null : couponId;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("orderId", orderId);
		params.put("couponId", cId);
		params.put("balance", balance);
		AVCloudRequest.callFunctionInBackground("updateOrder::BalanceAndCoupon", params, callback);
	}
	
	public void getOrderFreeTime(String productId, String engineerId, AVGeoPoint location, String city,
			int days, int star, int multiplier, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("productId", productId);
		params.put("engineerId", engineerId);
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		params.put("userLocation", location);
		params.put("city", city);
		params.put("days", days);
		params.put("star", star);
		// filterCurrentTime is always true for this request.
		params.put("filterCurrentTime", true);
		params.put("multiplier", multiplier);
		AVCloudRequest.callFunctionInBackground("getFreeTime", params, callback);
	}
	
	public void getAvailableEngineerList(String productId, AVGeoPoint location, String city,
			int star, Date appointTime, int multiplier, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("productId", productId);
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		params.put("userLocation", location);
		params.put("city", city);
		params.put("star", star);
		params.put("multiplier", multiplier);
		params.put("appointTime", appointTime);
		// A fixed cursor of 0 and a count of 1000 ask for everything in one page.
		params.put("cursor", 0);// 第一页
		params.put("count", 1000);
		AVCloudRequest.callFunctionInBackground("getEngineerListAvailable", params, callback);
	}

	/**
	 * Sends the comment text and numeric grade for an order, together with the engineer and the
	 * current user.
	 */
	public void saveOrderComment(String orderId, String engineerId, String content, int grade,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("orderId", orderId);
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		params.put("engineerId", engineerId);
		params.put("content", content);
		params.put("grade", grade);
		AVCloudRequest.callFunctionInBackground("orderComment", params, callback);
	}
}
