/*
 * Static helpers for product data: one direct query for a single Product with its images included,
 * and cloud-function calls for the product list and for product info by city.
 */
package com.lanvora.gfxiong.controller;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.util.AVCloudRequest;

import java.util.HashMap;
import java.util.Map;

public class ProductControl {
	/**
	 * Including titleImage and image brings those related objects back together with the product.
	 * The first object whose objectId matches is passed to the callback.
	 */
	public static void getProductDetail(String id, final GetCallback<Product> callback) {
		AVQuery<Product> query = AVObject.getQuery(Product.class);
		query.whereEqualTo("objectId", id);
		query.include("titleImage");
		query.include("image");
		query.getFirstInBackground(callback);
	}

	/**
	 * Passes the caller's map to "getProductList" unchanged, so any filters the function accepts
	 * can be supplied.
	 */
	public static void getProductList(Map<String, Object> baseMap, FunctionCallback<HashMap<String, Object>> callback) {
		AVCloudRequest.callFunctionInBackground("getProductList", baseMap, callback);
	}

	/**
	 * Same as getProductList(Map, callback) with only the city.
	 */
	public static void getProductList(String city, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		getProductList(params, callback);
	}

	/**
	 * Both city and productId are sent, so product info is asked for per city.
	 */
	public static void getProductInfo(String city, String productId, FunctionCallback<HashMap<String, Object>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", city);
		params.put("productId", productId);
		AVCloudRequest.callFunctionInBackground("getProductInfo", params, callback);
	}
}
