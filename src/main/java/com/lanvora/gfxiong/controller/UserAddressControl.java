/*
 * Static helpers for the current user's saved addresses. All but one send the logged-in user's
 * object id to a named cloud function. updateUserAddress(UserAddress, SaveCallback) saves the
 * object directly instead. Every method needs a logged-in user, except that direct save.
 */
package com.lanvora.gfxiong.controller;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.util.AVCloudRequest;
import com.lanvora.gfxiong.util.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UserAddressControl {
	/**
	 * The user id is logged before the request is sent.
	 */
	public static void getUserAddressList(FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AVUser.getCurrentUser().getObjectId());
		LogUtil.d("yu", "userid=="+ AVUser.getCurrentUser().getObjectId());
		AVCloudRequest.callFunctionInBackground("getUserAddressList", map, callback);
	}
	
	/**
	 * Latitude and longitude are boxed Doubles, so null values go into the map as they are.
	 */
	public static void saveUserAddress(String address, String detail, Double lat, Double lon, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AVUser.getCurrentUser().getObjectId());
		map.put("address", address);
		map.put("detail", detail);
		map.put("latitude", lat);
		map.put("longitude", lon);
		AVCloudRequest.callFunctionInBackground("saveUserAddressInfo", map, callback);
	}
	
	/**
	 * Stamps orderBy with the current time on the object the caller holds, then saves that object
	 * itself rather than calling a cloud function.
	 */
	public static void updateUserAddress(UserAddress userAddress, SaveCallback callback) {
		userAddress.setOrderBy(new Date());
		userAddress.saveInBackground(callback);
	}
	
	/**
	 * This overload only names the address by id and leaves the change to the "updateUserAddress"
	 * function.
	 */
	public static void updateUserAddress(String addressId, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AVUser.getCurrentUser().getObjectId());
		map.put("addressId", addressId);
		AVCloudRequest.callFunctionInBackground("updateUserAddress", map, callback);
	}
	
	/**
	 * The whole list of ids is sent under the singular key "addressId", so one request covers
	 * several addresses.
	 */
	public static void deleteUserAddress(List<String> addressIds, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AVUser.getCurrentUser().getObjectId());
		map.put("addressId", addressIds);
		AVCloudRequest.callFunctionInBackground("delUserAddressInfo", map, callback);
	}
}
