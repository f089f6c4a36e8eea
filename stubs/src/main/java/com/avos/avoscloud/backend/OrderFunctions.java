// Part of the stand-in for the app's cloud backend: orders, their prices, payment by balance and
// coupon, cancel, comment and renewal.
package com.avos.avoscloud.backend;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prices: the unit price is the product's displayConfig.price at the engineer's star; pay = price
 * × multiplier; extra = each chosen option's price once, plus the night fee (config nightFee) when
 * the service (period × multiplier) ends after 22:00; full = pay + extra; a coupon (cost) takes its
 * money off when full reaches its typeConfig.minPrice; onSale = full − coupon; with the member card
 * (balance) card = min(balance, onSale); result = onSale − card, the amount left for a payment
 * channel. With the card no coupon is applied.
 *
 * <p>An order row keeps that quote (price, multiplier, pay, full, onSale, result, extra, cost, card,
 * sign), the card amount as balancePay and the coupon; while unpaid (state 1) nothing is debited,
 * the payment ({@link Backend#markOrderPaid}) settles both. An order whose result is 0 is settled
 * at once. For the old screens a row also has address (name + detail), district, contact and
 * extraPrice ([{"夜间交通费": fee}] or []); a renewal has renewalOf (the renewed order's id).
 */
public final class OrderFunctions {
    static final String NIGHT_FEE = "夜间交通费";
    static final String CARD = "会员卡支付";
    private static final int NIGHT_HOUR = 22;
    private static final String[] PRICE_KEYS = {"price", "multiplier", "pay", "full", "onSale", "result", "extra",
            "cost", "card", "sign"};

    private OrderFunctions() {
    }

    static void register() {
        Backend.define("getOrderList", OrderFunctions::getOrderList);
        Backend.define("getOrderInfo", OrderFunctions::getOrderInfo);
        Backend.define("createOrderDryRun", OrderFunctions::createOrderDryRun);
        Backend.define("createOrder", OrderFunctions::createOrder);
        Backend.define("getUserBalanceForOrder", OrderFunctions::getUserBalanceForOrder);
        Backend.define("updateOrder::BalanceAndCoupon", OrderFunctions::updateBalanceAndCoupon);
        Backend.define("updateOrderStateUserCancel", OrderFunctions::cancel);
        Backend.define("updateOrder", OrderFunctions::updateOrder);
        Backend.define("orderComment", OrderFunctions::orderComment);
        Backend.define("getOrderRenewal", OrderFunctions::getOrderRenewal);
        Backend.define("renewalOrder", OrderFunctions::renewalOrder);
    }

    // ---- prices ----

    /** The night fee when a service of period × multiplier from start ends after 22:00 that day, else 0. */
    static int nightFee(Map<String, Object> product, int multiplier, Date start) {
        if (start == null) {
            return 0;
        }
        Calendar limit = Calendar.getInstance();
        limit.setTime(start);
        limit.set(Calendar.HOUR_OF_DAY, NIGHT_HOUR);
        limit.set(Calendar.MINUTE, 0);
        limit.set(Calendar.SECOND, 0);
        limit.set(Calendar.MILLISECOND, 0);
        long end = start.getTime() + (long) (Backend.number(product.get("period")) * multiplier) * 60000L;
        return end > limit.getTimeInMillis() ? Backend.configInt("nightFee") : 0;
    }

    /** The surcharges: chosen options ({optionId: true}) by name, and the night fee. */
    private static HashMap<String, Object> extra(Map<String, Object> product, int multiplier, Map<?, ?> options,
            Date start) {
        HashMap<String, Object> extra = new HashMap<String, Object>();
        if (options != null && product.get("options") instanceof List) {
            for (Object o : (List<?>) product.get("options")) {
                Map<?, ?> option = (Map<?, ?>) o;
                if (String.valueOf(options.get(option.get("id"))).equals("true")) {
                    extra.put(String.valueOf(option.get("name")), Backend.numberValue(Backend.number(option.get("price"))));
                }
            }
        }
        int fee = nightFee(product, multiplier, start);
        if (fee > 0) {
            extra.put(NIGHT_FEE, fee);
        }
        return extra;
    }

    private static double sum(Map<String, Object> amounts) {
        double sum = 0;
        for (Object v : amounts.values()) {
            sum += Backend.number(v);
        }
        return sum;
    }

    /** The gross amount (full) of a booking, which a coupon's minPrice is compared with. */
    static double full(Map<String, Object> product, Map<String, Object> engineer, int multiplier, Map<?, ?> options,
            Date start) {
        int price = ProductFunctions.unitPrice(product, (int) Backend.number(engineer.get("star")));
        return price * multiplier + sum(extra(product, multiplier, options, start));
    }

    /**
     * The quote (PriceInfo keys, plus balancePay) for a booking with an already checked coupon
     * (or null) and the balance the card may use (0 without the card).
     */
    static HashMap<String, Object> quote(Map<String, Object> product, Map<String, Object> engineer, int multiplier,
            Map<?, ?> options, Date start, Map<String, Object> coupon, double balance) {
        int price = ProductFunctions.unitPrice(product, (int) Backend.number(engineer.get("star")));
        double pay = price * multiplier;
        HashMap<String, Object> extra = extra(product, multiplier, options, start);
        double full = pay + sum(extra);
        HashMap<String, Object> cost = new HashMap<String, Object>();
        HashMap<String, Object> card = new HashMap<String, Object>();
        List<String> sign = new ArrayList<String>();
        double onSale = full;
        if (coupon != null) {
            double money = Math.min(Backend.number(coupon.get("money")), full);
            String title = String.valueOf(coupon.get("title"));
            cost.put(title, Backend.numberValue(money));
            sign.add(title);
            onSale -= money;
        }
        double cardPay = Math.min(Math.max(0, balance), onSale);
        if (cardPay > 0) {
            card.put(CARD, Backend.numberValue(cardPay));
            sign.add(CARD);
        }
        HashMap<String, Object> quote = Backend.ok();
        quote.put("price", price);
        quote.put("multiplier", multiplier);
        quote.put("pay", Backend.numberValue(pay));
        quote.put("full", Backend.numberValue(full));
        quote.put("onSale", Backend.numberValue(onSale));
        quote.put("result", Backend.numberValue(onSale - cardPay));
        quote.put("extra", extra);
        quote.put("cost", cost);
        quote.put("card", card);
        quote.put("sign", sign);
        quote.put("balancePay", Backend.numberValue(cardPay));
        return quote;
    }

    /** The options parameter as a map ({} when absent). */
    private static Map<?, ?> options(Map<String, Object> params) {
        Object options = params.get("options");
        return options instanceof Map ? (Map<?, ?>) options : new HashMap<String, Object>();
    }

    /**
     * The quote for a booking request {userId, productId, engineerId, multiplier, appointTime,
     * options, couponId, balance}; for an unpaid order (orderId) its own coupon stays usable.
     * A refusal is an AVException with a status and a message.
     */
    private static HashMap<String, Object> request(Map<String, Object> params, String orderId) throws AVException {
        String userId = Backend.str(params, "userId");
        Map<String, Object> user = Backend.row("_User", userId);
        Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
        Map<String, Object> engineer = Backend.row("Engineer", Backend.str(params, "engineerId"));
        Date appointTime = Backend.date(params, "appointTime");
        int multiplier = Backend.integer(params, "multiplier", 1);
        if (user == null) {
            throw new AVException(1, "请先登录");
        }
        if (product == null || Boolean.TRUE.equals(product.get("isDelete"))) {
            throw new AVException(2, "该项目不存在");
        }
        if (engineer == null || Boolean.TRUE.equals(engineer.get("isDelete"))) {
            throw new AVException(3, "技师不存在");
        }
        if (appointTime == null) {
            throw new AVException(4, "请选择服务时间");
        }
        int max = (int) Backend.number(product.get("maxMultiplier"));
        if (multiplier < Math.max(1, (int) Backend.number(product.get("minMultiplier"))) || max > 0 && multiplier > max) {
            throw new AVException(5, "服务数量不正确");
        }
        if (orderId != null) {
            Map<String, Object> order = Backend.row("Order", orderId);
            if (order == null || !userId.equals(order.get("user"))) {
                throw new AVException(6, "订单不存在");
            }
            if (Backend.number(order.get("state")) != 1) {
                throw new AVException(7, "订单已支付或已取消");
            }
        }
        boolean balance = Backend.bool(params, "balance");
        String couponId = Backend.str(params, "couponId");
        Map<String, Object> coupon = null;
        if (!balance && couponId != null && !couponId.isEmpty()) {
            coupon = Backend.row("Coupon", couponId);
            String problem = CouponFunctions.problem(coupon, userId,
                    full(product, engineer, multiplier, options(params), appointTime), orderId);
            if (problem != null) {
                throw new AVException(8, problem);
            }
        }
        return quote(product, engineer, multiplier, options(params), appointTime, coupon,
                balance ? Backend.number(user.get("balance")) : 0);
    }

    // ---- order rows ----

    /** The address parameter as stored: name, detail, contact, phone (strings) and the coordinates. */
    private static Map<String, Object> address(Object value) {
        Map<?, ?> given = value instanceof Map ? (Map<?, ?>) value : new HashMap<String, Object>();
        Map<String, Object> address = new HashMap<String, Object>();
        for (String key : new String[]{"name", "detail", "contact", "phone"}) {
            address.put(key, given.get(key) == null ? "" : given.get(key).toString());
        }
        for (String key : new String[]{"latitude", "longitude"}) {
            if (given.get(key) instanceof Number) {
                address.put(key, ((Number) given.get(key)).doubleValue());
            }
        }
        return address;
    }

    /** The district of an address name: its beginning up to the first 区 or 县, else "". */
    private static String district(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '区' || name.charAt(i) == '县') {
                return name.substring(0, i + 1);
            }
        }
        return "";
    }

    /** Stores a quote on an order row, with the old screens' extraPrice. */
    private static void putQuote(Map<String, Object> order, Map<String, Object> quote) {
        for (String key : PRICE_KEYS) {
            order.put(key, quote.get(key));
        }
        order.put("balancePay", quote.get("balancePay"));
        List<Object> extraPrice = new ArrayList<Object>();
        Object fee = ((Map<?, ?>) quote.get("extra")).get(NIGHT_FEE);
        if (fee != null) {
            Map<String, Object> night = new HashMap<String, Object>();
            night.put(NIGHT_FEE, fee);
            extraPrice.add(night);
        }
        order.put("extraPrice", extraPrice);
        order.put("updatedAt", new Date());
    }

    /**
     * Adds an unpaid order (state 1) with its quote and coupon (or null); when nothing is left to
     * pay it is settled at once (state 2, balance debited, coupon used). Returns its id.
     */
    private static String insertOrder(String userId, Map<String, Object> product, Map<String, Object> engineer,
            Date appointTime, Map<String, Object> address, Map<?, ?> options, String remark,
            Map<String, Object> quote, Map<String, Object> coupon, String renewalOf) {
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("user", userId);
        order.put("engineer", engineer.get("objectId"));
        order.put("product", product.get("objectId"));
        if (coupon != null) {
            order.put("coupon", coupon.get("objectId"));
        }
        order.put("state", 1);
        order.put("city", engineer.get("city"));
        order.put("appointTime", appointTime);
        order.put("remark", remark == null ? "" : remark);
        order.put("addressInfomation", address);
        order.put("addressGeo", new AVGeoPoint(Backend.number(address.get("latitude")),
                Backend.number(address.get("longitude"))));
        order.put("options", new HashMap<Object, Object>(options));
        order.put("address", "" + address.get("name") + address.get("detail"));
        order.put("district", district((String) address.get("name")));
        order.put("contact", address.get("contact"));
        if (renewalOf != null) {
            order.put("renewalOf", renewalOf);
        }
        putQuote(order, quote);
        String id = Backend.insert("Order", order);
        if (Backend.number(quote.get("result")) == 0) {
            Backend.markOrderPaid(id);
        }
        return id;
    }

    /** An order as a list record: engineer and product as records, without the user. */
    private static HashMap<String, Object> record(Map<String, Object> order) {
        HashMap<String, Object> record = Backend.record(order);
        record.remove("user");
        record.put("engineer", EngineerFunctions.record(Backend.row("Engineer", (String) order.get("engineer"))));
        record.put("product", ProductFunctions.record(Backend.row("Product", (String) order.get("product"))));
        return record;
    }

    private static Map<String, Object> commentOf(String orderId) {
        return Backend.find("EngineerComment", "order", orderId);
    }

    // ---- functions ----

    /**
     * {userId, cursor, count, state?}: the user's orders, newest first, count from cursor on; state
     * (numeric string) filters unless empty or -1.
     */
    static Object getOrderList(Map<String, Object> params) {
        String userId = Backend.str(params, "userId");
        String state = Backend.str(params, "state");
        Integer filter = state == null || state.trim().isEmpty() ? null : Integer.valueOf(state.trim());
        List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> order : Backend.rows("Order")) {
            if (userId != null && userId.equals(order.get("user"))
                    && (filter == null || filter == -1 || Backend.number(order.get("state")) == filter)) {
                orders.add(0, order);
            }
        }
        // rows made in the same millisecond: the later one first
        Collections.sort(orders, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((Date) b.get("createdAt")).compareTo((Date) a.get("createdAt"));
            }
        });
        int cursor = Math.min(Math.max(0, Backend.integer(params, "cursor", 0)), orders.size());
        int end = Math.min(orders.size(), cursor + Math.max(0, Backend.integer(params, "count", 10)));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> order : orders.subList(cursor, end)) {
            list.add(record(order));
        }
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    /**
     * {orderId, userId}: the order's quote at top level with engineer, product, addressInfomation,
     * appointTime (epoch ms), comment {content, grade} and coupon {title} when there are any. An
     * unknown order or one of another user is an error.
     */
    static Object getOrderInfo(Map<String, Object> params) throws AVException {
        Map<String, Object> order = Backend.row("Order", Backend.str(params, "orderId"));
        if (order == null || !order.get("user").equals(Backend.str(params, "userId"))) {
            throw new AVException(101, "订单不存在");
        }
        Map<String, Object> result = Backend.ok();
        for (String key : PRICE_KEYS) {
            result.put(key, order.get(key));
        }
        result.put("objectId", order.get("objectId"));
        result.put("state", order.get("state"));
        result.put("engineer", EngineerFunctions.record(Backend.row("Engineer", (String) order.get("engineer"))));
        result.put("product", ProductFunctions.record(Backend.row("Product", (String) order.get("product"))));
        result.put("addressInfomation", address(order.get("addressInfomation")));
        result.put("appointTime", ((Date) order.get("appointTime")).getTime());
        Map<String, Object> comment = commentOf((String) order.get("objectId"));
        if (comment != null) {
            Map<String, Object> c = new HashMap<String, Object>();
            c.put("content", comment.get("content"));
            c.put("grade", comment.get("grade"));
            result.put("comment", c);
        }
        Map<String, Object> coupon = Backend.row("Coupon", (String) order.get("coupon"));
        if (coupon != null) {
            Map<String, Object> c = new HashMap<String, Object>();
            c.put("objectId", coupon.get("objectId"));
            c.put("title", coupon.get("title"));
            c.put("money", coupon.get("money"));
            result.put("coupon", c);
        }
        return result;
    }

    /**
     * {balance, couponId, addressInfomation, multiplier, appointTime, productId, engineerId,
     * orderId, options, userId}: the quote. A refusal is a status for a new booking (the booking
     * form reads it) and an error for an unpaid order (its screen cannot show a status). With the
     * night fee the quote has a confirmMessage, which the booking form asks the user to accept.
     */
    static Object createOrderDryRun(Map<String, Object> params) throws AVException {
        String orderId = Backend.str(params, "orderId");
        try {
            HashMap<String, Object> quote = request(params, orderId);
            quote.remove("balancePay");
            Object fee = ((Map<?, ?>) quote.get("extra")).get(NIGHT_FEE);
            if (fee != null) {
                quote.put("confirmMessage", "服务结束时间超过晚上10点，需加收" + fee + "元夜间服务费，确定预约吗？");
            }
            return quote;
        } catch (AVException e) {
            if (orderId != null) {
                throw e;
            }
            return Backend.fail(e.getCode(), e.getMessage());
        }
    }

    /**
     * {addressInfomation, options?, balance?, multiplier, appointTime, productId, engineerId,
     * couponId, userId, remark}: a new order (state 1, or 2 when balance and coupon cover it).
     * The app parses the answer's text as JSON, so the answer is a JSON string
     * {"message": "ok", "objectId": id}, or {"message": reason} when refused.
     */
    static Object createOrder(Map<String, Object> params) {
        try {
            HashMap<String, Object> quote = request(params, null);
            String userId = Backend.str(params, "userId");
            Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
            Map<String, Object> engineer = Backend.row("Engineer", Backend.str(params, "engineerId"));
            Date appointTime = Backend.date(params, "appointTime");
            int multiplier = Backend.integer(params, "multiplier", 1);
            Object products = engineer.get("products");
            if (Boolean.TRUE.equals(Backend.row("_User", userId).get("isBlock"))) {
                return answer("您有不良记录，已被限制下单", null);
            }
            if (Backend.number(engineer.get("onlineStatus")) != 1) {
                return answer("该技师休假中，暂不接单", null);
            }
            if (!(products instanceof List) || !((List<?>) products).contains(product.get("objectId"))) {
                return answer("该技师暂不提供此项目", null);
            }
            if (appointTime.getTime() < System.currentTimeMillis()
                    || !EngineerFunctions.isFree((String) engineer.get("objectId"), appointTime,
                    EngineerFunctions.busyMinutes(product, multiplier))) {
                return answer("该时间已被预约，请重新选择时间", null);
            }
            Map<String, Object> coupon = ((Map<?, ?>) quote.get("cost")).isEmpty() ? null
                    : Backend.row("Coupon", Backend.str(params, "couponId"));
            String id = insertOrder(userId, product, engineer, appointTime,
                    address(params.get("addressInfomation")), options(params), Backend.str(params, "remark"), quote,
                    coupon, null);
            return answer("ok", id);
        } catch (AVException e) {
            return answer(e.getMessage(), null);
        }
    }

    private static String answer(String message, String objectId) {
        try {
            JSONObject answer = new JSONObject();
            answer.put("status", objectId == null ? 1 : 0);
            answer.put("message", message);
            if (objectId != null) {
                answer.put("objectId", objectId);
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {userId, orderId}: {status, balance}, the user's member-card balance. */
    static Object getUserBalanceForOrder(Map<String, Object> params) {
        Map<String, Object> user = Backend.row("_User", Backend.str(params, "userId"));
        Map<String, Object> order = Backend.row("Order", Backend.str(params, "orderId"));
        if (user == null || order == null || !user.get("objectId").equals(order.get("user"))) {
            return Backend.fail(1, "订单不存在");
        }
        Map<String, Object> result = Backend.ok();
        result.put("balance", Backend.numberValue(Backend.number(user.get("balance"))));
        return result;
    }

    /**
     * {orderId, couponId|null, balance}: applies the card or else the coupon to the unpaid order
     * and prices it again; when nothing is left to pay the order is settled (state 2).
     */
    static Object updateBalanceAndCoupon(Map<String, Object> params) {
        String orderId = Backend.str(params, "orderId");
        Map<String, Object> order = Backend.row("Order", orderId);
        if (order == null) {
            return Backend.fail(1, "订单不存在");
        }
        if (Backend.number(order.get("state")) != 1) {
            return Backend.fail(2, "订单已支付或已取消");
        }
        String userId = (String) order.get("user");
        Map<String, Object> product = Backend.row("Product", (String) order.get("product"));
        Map<String, Object> engineer = Backend.row("Engineer", (String) order.get("engineer"));
        int multiplier = (int) Backend.number(order.get("multiplier"));
        Date appointTime = (Date) order.get("appointTime");
        Map<?, ?> options = order.get("options") instanceof Map ? (Map<?, ?>) order.get("options") : null;
        boolean balance = Backend.bool(params, "balance");
        String couponId = Backend.str(params, "couponId");
        Map<String, Object> coupon = null;
        if (!balance && couponId != null && !couponId.isEmpty()) {
            coupon = Backend.row("Coupon", couponId);
            String problem = CouponFunctions.problem(coupon, userId,
                    full(product, engineer, multiplier, options, appointTime), orderId);
            if (problem != null) {
                return Backend.fail(3, problem);
            }
        }
        Map<String, Object> quote = quote(product, engineer, multiplier, options, appointTime, coupon,
                balance ? Backend.number(Backend.row("_User", userId).get("balance")) : 0);
        putQuote(order, quote);
        if (coupon != null) {
            order.put("coupon", coupon.get("objectId"));
        } else {
            order.remove("coupon");
        }
        if (Backend.number(quote.get("result")) == 0) {
            Backend.markOrderPaid(orderId);
        }
        return Backend.ok();
    }

    /** {id}: cancels an unpaid order (state -1); any other state is refused with an error. */
    static Object cancel(Map<String, Object> params) throws AVException {
        Map<String, Object> order = Backend.row("Order", Backend.str(params, "id"));
        if (order == null) {
            throw new AVException(101, "订单不存在");
        }
        if (Backend.number(order.get("state")) != 1) {
            throw new AVException(1, "只有待支付的订单可以取消");
        }
        Backend.set("Order", (String) order.get("objectId"), "state", -1);
        return Backend.ok();
    }

    /** {id, state}: the old screens' cancel (state -1), as updateOrderStateUserCancel. */
    static Object updateOrder(Map<String, Object> params) throws AVException {
        if (Backend.integer(params, "state", 0) != -1) {
            throw new AVException(1, "不支持的订单状态");
        }
        return cancel(params);
    }

    /**
     * {orderId, userId, engineerId, content, grade}: stores the comment (one per order) for the
     * order's engineer and completes the order (state 5). Only an order in service (4) or done (5)
     * can be commented.
     */
    static Object orderComment(Map<String, Object> params) {
        String orderId = Backend.str(params, "orderId");
        String userId = Backend.str(params, "userId");
        Map<String, Object> order = Backend.row("Order", orderId);
        String content = Backend.str(params, "content");
        int grade = Backend.integer(params, "grade", 0);
        if (order == null || !order.get("user").equals(userId)) {
            return Backend.fail(1, "订单不存在");
        }
        if (content == null || content.trim().isEmpty()) {
            return Backend.fail(2, "评论不能为空");
        }
        if (grade < 1 || grade > 3) {
            return Backend.fail(3, "请选择评价");
        }
        int state = (int) Backend.number(order.get("state"));
        if (state != 4 && state != 5) {
            return Backend.fail(4, "服务开始后才能评价");
        }
        if (commentOf(orderId) != null) {
            return Backend.fail(5, "该订单已评价");
        }
        Map<String, Object> comment = new HashMap<String, Object>();
        comment.put("order", orderId);
        comment.put("user", userId);
        comment.put("engineer", order.get("engineer"));
        comment.put("grade", grade);
        comment.put("content", content);
        Backend.insert("EngineerComment", comment);
        if (state != 5) {
            Backend.set("Order", orderId, "state", 5);
        }
        return Backend.ok();
    }

    // ---- renewal (old screens) ----

    /** When a renewal of the order starts: the end of its service. */
    private static Date renewalStart(Map<String, Object> order, Map<String, Object> product) {
        long period = (long) (Backend.number(product.get("period")) * Backend.number(order.get("multiplier")));
        return new Date(((Date) order.get("appointTime")).getTime() + period * 60000L);
    }

    /**
     * Why the order cannot be renewed (a fail result), or null: it must be paid and not done
     * (states 2-4), not renewed yet, and its engineer free for the same service right after it.
     */
    private static Map<String, Object> renewalProblem(Map<String, Object> order) {
        if (order == null) {
            return Backend.fail(1, "订单不存在");
        }
        int state = (int) Backend.number(order.get("state"));
        if (state < 2 || state > 4) {
            return Backend.fail(2, "该订单不能续单");
        }
        for (Map<String, Object> other : Backend.rows("Order")) {
            if (order.get("objectId").equals(other.get("renewalOf")) && Backend.number(other.get("state")) != -1) {
                Map<String, Object> result = Backend.fail(3, "该订单已续单");
                result.put("duplicate", true);
                return result;
            }
        }
        Map<String, Object> product = Backend.row("Product", (String) order.get("product"));
        int multiplier = (int) Backend.number(order.get("multiplier"));
        // The renewed order keeps the engineer for its reserve time after the renewal's start;
        // checked from then on, the renewal's whole busy time ends at the same point.
        long reserve = (long) Backend.number(product.get("reserveTime")) * 60000L;
        Date from = new Date(renewalStart(order, product).getTime() + reserve);
        if (!EngineerFunctions.isFree((String) order.get("engineer"), from,
                (int) Backend.number(product.get("period")) * multiplier)) {
            return Backend.fail(4, "技师之后的时间已有预约，暂不能续单");
        }
        return null;
    }

    /**
     * {orderid}: what the renewal form shows: objectId, multiplier, appointTime (Date: when the
     * renewal starts), contact, address, district, engineer, product (price = unit price at the
     * engineer's star), user {username}, extraPrice, and duplicate (already renewed).
     */
    static Object getOrderRenewal(Map<String, Object> params) {
        Map<String, Object> order = Backend.row("Order", Backend.str(params, "orderid"));
        Map<String, Object> problem = renewalProblem(order);
        if (problem != null) {
            return problem;
        }
        Map<String, Object> product = Backend.row("Product", (String) order.get("product"));
        Map<String, Object> engineer = Backend.row("Engineer", (String) order.get("engineer"));
        int multiplier = (int) Backend.number(order.get("multiplier"));
        Date start = renewalStart(order, product);
        Map<String, Object> result = Backend.ok();
        result.put("duplicate", false);
        result.put("objectId", order.get("objectId"));
        result.put("multiplier", multiplier);
        result.put("appointTime", start);
        Map<String, Object> address = address(order.get("addressInfomation"));
        result.put("contact", address.get("contact"));
        result.put("address", "" + address.get("name") + address.get("detail"));
        result.put("district", district((String) address.get("name")));
        result.put("engineer", EngineerFunctions.record(engineer));
        Map<String, Object> productRecord = ProductFunctions.record(product);
        productRecord.put("price", ProductFunctions.unitPrice(product, (int) Backend.number(engineer.get("star"))));
        result.put("product", productRecord);
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("username", Backend.row("_User", (String) order.get("user")).get("username"));
        result.put("user", user);
        Map<String, Object> quote = quote(product, engineer, multiplier, null, start, null, 0);
        Map<String, Object> row = new HashMap<String, Object>();
        putQuote(row, quote);
        result.put("extraPrice", row.get("extraPrice"));
        return result;
    }

    /**
     * {orderid, source, couponid?}: a new unpaid order with the same engineer, product, multiplier
     * and address, starting when the renewed one ends; {status, objectId, message}.
     */
    static Object renewalOrder(Map<String, Object> params) {
        String orderId = Backend.str(params, "orderid");
        Map<String, Object> order = Backend.row("Order", orderId);
        Map<String, Object> problem = renewalProblem(order);
        if (problem != null) {
            return problem;
        }
        String userId = (String) order.get("user");
        Map<String, Object> product = Backend.row("Product", (String) order.get("product"));
        Map<String, Object> engineer = Backend.row("Engineer", (String) order.get("engineer"));
        int multiplier = (int) Backend.number(order.get("multiplier"));
        Date start = renewalStart(order, product);
        Map<String, Object> none = new HashMap<String, Object>();
        String couponId = Backend.str(params, "couponid");
        Map<String, Object> coupon = null;
        if (couponId != null && !couponId.isEmpty()) {
            coupon = Backend.row("Coupon", couponId);
            String reason = CouponFunctions.problem(coupon, userId, full(product, engineer, multiplier, none, start), null);
            if (reason != null) {
                return Backend.fail(5, reason);
            }
        }
        Map<String, Object> quote = quote(product, engineer, multiplier, none, start, coupon, 0);
        String id = insertOrder(userId, product, engineer, start, address(order.get("addressInfomation")),
                none, "", quote, coupon, orderId);
        Map<String, Object> result = Backend.ok();
        result.put("objectId", id);
        result.put("message", "ok");
        return result;
    }
}
