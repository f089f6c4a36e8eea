/*
 * Runs the client's user, login, SMS and coupon operations as static asynchronous calls. Most
 * methods build a parameter map and pass it by function name to
 * AVCloudRequest.callFunctionInBackground. queryUser, reqUser, saveUser and simulationLogin call
 * the AVUser and AVQuery SDK directly. The class keeps no state, and results reach the caller only
 * through the supplied callback. Methods that read AVUser.getCurrentUser() call getObjectId() on
 * it with no check, so they expect a logged-in user.
 */
package com.lanvora.gfxiong.controller;

import android.content.Context;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SaveCallback;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.util.AVCloudRequest;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserControl {

	/**
	 * @Description:得到用户的优惠券列表（最多1000条）
	 */
	public static void getUserCoupon(
			Map<String, Object> baseMap,
			FunctionCallback<HashMap<String, Object>> callback) {
		// Any count the caller set is overwritten, so every request asks for up to 1000 coupons,
		// and the caller's map is changed in place.
		baseMap.put("count", 1000);
		LogUtil.d("yu", "baseMap===" + baseMap.toString());
		AVCloudRequest.callFunctionInBackground("getCouponList", baseMap, callback);
	}

	/**
	 * @Description:激活优惠券
	 */
	public static void getCouponActive(String code,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		params.put("code", code);
		AVCloudRequest.callFunctionInBackground("couponActive", params, callback);
	}

	/**
	 * @Description:获得我的可用优惠券
	 */
	public static void getMyAvailableCoupon(Context context, boolean isOtherUser, int multiplier,
			Date appointTime, String productId, String engineerId,
			String orderId, String couponId,
			HashMap<String, Object> options,
			FunctionCallback<HashMap<String, Object>> callback) {
		// Empty ids become null, so the cloud function gets null instead of an empty string;
		// Utils.isEmpty decides what counts as empty.
		if (Utils.isEmpty(couponId))
			couponId = null;
		if (Utils.isEmpty(orderId))
			orderId = null;

		AddressInfomation orderAddress = new AddressInfomation();
		// Contact and phone come from the settings for another person when the order is for
		// someone else, otherwise from the user's own settings; the address fields below are the
		// same in both cases.
		if (isOtherUser) {
			orderAddress.setPhone(PSConfig.getInstance(context).getOrderPhoneOther());
			orderAddress.setContact(PSConfig.getInstance(context).getOrderContactOther());
		} else {
			orderAddress.setPhone(PSConfig.getInstance(context).getOrderPhone());
			orderAddress.setContact(PSConfig.getInstance(context).getOrderContact());
		}

		orderAddress.setName(PSConfig.getInstance(context).getOrderAddress());
		orderAddress.setDetail(PSConfig.getInstance(context).getOrderAddressDetail());
		orderAddress.setLatitude(PSConfig.getInstance(context).getOrderAddressLat());
		orderAddress.setLongitude(PSConfig.getInstance(context).getOrderAddressLon());

		// Every key is put even when its value is null, so the function always receives the same
		// set of keys.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("addressInfomation", orderAddress);
		params.put("multiplier", multiplier);
		params.put("appointTime", appointTime);
		params.put("productId", productId);
		params.put("engineerId", engineerId);
		params.put("orderId", orderId);
		params.put("couponId", couponId);
		params.put("options", options);
		params.put("userId", AVUser.getCurrentUser().getObjectId());

		LogUtil.d("yu", "可用优惠券==" + params.toString());

		AVCloudRequest.callFunctionInBackground("getCouponListAvailable", params, callback);
	}

	/**
	 * @Description:得到用户账户余额
	 */
	public static void getUserBalance(FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AVUser.getCurrentUser().getObjectId());
		AVCloudRequest.callFunctionInBackground("getUserBalance", params, callback);
	}

	/**
	 * Matches on username, which reqUser sets to the phone number, and passes only the first match
	 * to the callback.
	 */
	public static void queryUser(String phoneNumber, GetCallback<AVUser> callback) {
		AVQuery<AVUser> query = AVObject.getQuery(AVUser.class);
		query.whereEqualTo("username", phoneNumber);
		query.getFirstInBackground(callback);
	}

	/**
	 * 设置并保存模拟新用户的信息，密码为空时使用默认密码
	 * 
	 * @param context
	 * @param user
	 * @param city
	 * @param phoneNumber
	 * @param password
	 * @param callback
	 */
	public static void reqUser(Context context, AVUser user, String city, String phoneNumber,
			String password, SaveCallback callback) {
		// An empty password is replaced by a fixed default, the same one simulationLogin uses, so
		// a user saved here with no password can later log in there with an empty pwd.
		if (Utils.isEmpty(password))
			password = "QQQQQQ";
		user.setUsername(phoneNumber);
		user.setPassword(password);
		user.setMobilePhoneNumber(phoneNumber);
		user.put("city", city);
		// reqUser and saveUser set source to 1, while userRegister sends 3.
		user.put("source", 1);
		user.put("channel1", Utils.getChannelStr(context));
		// The fields are set on the caller's user object before the save starts, so they stay set
		// even if the save fails.
		user.saveInBackground(callback);
	}

	/**
	 * 通过云函数注册用户
	 * 
	 * @param userName
	 * @param city
	 * @param callback
	 */
	public static void userRegister(String userName, String city,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", userName);
		params.put("source", 3);
		params.put("city", city);
		AVCloudRequest.callFunctionInBackground("userRegister", params, callback);
	}

	public static void saveUser(SaveCallback callback) {
		AVUser.getCurrentUser().put("source", 1);
		AVUser.getCurrentUser().saveInBackground(callback);
	}

	/**
	 * 模拟登录，密码为空时使用默认密码
	 * 
	 * @param userName
	 * @param pwd
	 * @param callback
	 */
	public static void simulationLogin(String userName, String pwd, LogInCallback<AVUser> callback) {
		String password;
		if (Utils.isEmpty(pwd)) {
			password = "QQQQQQ";
		} else {
			password = pwd;
		}
		AVUser.logInInBackground(userName, password, callback);
	}

	/**
	 * 验证短信验证码
	 * 
	 * @param phone
	 * @param code
	 * @param callback
	 */
	public static void verifySmsCode(String phone, String code,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("code", code);
		// Verify and Send are two functions under one mobilePhoneVerify name, and both take the
		// phone under the same key.
		AVCloudRequest.callFunctionInBackground("mobilePhoneVerify::Verify", params, callback);
	}

	/**
	 * 获取短信验证码
	 * 
	 * @param phone
	 * @param type
	 * @param callback
	 */
	public static void sendGetSmsCode(String phone, String type,
			FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("type", type);
		AVCloudRequest.callFunctionInBackground("mobilePhoneVerify::Send", params, callback);
	}
}
