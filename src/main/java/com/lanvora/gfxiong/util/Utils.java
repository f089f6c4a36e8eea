/*
 * Static helpers used across the app: date and distance formatting, device and package queries,
 * input checks, keyboard control and a deep-link path. The deep-link path starts with
 * splitUrl2Map, which keeps a URL's query only when some value contains "$". compareBetweenMaps
 * then overwrites the user, city and coordinate entries with the current user and stored location,
 * and jointUrl rebuilds the query; replaceUrlParamsAndJoin chains all three. switchActivity routes
 * a link type to a screen or broadcast, and two of its cases first fetch product or engineer data
 * through callbacks that show and dismiss progress dialogs.
 */
package com.lanvora.gfxiong.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.FunctionCallback;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.controller.ProductControl;
import com.lanvora.gfxiong.model.EngineerInfo;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.coupon.MyCouponActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.ui.product.ProductDetailActivityNew;
import com.lanvora.gfxiong.ui.product.ProductListActivity;
import com.lanvora.gfxiong.ui.user.RegisterActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	/**
	 * Returns true only when e is null. Otherwise the error code is mapped through checkErrorStr:
	 * a known code such as 210 shows its mapped text as a toast, and any other code only logs the
	 * exception message.
	 */
	public static boolean noException(AVException e) {

		if (e != null) {
			String str = Utils.checkErrorStr(e.getCode());

			if (Utils.isEmpty(str)) {
				LogUtil.w("yu", "exception:" + e.getMessage());
			} else {
				LogUtil.w("yu", "str:" + str);
				ToastUtil.show(str);
			}
		}

		return e == null;
	}
	
	public static String object2String(Object obj) {
		String str = "";
		
		if (obj != null) {
			// String concatenation turns the object into its toString text, so a null object
			// yields "" rather than "null".
			str += obj;
		}
		
		return str;
	}

	/**
	 * @Title: Date2StringHaveTime
	 * @Description: yyyy-MM-dd HH:mm 格式
	 */
	@SuppressLint("SimpleDateFormat")
	public static String Date2StringHaveTime(Date date) {
		// A new formatter is built on each call, so no formatter state is shared between threads;
		// it uses the default locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(date);
	}

	/**
	 * @Title: Date2StringNoHaveTime
	 * @Description: yyyy-MM-dd 格式
	 */
	@SuppressLint("SimpleDateFormat")
	public static String Date2StringNoHaveTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date);
	}
	
	/**
	 * @Title: Date2StringNoHaveDate
	 * @Description: HH:mm 格式
	 */
	@SuppressLint("SimpleDateFormat")
	public static String Date2StringNoHaveDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}
	
	/**
     * 获取屏幕宽度
     * @param activity
     * @return
     */
    @SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {
    	// Returns the default display's width in pixels through the deprecated Display getter,
    	// which the annotation silences.
    	return activity.getWindowManager().getDefaultDisplay().getWidth();
    }
    
	/**
     * 获取屏幕高度
     * @param activity
     * @return
     */
    @SuppressWarnings("deprecation")
	public static int getScreenHight(Activity activity) {
    	return activity.getWindowManager().getDefaultDisplay().getHeight();
    }
    
	/**
	 * @Description : MM-dd
	 */
	@SuppressLint("SimpleDateFormat")
	public static String Date2StringMMDD(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		return sdf.format(date);
	}

	public static boolean isEmpty(String str) {
		// The literal text "null" counts as empty too, so isEmpty("null") is true while isEmpty("
		// ") is false.
		return str == null || "".equals(str) || "null".equals(str);
	}

	/**
	 * @Title: DateToWeek
	 */
	public static String DateToWeek(Date date) {
		Calendar cal = Calendar.getInstance(); // 获得一个日历
		cal.setTime(date);// 设置时间
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so Sunday reads Common.WEEK[0] and
		// Saturday reads Common.WEEK[6].
		int number = cal.get(Calendar.DAY_OF_WEEK);

		if (number >= 1 && number <= 7) {
			return Common.WEEK[number - 1];
		} else {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails, so callers get 0 instead of an exception.
		int versionCode = 0;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;

	}

	public static String getVersion(Context context) {
		try{
			PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Reached only when the package lookup throws, giving an empty version name.
		return "";
	}

	/**
	 * 判断网络是否连接
	 * @param context
	 * @return
	 */
	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		// A missing active network and a network that is present but not connected both count as
		// offline, and both show the same toast before returning false.
		if (info == null || !info.isConnected()) {
			Toast.makeText(context, "对不起，请连接网络", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	// gps功能是否开启，返回布尔类型
	public static boolean isGpsEnable(Context context) {
		LocationManager myLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Unknown codes give "", which makes noException log the message instead of showing a toast.
	 */
	public static String checkErrorStr(int aErrorCode) {

		// Every code is logged before mapping, including ones that map to "".
		LogUtil.d("yu", "aErrorCode:" + aErrorCode);

		String str = "";
		switch (aErrorCode) {
		case 0:
			str = "网络连接失败";
			break;
		case 210:
			str = "用户名和密码不匹配";
			break;
		case 211:
			str = "用户不存在";
			break;
		default:
			break;
		}

		return str;
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param context
	 */
	public static void closeSoftInputKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The context must be an Activity with a focused view, because the window token comes from
		// the current focus.
		imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus()
				.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);

	}

	/**
	 * 开启键盘
	 * 
	 * @param context
	 */
	public static void openSoftInputKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
		// already shown hides it.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

	}

	/**
	 * 获取距离
	 * @param distance 距离
	 * @return 距离 km
	 */
	public static String computeDistance(float distance) {
		
		// Exactly 1000 still reads in metres ("1000m"), and any fraction below that is dropped by
		// the int cast, so 999.9 gives "999m".
		if(distance <= 1000) {
			return (int)distance + "m";
		}
		// Above 1000 the value is shown in km with one decimal: 1234.5 becomes 1.2345 and formats
		// as "1.2km", and 1500 gives "1.5km".
		double dis = distance / 1000.0F;
		DecimalFormat decimal = new DecimalFormat("#.0");
		return decimal.format(dis) + "km";
	}
	
	/**
	 * 调起拨号
	 * @param context
	 */
	public static void gotoPhone(Context context) {
		Intent intent = new Intent();
		// ACTION_DIAL only opens the dialer with the number filled in and places no call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + "4000000000"));
		context.startActivity(intent);
	}
	
	/**
	 * 去掉 +86、17951、17909、12593 等前缀
	 * @param strPhoneNumber
	 * @return
	 */
	public static String getPhoneNumber(String strPhoneNumber) {
		
		// A null input gives "", and any other input is returned unchanged unless one known prefix
		// matches.
		String strNumber = strPhoneNumber == null ? "" : strPhoneNumber;
		
		if(strPhoneNumber != null) {
			if(strPhoneNumber.startsWith("+86")) {
				// Only one prefix is removed: "+8613812345678" becomes "13812345678", and "17951"
				// followed by a number loses just those five digits.
				strNumber = strPhoneNumber.substring(3);
			}else if(strPhoneNumber.startsWith("17951") || strPhoneNumber.startsWith("17909") || strPhoneNumber.startsWith("12593")) {
				strNumber = strPhoneNumber.substring(5);
			}
		}
		
		return strNumber;
	}
	
	public static boolean isPhoneNum(String mobiles){
		// matches() needs the whole string to fit: eleven digits, starting with 1 and then one of
		// 3, 4, 5, 7 or 8, so "13812345678" passes and "+8613812345678" fails.
		String telRegex = "[1][34578]\\d{9}";
		if (Utils.isEmpty(mobiles)) return false; 
		else return mobiles.matches(telRegex);
	}
	
	public static String getChannelStr(Context context){
		String channelStr = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Reads the channel value from the application's meta-data; if the package lookup
			// throws, "" is returned.
			channelStr =appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelStr;
	}
	
	//列表是否为空
	public static boolean listIsEmpty(List<?> list){
		return list == null || list.size() == 0;
	}
	
	//判断用户是否已登陆
	public static boolean checkUserAndGoToRegisterActivity(Context context){
		
		if (AVUser.getCurrentUser() == null) {
			Intent intent = new Intent(context, RegisterActivity.class);
			// Starting an activity from a context that is not an Activity needs
			// FLAG_ACTIVITY_NEW_TASK, or Android refuses the launch.
			if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			// False means no user is logged in and the register screen has already been started,
			// so callers should stop their action.
			return false;
		}
		return true;
	}
	
	/**
	 * @Title: splitUrl2Map(分割url返回mAp)
	 * @param urlStr
	 * @return Map
	 */
	public static Map splitUrl2Map(String urlStr) {
		Map urlParamsMap = null;
		if (urlStr == null) {
			return null;
		}
		if(!urlStr.contains("?")){
			return null;
		}
		// Everything after the first "?" is the query; for "a/b?x=$uid&y=" it is "x=$uid&y=".
		String subStr = urlStr.substring(urlStr.indexOf("?") + 1, urlStr.length());
		String[] subArray = subStr.split("&");
		if (subArray == null || subArray.length == 0) {
			return null;
		}

		boolean isIncloud$ = false;
		urlParamsMap = new HashMap();
		for (int i = 0; i < subArray.length; i++) {

			// A pair without "=", with an empty value, or with more than one "=" (such as "k=v=w")
			// is stored with an empty value. A repeated key keeps its last value.
			String[] subArrayD = subArray[i].split("=");

			if (subArrayD.length == 2 && !TextUtils.isEmpty(subArrayD[1])) {
				urlParamsMap.put(subArrayD[0], subArrayD[1]);
			} else {
				urlParamsMap.put(subArrayD[0] , "");
			}
			// The map is kept only if at least one non-empty value contains "$". For
			// "a/b?x=$uid&y=" the result is {x="$uid", y=""}, while "a/b?x=1" gives null.
			if (subArrayD.length == 2 && !TextUtils.isEmpty(subArrayD[1]) && subArrayD[1].contains("$")) {
				isIncloud$ = true;
			}
		}
		
		//没有含$的参数值时返回null
		if(!isIncloud$){
			urlParamsMap = null;
		}

		return urlParamsMap;
	}
	
	/**
	 * @Title: compareBetweenMaps(替换url中参数)
	 */
	public static void compareBetweenMaps(Context mContext,
			Map fromUrlMap) {
		
		// These local values replace the matching URL parameters; without a logged-in user the
		// user entries become empty strings.
		Map<String , String> locaMap = new HashMap<String, String>();
		if(AVUser.getCurrentUser() != null){
			locaMap.put("userId", AVUser.getCurrentUser().getObjectId());
			locaMap.put("userName", AVUser.getCurrentUser().getUsername());
		}else{
			locaMap.put("userId", "");
			locaMap.put("userName", "");
		}
		locaMap.put("city", PSConfig.getInstance(mContext).getCity());
		locaMap.put("longitude", "" + PSConfig.getInstance(mContext).getLongitude());
		locaMap.put("latitude", "" + PSConfig.getInstance(mContext).getLatitude());

		// The local map is built first, but a null URL map only triggers the error toast and the
		// method returns without changes.
		if (fromUrlMap == null) {
			ToastUtil.show("url参数错误");
			return;
		}

		Iterator iter = fromUrlMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();

			//优先级最高 ：
			if(key.equals("userId") || key.equals("city") || key.equals("longitude") || key.equals("latitude") || key.equals("userName")){
				// put on a key that is already present only replaces the value and does not change
				// the map's structure, so the running iterator stays valid.
				fromUrlMap.put(key, locaMap.get(key));
				continue;
			}
			
			//如果外面没传值 ，取内面的值
			if (locaMap.containsKey(key)&& TextUtils.isEmpty(value)) {
				fromUrlMap.put(key, locaMap.get(key));
			}
		}
	}
	
	/**
	 * @Title: jointUrl(拼接url)
	 * @param urlMap
	 * @param intentUrl
	 * @return String
	 */
	public static String jointUrl(Map urlMap,
			String intentUrl) {

		StringBuffer urlBuffer = null;
		if(intentUrl.contains("?")){
			String subStr =  intentUrl.substring(0,intentUrl.indexOf("?") + 1);
			urlBuffer = new StringBuffer(subStr);
		}
		
		Iterator iterator = urlMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();

			String value = (String) urlMap.get(key);
			// Pairs follow the map's iteration order, not the original query order, and each value
			// is appended as it is, without encoding.
			urlBuffer = urlBuffer.append(key + "=" + value + "&");
		}

		String allStr = urlBuffer.toString();
        // Drops the trailing "&", so {a="1", b="u1"} gives a URL ending in "?a=1&b=u1" (or
        // "b=u1&a=1", depending on map order).
        return allStr.substring(0, allStr.length() - 1);
	}

	/**
	 * @Title: replaceUrlParamsAndJoin(替换url中参数及拼接)
	 * @param mContext
	 * @param intentUrl
	 * @return String
	 */
	public static String replaceUrlParamsAndJoin(Context mContext,
			String intentUrl) {
		
		String mUrl;
		
		//获取原先参数
		Map<String, String> urlMap = splitUrl2Map(intentUrl);
		// A null map means there is no query or no "$" value, and the URL is returned unchanged.
		if(urlMap != null){

			compareBetweenMaps(mContext, urlMap);
			
			mUrl = jointUrl(urlMap,intentUrl);
		}else{
			mUrl = intentUrl;
		}
		
		return mUrl;
			
	}
	
	public static String breakUrl(String url) {
		return url.substring(url.lastIndexOf("/") + 1, url.indexOf("?"));
	}
	
	/**
	 * @param mContext 当前context 
	 * @param activityType 
	 * @param params 参数
	 */
	public static void switchActivity(Context mContext , String activityType , String params){
		
		LogUtil.d("yu", "activityType="+activityType +"==params=="+params);
		
		// Each link type either starts a screen with params, broadcasts an action for a fragment
		// to handle, or fetches data first; unknown types do nothing.
		switch (activityType) {
		case "productList":
			Intent intent = new Intent(mContext, ProductListActivity.class).putExtra("difftoactivity", params);
			mContext.startActivity(intent);
			break;
		case "product":
			findProductList(mContext,params);
			break;
		case "engineerList":
			Intent intent1 = new Intent();
			intent1.setAction("toenginnerfragment");
			mContext.sendBroadcast(intent1);
			break;
		case "engineerInfo":
			
			// splitUrl2Map returns null when no query value contains "$", so this link must carry
			// at least one such value or the error toast is shown.
			Map baseIntentMap = Utils.splitUrl2Map(params);
			if (baseIntentMap == null) {
				ToastUtil.show("url参数错误");
				break;
			}
			
			Intent intent2 = new Intent(mContext, EngineerDetailActivity.class).putExtra("toengnnerinfo",(String)baseIntentMap.get("eid"));
			mContext.startActivity(intent2);
			
			break;
		case "getCouponList":
			Intent intent3 = new Intent(mContext, MyCouponActivity.class).putExtra("difftoactivity", params);
			mContext.startActivity(intent3);
			break;
		case "createOrder":
			
			getEngineerInfo(mContext ,params);
			
			break;
		case "getOrderList":
			
			Map<String, Object> baseIntentMap1 = Utils.splitUrl2Map(params);
			// compareBetweenMaps shows the parameter-error toast itself when the map is null, so
			// this case simply breaks.
			Utils.compareBetweenMaps(mContext, baseIntentMap1);
			if (baseIntentMap1 == null) {
				break;
			}
			
			Intent intent5 = new Intent();
			intent5.setAction("toorderfragment");
			intent5.putExtra("state", (String)baseIntentMap1.get("state"));
			mContext.sendBroadcast(intent5);
			break;
			
		default:
			break;
		}
		
		
	}

	private static void getEngineerInfo(final Context mContext, String params) {
		
		// The parameters are substituted before they are read, so city comes from stored config
		// rather than from the link.
		Map<String, Object> baseIntentMap = Utils.splitUrl2Map(params);
		Utils.compareBetweenMaps(mContext, baseIntentMap);
		if (baseIntentMap == null) {
			return;
		}
		// Declared final so the callbacks can fill and read these; gradedPrice receives the
		// product's price list before the order screen starts.
		final ArrayList<Integer> gradedPrice = new ArrayList<Integer>();
			
		final Product item = new Product();
		
		final String eid = (String)baseIntentMap.get("eid");
		final String city = (String)baseIntentMap.get("city");
		final String pid = (String)baseIntentMap.get("productId");
		final String multiplier = (String)baseIntentMap.get("multiplier");
		
		// The cast needs an Activity context; the dialog is dismissed on every path of the product
		// callback.
		final ProgressDialog mProgress = ProgressUtil.showDialog((Activity)mContext, mContext.getString(R.string.loading));
		ProductControl.getProductInfo(city, pid, new FunctionCallback<HashMap<String, Object>>() {

			@Override
			public void done(HashMap<String, Object> result, AVException exception) {

				// With a null result the exception is never checked, so the dialog is dismissed
				// without any toast.
				if (result != null) {

					if (!Utils.noException(exception)) {
						ProgressUtil.dismissDialog(mProgress);
						return;
					}
					// A status of 0 means success; any other status shows the server's message as
					// a toast.
					if (Integer.parseInt(result.get("status").toString()) == 0) {

						AVUtils.copyPropertiesFromMapToAVObject(result, item);
						HashMap<String, Object> displayConfig = (HashMap<String, Object>) (result
								.get("displayConfig"));
						// Prices and available levels come from the nested displayConfig map, not
						// from the top level of the result.
						item.setGradedPrice((ArrayList<Integer>) displayConfig.get("price"));
						item.setAvailableGrade((ArrayList<Integer>) displayConfig.get("levels"));

						gradedPrice.addAll(item.getGradedPrice());

						// With an engineer id the engineer is fetched before the order screen
						// opens, and that engineer's star rating is passed along. Without one the
						// screen opens at once with productFlag true and a star of 0.
						if (!TextUtils.isEmpty(eid)) {
							
							final ProgressDialog mProgress1 = ProgressUtil.showDialog((Activity)mContext, mContext.getString(R.string.loading));
							EngineerControl.getInstance().getEngineerInfo(city, eid,
									new FunctionCallback<HashMap<String, Object>>() {// 获取工程师信息

										@Override
										public void done(
												HashMap<String, Object> result,
												AVException exception) {

											if (!Utils.noException(exception)) {																
												ProgressUtil.dismissDialog(mProgress1);
												return;
											}
											
											EngineerInfo mEngineerInfo = ParseUtil
													.getEngineerInfo(result);
											
											if(mEngineerInfo != null){
												System.out.println("==pid="+pid+"eid=="+eid);
												
												// The multiplier text is trimmed before parsing, so
												// " 2" gives 2.
												int multilpier = Integer.valueOf(multiplier.trim());
												
												Intent intent = new Intent(mContext,
														OrderInfoActivity.class);
												intent.putExtra("productId", pid);
												intent.putIntegerArrayListExtra("productPrice", gradedPrice);											
												intent.putExtra("engineerId", eid);
												intent.putExtra("multiplier", multilpier);
												intent.putExtra("engineerStar", mEngineerInfo.getStar());

												mContext.startActivity(intent);
											}
											ProgressUtil.dismissDialog(mProgress1);
											
										}
							});
							
						}else{

							int multilpierNum = Integer.valueOf(multiplier.trim());
							
							Intent intent = new Intent(mContext,
									OrderInfoActivity.class);
							intent.putExtra("productId", pid);
							intent.putExtra("productFlag", true);
							LogUtil.d("yu", "gradedPrice="+gradedPrice.toString());
							intent.putIntegerArrayListExtra("productPrice", gradedPrice);
							intent.putExtra("engineerStar", 0);
							intent.putExtra("multiplier", multilpierNum);
							mContext.startActivity(intent);
						}

					} else {
						ToastUtil.show(result.get("message").toString());
					}
					// The first dialog closes as soon as the engineer request is sent; the second
					// dialog covers the wait for it.
					ProgressUtil.dismissDialog(mProgress);
				}else{
					ProgressUtil.dismissDialog(mProgress);
				}
				

			}

		});

	}

	private static void findProductList(final Context mContext,String returnUrl) {
		
		// The dialog is shown before parsing, so the null-map path must dismiss it before
		// returning.
		final ProgressDialog mProgress = ProgressUtil.showDialog((Activity)mContext, mContext.getString(R.string.loading));
		
		Map<String, Object> baseIntentMap = Utils.splitUrl2Map(returnUrl);
		Utils.compareBetweenMaps(mContext, baseIntentMap);
		if (baseIntentMap == null) {
			ProgressUtil.dismissDialog(mProgress);
			return;
		}
		
		ProductControl.getProductInfo((String)baseIntentMap.get("city"), (String)baseIntentMap.get("productId"), new FunctionCallback<HashMap<String, Object>>() {

			@Override
			public void done(HashMap<String, Object> result, AVException exception) {
				
				if (result != null) {
					
					if (!Utils.noException(exception)) {
						ProgressUtil.dismissDialog(mProgress);
						return;
					}
					
					LogUtil.d("yu", "json:"+result.toString());
					if (Integer.parseInt(result.get("status").toString()) == 0) {
						
						Product item = new Product();
						AVUtils.copyPropertiesFromMapToAVObject(result, item);
						
						HashMap<String, Object> displayConfig = (HashMap<String, Object>) (result
								.get("displayConfig"));
						item.setGradedPrice((ArrayList<Integer>) displayConfig.get("price"));
						item.setAvailableGrade((ArrayList<Integer>) displayConfig.get("levels"));
						
						// The whole product, including the graded prices and levels just set,
						// travels to the detail screen as a Bundle.
						Intent intent = new Intent(mContext, ProductDetailActivityNew.class)
						.putExtras(item.toBundle());
						mContext.startActivity(intent);
						
					} else {
						ToastUtil.show(result.get("message").toString());
					}
					ProgressUtil.dismissDialog(mProgress);
				}else {
					ProgressUtil.dismissDialog(mProgress);
				}
				
			}

			});

	}
	
	/**
	 * Returns true if any character in str lies between U+4E00 and U+9FA5; find() searches
	 * anywhere, so "abc中" is true and "abc" is false.
	 */
	public static boolean gbk(String str){
		  String regEx = "[\u4e00-\u9fa5]"; 
		  Pattern pat = Pattern.compile(regEx);  
		  Matcher matcher = pat.matcher(str);
		  boolean flg = false;  
		  if (matcher.find()) 
		   flg = true;  
		  return flg;
		}
	
}
