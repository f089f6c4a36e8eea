/*
 * Turns its arguments into the parameter map of a named cloud function. It hands that map and the
 * caller's callback to AVCloudRequest.callFunctionInBackground, so results arrive only through the
 * callback. The two list calls share locationParams, which also adds the current user's id; the
 * free-time check adds that id too. The class keeps no state.
 */
package com.lanvora.gfxiong.controller;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.util.AVCloudRequest;
import com.lanvora.gfxiong.util.Const;

import java.util.HashMap;
import java.util.List;

/**
 * Holder-idiom singleton for the engineer cloud functions. None of them needs a logged-in user;
 * userId is sent as null without one.
 */
public class EngineerControl {
	private static class SingletonHolder {
		/**
		 * Created when SingletonHolder is first loaded, that is on the first getInstance call. The
		 * JVM runs that class initialisation only once, even across threads.
		 */
		static final EngineerControl INSTANCE = new EngineerControl();
	}

	public static EngineerControl getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Private, so the holder's instance is the only one.
	 */
	private EngineerControl() {

	}

	/**
	 * The city's engineers. point is the user's location and may be null.
	 */
	public void getEngineerList(String city, AVGeoPoint point, FunctionCallback<HashMap<String, Object>> callback) {
		AVCloudRequest.callFunctionInBackground(Const.GET_ENGINEER_LIST, locationParams(city, point), callback);
	}

	/**
	 * The engineers this user has booked before, in the same shape as getEngineerList.
	 */
	public void getUserUseEngineerList(String city, AVGeoPoint point, FunctionCallback<HashMap<String, Object>> callback) {
		// The function name is written out here, and it must match the cloud function's name
		// exactly.
		AVCloudRequest.callFunctionInBackground("getUserUseEngineerList", locationParams(city, point), callback);
	}

	public void getEngineerInfo(String city, String engineerId, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		params.put("engineerId", engineerId);
		AVCloudRequest.callFunctionInBackground(Const.GET_ENGINEER_INFO, params, callback);
	}

	/**
	 * The answer lists the engineers in the order of the ids.
	 */
	public void getEngineerInfoList(List<String> engineerIds, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("engineerIds", engineerIds);
		AVCloudRequest.callFunctionInBackground(Const.GET_ENGINEER_INFO_LIST, params, callback);
	}

	/**
	 * all is passed through unchanged as the "all" key.
	 */
	public void getEngineerCommentList(String engineerId, boolean all, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("engineerId", engineerId);
		// The boolean is boxed into the map as a Boolean.
		params.put("all", all);
		AVCloudRequest.callFunctionInBackground(Const.GET_ENGINEER_COMMENT_LIST, params, callback);
	}

	/**
	 * Asks whether the engineer has room for the product times multiplier within the next days;
	 * status 0 means yes.
	 */
	public void getEngineerHasFreeTime(int days, int multiplier, String engineerId, String productId,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// For example, days 3 and multiplier 2 send {"days":3, "multiplier":2, ...} with the two
		// ids and userId.
		params.put("days", days);
		params.put("multiplier", multiplier);
		params.put("engineerId", engineerId);
		params.put("productId", productId);
		params.put("userId", currentUserId());
		AVCloudRequest.callFunctionInBackground(Const.JUDGE_ENGINEER_TIME, params, callback);
	}

	private HashMap<String, Object> locationParams(String city, AVGeoPoint point) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		// A null point is still put, so the key is present with a null value.
		params.put("userLocation", point);
		params.put("userId", currentUserId());
		return params;
	}

	private String currentUserId() {
		// With no logged-in user this yields null, so "userId" is sent with a null value rather
		// than left out.
		return AVUser.getCurrentUser() != null ? AVUser.getCurrentUser().getObjectId() : null;
	}
}
