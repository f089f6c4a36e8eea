/*
 * Holds public static final keys: string literals naming operations such as creating orders,
 * reading balances or coupons and querying engineers, plus one int COUNT. Being compile-time
 * constants, they are inlined into each class that reads them, so changing a value means
 * recompiling those classes too.
 */
package com.lanvora.gfxiong.util;

public class Const
{
	public static final String COUPON_ACTIVE = "couponActive";// 优惠券
	public static final String RECHARGE_ACTIVE = "rechargeActive";// 储值
	/**
	 * The value "updateOrder" is a prefix of the values of the next four keys except
	 * RENEWAL_ORDER, so matching keys by startsWith instead of equals would not tell them apart.
	 */
	public static final String UPDATE_ORDER = "updateOrder";
	public static final String UPDATE_ORDER_COUPON = "updateOrderCoupon";
	/**
	 * Unlike its neighbours this value contains a "::" separator.
	 */
	public static final String UPDATE_BALANCE_AND_COUPON = "updateOrder::BalanceAndCoupon";
	public static final String RENEWAL_ORDER = "renewalOrder";
	public static final String UPDATE_ORDER_BALANCE = "updateOrderBalance";

	/**
	 * 整个项目中keys
	 */
	public static final String GET_ENGINEER_LIST_AVAILABLE = "getEngineerListAvailable";	
	public static final String GET_ENGINEER_INFO_LIST = "getEngineerInfoList";
	public static final String GET_ENGINEER_INFO = "getEngineerInfo";
	public static final String CREATE_ORDER_DRY_RUN = "createOrderDryRun";
	/**
	 * The value, updateOrderStateUserCancel, differs from the constant's name.
	 */
	public static final String CANCEL_ORDER = "updateOrderStateUserCancel";
	public static final String JUDGE_ENGINEER_TIME ="judgeEngineerTime";
	public static final String CREATE_RECHARGE = "createRecharge";
	public static final String GET_USER_BALANCE = "getUserBalance";
	public static final String CREATE_ORDER = "createOrder";
	public static final String GET_USER_BALANCE_FOR_ORDER = "getUserBalanceForOrder";
	public static final String GET_COUPON_LIST_AVAILABLE = "getCouponListAvailable";
	public static final String GET_COUPON_LIST = "getCouponList";
	public static final String GET_ENGINEER_COMMENT_LIST = "getEngineerCommentList";
	public static final String ORDER_COMMENT = "orderComment";
	public static final String GET_ORDER_LIST = "getOrderList";
	public static final String GET_ORDER_INFO = "getOrderInfo";
	public static final String GET_SUPPORT_CITY_LIST = "getSupportCityList";
	/**
	 * The value adds "Info" to what the name suggests.
	 */
	public static final String SAVE_USER_ADDRESS = "saveUserAddressInfo";
	public static final String GET_USER_ADDRESS_LIST = "getUserAddressList";
	public static final String GET_CHARGE_PRICE_LIST = "getChargePriceList";
	public static final String GET_FREE_TIME = "getFreeTime";
	public static final String GET_PRODUCT_LIST = "getProductList";
	public static final String GET_ENGINEER_LIST = "getEngineerList";

	/**
	 * COUNT is the only non-String constant.
	 */
	public static final int COUNT  = 30;
}
