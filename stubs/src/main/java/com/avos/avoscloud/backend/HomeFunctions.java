// Part of the stand-in for the app's cloud backend: supported cities and the home screen per city.
package com.avos.avoscloud.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HomeFunctions {
    private HomeFunctions() {
    }

    static void register() {
        Backend.define("getSupportCityList", HomeFunctions::getSupportCityList);
        Backend.define("getBanner", HomeFunctions::getBanner);
        Backend.define("getHomeList", HomeFunctions::getHomeList);
    }

    /** Rows sorted by their "orderBy" number. */
    static List<Map<String, Object>> sorted(List<Map<String, Object>> rows) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows);
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(Backend.number(a.get("orderBy")), Backend.number(b.get("orderBy")));
            }
        });
        return list;
    }

    /** The rows of className whose "city" is the given city, in orderBy order. */
    private static List<Map<String, Object>> ofCity(String className, Object city) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : sorted(Backend.rows(className))) {
            if (Backend.sameCity(row.get("city"), city)) {
                list.add(row);
            }
        }
        return list;
    }

    static Object getSupportCityList(Map<String, Object> params) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> row : sorted(Backend.rows("SupportCity"))) {
            list.add(Backend.record(row));
        }
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    /** {city}: {status, banners: [{img, url, nativeTitle, shareInfo?}]}. */
    static Object getBanner(Map<String, Object> params) {
        Object city = params.get("city");
        if (Backend.supportCity(city) == null) {
            return Backend.fail(1, "该城市暂未开通服务");
        }
        List<Object> banners = new ArrayList<Object>();
        for (Map<String, Object> row : ofCity("Banner", city)) {
            Map<String, Object> banner = new HashMap<String, Object>();
            banner.put("img", row.get("img"));
            banner.put("url", row.get("url"));
            banner.put("nativeTitle", row.get("nativeTitle"));
            if (row.get("shareInfo") != null) {
                banner.put("shareInfo", row.get("shareInfo"));
            }
            banners.add(banner);
        }
        Map<String, Object> result = Backend.ok();
        result.put("banners", banners);
        return result;
    }

    /**
     * {city}: {status, lists: [{title, desc, icon, url, color, bgColor, nativeTitle, channel, urlType,
     * shareInfo}]}.
     */
    static Object getHomeList(Map<String, Object> params) {
        Object city = params.get("city");
        if (Backend.supportCity(city) == null) {
            return Backend.fail(1, "该城市暂未开通服务");
        }
        List<Object> lists = new ArrayList<Object>();
        for (Map<String, Object> row : ofCity("HomeItem", city)) {
            Map<String, Object> item = new HashMap<String, Object>();
            for (String key : new String[]{"title", "desc", "icon", "url", "color", "bgColor", "nativeTitle",
                    "channel", "urlType", "shareInfo"}) {
                item.put(key, row.get(key));
            }
            lists.add(item);
        }
        Map<String, Object> result = Backend.ok();
        result.put("lists", lists);
        return result;
    }
}
