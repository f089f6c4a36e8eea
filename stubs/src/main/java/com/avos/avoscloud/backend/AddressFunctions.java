// Part of the stand-in for the app's cloud backend: the user's saved service addresses.
package com.avos.avoscloud.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UserAddress rows {user, name, detail, latitude, longitude, orderBy (Date)}. The most recently
 * added or chosen address (latest orderBy) comes first: the app takes the first as the default.
 */
final class AddressFunctions {
    private AddressFunctions() {
    }

    static void register() {
        Backend.define("getUserAddressList", AddressFunctions::getUserAddressList);
        Backend.define("saveUserAddressInfo", AddressFunctions::saveUserAddressInfo);
        Backend.define("updateUserAddress", AddressFunctions::updateUserAddress);
        Backend.define("delUserAddressInfo", AddressFunctions::delUserAddressInfo);
    }

    /** An address as the app reads it: objectId, name (also as address), detail, latitude, longitude. */
    private static Map<String, Object> record(Map<String, Object> address) {
        Map<String, Object> record = Backend.record(address);
        record.remove("user");
        record.put("address", address.get("name"));
        return record;
    }

    /** The user's address with that id, or null. */
    private static Map<String, Object> ofUser(String userId, Object addressId) {
        Map<String, Object> address = Backend.row("UserAddress", addressId == null ? null : addressId.toString());
        return address != null && address.get("user").equals(userId) ? address : null;
    }

    /** An orderBy for the user's address chosen now: later than any of theirs, so that it comes first. */
    private static Date stamp(String userId) {
        long time = System.currentTimeMillis();
        for (Map<String, Object> address : Backend.rows("UserAddress")) {
            if (userId.equals(address.get("user"))) {
                time = Math.max(time, ((Date) address.get("orderBy")).getTime() + 1);
            }
        }
        return new Date(time);
    }

    /** {userId}: the user's addresses, latest orderBy first. */
    static Object getUserAddressList(Map<String, Object> params) {
        String userId = Backend.str(params, "userId");
        List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> address : Backend.rows("UserAddress")) {
            if (userId != null && userId.equals(address.get("user"))) {
                addresses.add(address);
            }
        }
        Collections.sort(addresses, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((Date) b.get("orderBy")).compareTo((Date) a.get("orderBy"));
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> address : addresses) {
            list.add(record(address));
        }
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    /** {userId, address (the place name), detail, latitude, longitude}: a new first address; {status, address}. */
    static Object saveUserAddressInfo(Map<String, Object> params) {
        String userId = Backend.str(params, "userId");
        String name = Backend.str(params, "address");
        if (Backend.row("_User", userId) == null) {
            return Backend.fail(1, "请先登录");
        }
        if (name == null || name.trim().isEmpty()) {
            return Backend.fail(2, "请输入地址");
        }
        Map<String, Object> address = new HashMap<String, Object>();
        address.put("user", userId);
        address.put("name", name);
        address.put("detail", Backend.str(params, "detail") == null ? "" : Backend.str(params, "detail"));
        for (String key : new String[]{"latitude", "longitude"}) {
            if (params.get(key) instanceof Number) {
                address.put(key, ((Number) params.get(key)).doubleValue());
            }
        }
        address.put("orderBy", stamp(userId));
        Map<String, Object> result = Backend.ok();
        result.put("address", record(Backend.row("UserAddress", Backend.insert("UserAddress", address))));
        return result;
    }

    /** {userId, addressId}: the chosen address becomes the user's first (orderBy now). */
    static Object updateUserAddress(Map<String, Object> params) {
        Map<String, Object> address = ofUser(Backend.str(params, "userId"), params.get("addressId"));
        if (address == null) {
            return Backend.fail(1, "地址不存在");
        }
        Backend.set("UserAddress", (String) address.get("objectId"), "orderBy", stamp((String) address.get("user")));
        return Backend.ok();
    }

    /** {userId, addressId: [ids]}: deletes those of the user's addresses. */
    static Object delUserAddressInfo(Map<String, Object> params) {
        String userId = Backend.str(params, "userId");
        Object ids = params.get("addressId");
        List<?> list = ids instanceof List ? (List<?>) ids : Collections.singletonList(ids);
        for (Iterator<Map<String, Object>> it = Backend.rows("UserAddress").iterator(); it.hasNext(); ) {
            Map<String, Object> address = it.next();
            if (list.contains(address.get("objectId")) && address.get("user").equals(userId)) {
                it.remove();
            }
        }
        return Backend.ok();
    }
}
