// Part of the stand-in for the app's cloud backend: engineers, their comments and their free time.
package com.avos.avoscloud.backend;

import com.avos.avoscloud.AVGeoPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schedule: each day has slots every {@link #INTERVAL} minutes from 09:00; a service must end by
 * 23:00. An engineer is busy from an order's appointTime for period × multiplier + reserveTime
 * minutes of its product, for orders in states 1 to 4. Slot states: -1 none (past, within an hour
 * from now, or too late in the day), 0 booked, 1 free.
 */
public final class EngineerFunctions {
    static final int INTERVAL = 30;
    private static final int DAY_START = 9 * 60;
    private static final int DAY_END = 23 * 60;
    private static final int LEAD = 60;

    private EngineerFunctions() {
    }

    static void register() {
        Backend.define("getEngineerList", EngineerFunctions::getEngineerList);
        Backend.define("getUserUseEngineerList", EngineerFunctions::getUserUseEngineerList);
        Backend.define("getEngineerInfo", EngineerFunctions::getEngineerInfo);
        Backend.define("getEngineerInfoList", EngineerFunctions::getEngineerInfoList);
        Backend.define("getEngineerCommentList", EngineerFunctions::getEngineerCommentList);
        Backend.define("judgeEngineerTime", EngineerFunctions::judgeEngineerTime);
        Backend.define("getFreeTime", EngineerFunctions::getFreeTime);
        Backend.define("getEngineerListAvailable", EngineerFunctions::getEngineerListAvailable);
    }

    /** An engineer as the app reads it (EngineerMap), without the products relation. */
    public static HashMap<String, Object> record(Map<String, Object> engineer) {
        HashMap<String, Object> record = Backend.record(engineer);
        record.remove("products");
        return record;
    }

    /** Minutes an order of the product keeps the engineer busy: period × multiplier + reserveTime. */
    public static int busyMinutes(Map<String, Object> product, int multiplier) {
        return (int) (Backend.number(product.get("period")) * multiplier + Backend.number(product.get("reserveTime")));
    }

    /** True when none of the engineer's orders in states 1-4 overlaps [start, start + minutes). */
    public static boolean isFree(String engineerId, Date start, int minutes) {
        long from = start.getTime(), to = from + minutes * 60000L;
        for (Map<String, Object> order : Backend.rows("Order")) {
            int state = (int) Backend.number(order.get("state"));
            if (!engineerId.equals(order.get("engineer")) || state < 1 || state > 4) {
                continue;
            }
            long begin = ((Date) order.get("appointTime")).getTime();
            Map<String, Object> product = Backend.row("Product", (String) order.get("product"));
            long end = begin + busyMinutes(product, (int) Backend.number(order.get("multiplier"))) * 60000L;
            if (from < end && begin < to) {
                return false;
            }
        }
        return true;
    }

    private static boolean offers(Map<String, Object> engineer, String productId) {
        Object products = engineer.get("products");
        return products instanceof List && ((List<?>) products).contains(productId);
    }

    private static boolean working(Map<String, Object> engineer) {
        return !Boolean.TRUE.equals(engineer.get("isDelete")) && Backend.number(engineer.get("onlineStatus")) == 1;
    }

    private static double distance(Map<String, Object> engineer, AVGeoPoint at) {
        return Backend.distanceKm((AVGeoPoint) engineer.get("location"), at);
    }

    /** The city's engineers (not deleted), nearest to at first, or by orderBy when at is null. */
    private static List<Map<String, Object>> ofCity(Object city, final AVGeoPoint at) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> engineer : HomeFunctions.sorted(Backend.rows("Engineer"))) {
            if (Backend.sameCity(engineer.get("city"), city) && !Boolean.TRUE.equals(engineer.get("isDelete"))) {
                list.add(engineer);
            }
        }
        if (at != null) {
            Collections.sort(list, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Double.compare(distance(a, at), distance(b, at));
                }
            });
        }
        return list;
    }

    /**
     * Engineers who can take the product in the city: working, offering it, of the given star
     * (any star when star < 0) and, when at is known, with at inside their serviceRadius (km).
     */
    private static List<Map<String, Object>> candidates(Object city, String productId, int star, AVGeoPoint at) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> engineer : ofCity(city, at)) {
            if (working(engineer) && offers(engineer, productId)
                    && (star < 0 || Backend.number(engineer.get("star")) == star)
                    && (at == null || distance(engineer, at) <= Backend.number(engineer.get("serviceRadius")))) {
                list.add(engineer);
            }
        }
        return list;
    }

    /** The slot table for days days from today: [{startTime (epoch s), interval, slice}]. */
    private static List<Object> schedule(List<Map<String, Object>> engineers, Map<String, Object> product,
            int multiplier, int days, boolean filterCurrentTime) {
        int service = (int) Backend.number(product.get("period")) * multiplier;
        int busy = busyMinutes(product, multiplier);
        long earliest = System.currentTimeMillis() + (filterCurrentTime ? LEAD * 60000L : 0);
        List<Object> table = new ArrayList<Object>();
        for (int d = 0; d < days; d++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, d);
            day.set(Calendar.HOUR_OF_DAY, DAY_START / 60);
            day.set(Calendar.MINUTE, DAY_START % 60);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("startTime", day.getTimeInMillis() / 1000);
            entry.put("interval", INTERVAL);
            List<Integer> slice = new ArrayList<Integer>();
            for (int minute = DAY_START; minute < DAY_END; minute += INTERVAL) {
                Date start = day.getTime();
                int state = -1;
                if (start.getTime() >= earliest && minute + service <= DAY_END) {
                    state = 0;
                    for (Map<String, Object> engineer : engineers) {
                        if (isFree((String) engineer.get("objectId"), start, busy)) {
                            state = 1;
                            break;
                        }
                    }
                }
                slice.add(state);
                day.add(Calendar.MINUTE, INTERVAL);
            }
            entry.put("slice", slice);
            table.add(entry);
        }
        return table;
    }

    private static Map<String, Object> list(List<?> list) {
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    private static List<Object> records(List<Map<String, Object>> engineers) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> engineer : engineers) {
            list.add(record(engineer));
        }
        return list;
    }

    /** {city, userLocation, userId}: the city's engineers, nearest first. */
    static Object getEngineerList(Map<String, Object> params) {
        Object city = params.get("city");
        if (Backend.supportCity(city) == null) {
            return Backend.fail(1, "该城市暂未开通服务");
        }
        return list(records(ofCity(city, Backend.geo(params, "userLocation"))));
    }

    /** {city, userLocation, userId}: engineers of the city the user booked before (not cancelled), latest first. */
    static Object getUserUseEngineerList(Map<String, Object> params) {
        String userId = Backend.str(params, "userId");
        List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> order : Backend.rows("Order")) {
            if (userId != null && userId.equals(order.get("user")) && Backend.number(order.get("state")) != -1) {
                orders.add(order);
            }
        }
        Collections.sort(orders, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((Date) b.get("appointTime")).compareTo((Date) a.get("appointTime"));
            }
        });
        Set<String> ids = new LinkedHashSet<String>();
        for (Map<String, Object> order : orders) {
            ids.add((String) order.get("engineer"));
        }
        List<Map<String, Object>> engineers = new ArrayList<Map<String, Object>>();
        for (String id : ids) {
            Map<String, Object> engineer = Backend.row("Engineer", id);
            if (engineer != null && !Boolean.TRUE.equals(engineer.get("isDelete"))
                    && Backend.sameCity(engineer.get("city"), params.get("city"))) {
                engineers.add(engineer);
            }
        }
        return list(records(engineers));
    }

    /**
     * {city, engineerId}: the engineer's fields at top level, with commentCount, likeRate (percent of
     * grade-1 comments) and productList (the products it offers in its city). "status" is the
     * response status (0), as the app reads both from that key.
     */
    static Object getEngineerInfo(Map<String, Object> params) {
        Map<String, Object> engineer = Backend.row("Engineer", Backend.str(params, "engineerId"));
        if (engineer == null || Boolean.TRUE.equals(engineer.get("isDelete"))) {
            return Backend.fail(1, "技师不存在");
        }
        int comments = 0, good = 0;
        for (Map<String, Object> comment : Backend.rows("EngineerComment")) {
            if (engineer.get("objectId").equals(comment.get("engineer"))) {
                comments++;
                if (Backend.number(comment.get("grade")) == 1) {
                    good++;
                }
            }
        }
        List<Object> products = new ArrayList<Object>();
        for (Map<String, Object> product : HomeFunctions.sorted(Backend.rows("Product"))) {
            if (offers(engineer, (String) product.get("objectId"))
                    && ProductFunctions.offeredIn(product, engineer.get("city"))) {
                products.add(ProductFunctions.record(product));
            }
        }
        Map<String, Object> result = record(engineer);
        result.putAll(Backend.ok());
        result.put("commentCount", comments);
        result.put("likeRate", comments == 0 ? 0 : Math.round(100f * good / comments));
        result.put("productList", products);
        return result;
    }

    /** {engineerIds}: the engineers in the order of the ids (unknown ids left out). */
    static Object getEngineerInfoList(Map<String, Object> params) {
        List<Map<String, Object>> engineers = new ArrayList<Map<String, Object>>();
        Object ids = params.get("engineerIds");
        if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                Map<String, Object> engineer = Backend.row("Engineer", String.valueOf(id));
                if (engineer != null) {
                    engineers.add(engineer);
                }
            }
        }
        return list(records(engineers));
    }

    /**
     * {engineerId, all}: the engineer's comments, newest first: {content, grade, phone, username,
     * createdAt (epoch ms)}. Without "all" only comments with text.
     */
    static Object getEngineerCommentList(Map<String, Object> params) {
        String engineerId = Backend.str(params, "engineerId");
        boolean all = Backend.bool(params, "all");
        List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> comment : Backend.rows("EngineerComment")) {
            Object content = comment.get("content");
            if (engineerId != null && engineerId.equals(comment.get("engineer"))
                    && (all || content != null && !content.toString().trim().isEmpty())) {
                comments.add(comment);
            }
        }
        Collections.sort(comments, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((Date) b.get("createdAt")).compareTo((Date) a.get("createdAt"));
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> comment : comments) {
            Map<String, Object> user = Backend.row("_User", (String) comment.get("user"));
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("content", comment.get("content") == null ? "" : comment.get("content"));
            item.put("grade", comment.get("grade"));
            item.put("username", user == null ? "" : user.get("username"));
            item.put("phone", user == null ? "" : user.get("mobilePhoneNumber"));
            item.put("createdAt", ((Date) comment.get("createdAt")).getTime());
            list.add(item);
        }
        return list(list);
    }

    /**
     * {days, multiplier, engineerId, productId, userId}: status 0 when the engineer has a free slot
     * for the product × multiplier within the next days days.
     */
    static Object judgeEngineerTime(Map<String, Object> params) {
        Map<String, Object> engineer = Backend.row("Engineer", Backend.str(params, "engineerId"));
        Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
        if (engineer == null || product == null || Boolean.TRUE.equals(engineer.get("isDelete"))) {
            return Backend.fail(1, "技师或项目不存在");
        }
        if (!working(engineer)) {
            return Backend.fail(2, "该技师休假中，暂不接单");
        }
        if (!offers(engineer, (String) product.get("objectId"))) {
            return Backend.fail(3, "该技师暂不提供此项目");
        }
        int days = Backend.integer(params, "days", 4);
        int multiplier = Backend.integer(params, "multiplier", 1);
        for (Object day : schedule(Collections.singletonList(engineer), product, multiplier, days, true)) {
            if (((List<?>) ((Map<?, ?>) day).get("slice")).contains(1)) {
                return Backend.ok();
            }
        }
        return Backend.fail(4, "该技师" + days + "天内已约满");
    }

    /**
     * {productId, engineerId|null, userId, userLocation, city, days, star, filterCurrentTime,
     * multiplier}: {status, table, taxi}. With an engineer, that engineer's slots; without, a slot
     * is free when one candidate engineer (see candidates) is. taxi is the night fee (config nightFee).
     */
    static Object getFreeTime(Map<String, Object> params) {
        Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
        if (product == null) {
            return Backend.fail(1, "该项目不存在");
        }
        List<Map<String, Object>> engineers = new ArrayList<Map<String, Object>>();
        String engineerId = Backend.str(params, "engineerId");
        if (engineerId != null) {
            Map<String, Object> engineer = Backend.row("Engineer", engineerId);
            if (engineer != null && working(engineer) && offers(engineer, (String) product.get("objectId"))) {
                engineers.add(engineer);
            }
        } else if (ProductFunctions.offeredIn(product, params.get("city"))) {
            engineers = candidates(params.get("city"), (String) product.get("objectId"),
                    Backend.integer(params, "star", -1), Backend.geo(params, "userLocation"));
        }
        int multiplier = Math.max(1, Backend.integer(params, "multiplier", 1));
        Map<String, Object> result = Backend.ok();
        result.put("table", schedule(engineers, product, multiplier, Backend.integer(params, "days", 8),
                Backend.bool(params, "filterCurrentTime")));
        result.put("taxi", Backend.configInt("nightFee"));
        return result;
    }

    /**
     * {productId, userId, userLocation, city, star, multiplier, appointTime, cursor, count}: ids of
     * the candidate engineers free for the whole service at appointTime, nearest first.
     */
    static Object getEngineerListAvailable(Map<String, Object> params) {
        Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
        Date appointTime = Backend.date(params, "appointTime");
        if (product == null || appointTime == null) {
            return Backend.fail(1, "参数错误");
        }
        int busy = busyMinutes(product, Math.max(1, Backend.integer(params, "multiplier", 1)));
        List<String> ids = new ArrayList<String>();
        if (ProductFunctions.offeredIn(product, params.get("city"))) {
            for (Map<String, Object> engineer : candidates(params.get("city"), (String) product.get("objectId"),
                    Backend.integer(params, "star", -1), Backend.geo(params, "userLocation"))) {
                if (isFree((String) engineer.get("objectId"), appointTime, busy)) {
                    ids.add((String) engineer.get("objectId"));
                }
            }
        }
        int cursor = Math.max(0, Backend.integer(params, "cursor", 0));
        int count = Backend.integer(params, "count", ids.size());
        return list(new ArrayList<String>(ids.subList(Math.min(cursor, ids.size()), Math.min(ids.size(), cursor + count))));
    }
}
