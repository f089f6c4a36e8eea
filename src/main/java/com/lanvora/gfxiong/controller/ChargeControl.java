/*
 * Wraps the recharge back-end calls behind one lazily created singleton. Two calls go to named
 * cloud functions through AVCloudRequest, and one queries the Recharge class directly. Results
 * come back only through the callbacks passed in.
 */
package com.lanvora.gfxiong.controller;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.model.Recharge;
import com.lanvora.gfxiong.util.AVCloudRequest;

import java.util.HashMap;
import java.util.Map;

public class ChargeControl {
	/**
	 * The holder class is only loaded on the first getInstance call, so the instance is created
	 * lazily and the JVM's class initialisation makes creation thread-safe.
	 */
	private static class SingletonHolder {
		static final ChargeControl INSTANCE = new ChargeControl();
	}

	public static ChargeControl getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private ChargeControl() {

	}

	public void findChargePriceList(FunctionCallback<HashMap<String, Object>> callback) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		AVCloudRequest.callFunctionInBackground("getChargePriceList", parameters, callback);
	}
	
	/**
	 * The price id is sent under the key "type", together with the current user's object id. A
	 * user must be logged in, or getCurrentUser() returns null and this throws.
	 */
	public void saveRecharge(String aChargePriceId, FunctionCallback<HashMap<String, Object>> callback) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("type", aChargePriceId);
		parameters.put("user", AVUser.getCurrentUser().getObjectId());
		
		AVCloudRequest.callFunctionInBackground("createRecharge", parameters, callback);
	}
	
	/**
	 * The query matches on objectId and hands the first match, or the error, to the callback.
	 */
	public void findRechargeById(String aObjectId, GetCallback<Recharge> callback) {
		AVQuery<Recharge> query = AVObject.getQuery(Recharge.class);
		query.whereEqualTo("objectId", aObjectId);
		query.getFirstInBackground(callback);
	}	
}
