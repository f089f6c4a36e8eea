// Part of the stand-in for the app's cloud backend: the user's coupons, their activation and which
// of them an order can use.
package com.avos.avoscloud.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Coupon states: 1 unused, 2 used, 3 expired; an unused coupon past its expireAt counts as
 * expired. A coupon without a user is bound to one by its activeCode. While an unpaid order holds a
 * coupon, no other order can use it.
 */
final class CouponFunctions {
    private CouponFunctions() {
    }

    static void register() {
        Backend.define("getCouponList", CouponFunctions::getCouponList);
        Backend.define("couponActive", CouponFunctions::couponActive);
        Backend.define("getCouponListAvailable", CouponFunctions::getCouponListAvailable);
    }

    /** The coupon's state, 3 for an unused one past its expireAt. */
    static int state(Map<String, Object> coupon) {
        int state = (int) Backend.number(coupon.get("state"));
        Object expireAt = coupon.get("expireAt");
        return state == 1 && expireAt instanceof Date && ((Date) expireAt).getTime() < System.currentTimeMillis()
                ? 3 : state;
    }

    static double minPrice(Map<String, Object> coupon) {
        Object config = coupon.get("typeConfig");
        return config instanceof Map ? Backend.number(((Map<?, ?>) config).get("minPrice")) : 0;
    }

    /** True when an unpaid order other than exceptOrderId holds the coupon. */
    private static boolean held(Object couponId, String exceptOrderId) {
        for (Map<String, Object> order : Backend.rows("Order")) {
            if (couponId.equals(order.get("coupon")) && Backend.number(order.get("state")) == 1
                    && !order.get("objectId").equals(exceptOrderId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Why the user cannot use the coupon on an order whose full amount is full (null when it can):
     * not the user's, not unused, held by another unpaid order than orderId, or full below its
     * minPrice.
     */
    static String problem(Map<String, Object> coupon, String userId, double full, String orderId) {
        if (coupon == null || userId == null || !userId.equals(coupon.get("user"))) {
            return "优惠券不存在";
        }
        if (state(coupon) != 1) {
            return "优惠券已使用或已过期";
        }
        if (held(coupon.get("objectId"), orderId)) {
            return "优惠券已被其他订单使用";
        }
        if (full < minPrice(coupon)) {
            return "订单金额未满" + Backend.numberValue(minPrice(coupon)) + "元，不能使用该优惠券";
        }
        return null;
    }

    /** A coupon as the app reads it (CouponMap), with its current state. */
    private static Map<String, Object> record(Map<String, Object> coupon) {
        Map<String, Object> record = Backend.record(coupon);
        record.remove("user");
        record.remove("activeCode");
        record.put("state", state(coupon));
        return record;
    }

    private static List<Map<String, Object>> ofUser(String userId) {
        List<Map<String, Object>> coupons = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> coupon : Backend.rows("Coupon")) {
            if (userId != null && userId.equals(coupon.get("user"))) {
                coupons.add(coupon);
            }
        }
        return coupons;
    }

    private static long expireAt(Map<String, Object> coupon) {
        Object expireAt = coupon.get("expireAt");
        return expireAt instanceof Date ? ((Date) expireAt).getTime() : Long.MAX_VALUE;
    }

    private static Map<String, Object> list(List<Map<String, Object>> coupons) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> coupon : coupons) {
            list.add(record(coupon));
        }
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    /** {userId, count, ...}: all of the user's coupons, unused first, then by expiry; at most count. */
    static Object getCouponList(Map<String, Object> params) {
        List<Map<String, Object>> coupons = ofUser(Backend.str(params, "userId"));
        Collections.sort(coupons, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = Integer.compare(state(a), state(b));
                return c != 0 ? c : Long.compare(expireAt(a), expireAt(b));
            }
        });
        int count = Math.max(0, Backend.integer(params, "count", coupons.size()));
        return list(coupons.subList(0, Math.min(count, coupons.size())));
    }

    /** {userId, code}: binds the coupon with that activeCode to the user, if no one has it yet. */
    static Object couponActive(Map<String, Object> params) {
        String userId = Backend.str(params, "userId");
        String code = Backend.str(params, "code");
        Map<String, Object> coupon = code == null ? null : Backend.find("Coupon", "activeCode", code.trim());
        if (userId == null || Backend.row("_User", userId) == null) {
            return Backend.fail(1, "请先登录");
        }
        if (coupon == null) {
            return Backend.fail(2, "优惠码无效");
        }
        if (coupon.get("user") != null) {
            return Backend.fail(3, userId.equals(coupon.get("user")) ? "您已激活过该优惠码" : "该优惠码已被使用");
        }
        if (state(coupon) != 1) {
            return Backend.fail(4, "该优惠码已过期");
        }
        Backend.set("Coupon", (String) coupon.get("objectId"), "user", userId);
        return Backend.ok();
    }

    /**
     * {addressInfomation, multiplier, appointTime, productId, engineerId, orderId, couponId,
     * options, userId}: the user's coupons usable for this booking (see problem), the order's own
     * coupon included; the largest money first, then the soonest expiry.
     */
    static Object getCouponListAvailable(Map<String, Object> params) {
        Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
        Map<String, Object> engineer = Backend.row("Engineer", Backend.str(params, "engineerId"));
        if (product == null || engineer == null) {
            return Backend.fail(1, "项目或技师不存在");
        }
        String userId = Backend.str(params, "userId");
        String orderId = Backend.str(params, "orderId");
        Object options = params.get("options");
        double full = OrderFunctions.full(product, engineer, Math.max(1, Backend.integer(params, "multiplier", 1)),
                options instanceof Map ? (Map<?, ?>) options : null, Backend.date(params, "appointTime"));
        List<Map<String, Object>> coupons = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> coupon : ofUser(userId)) {
            if (problem(coupon, userId, full, orderId) == null) {
                coupons.add(coupon);
            }
        }
        Collections.sort(coupons, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = Double.compare(Backend.number(b.get("money")), Backend.number(a.get("money")));
                return c != 0 ? c : Long.compare(expireAt(a), expireAt(b));
            }
        });
        return list(coupons);
    }
}
