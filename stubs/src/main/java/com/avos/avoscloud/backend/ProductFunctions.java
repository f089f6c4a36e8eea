// Part of the stand-in for the app's cloud backend: products (services) sold per city.
package com.avos.avoscloud.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductFunctions {
    private ProductFunctions() {
    }

    static void register() {
        Backend.define("getProductList", ProductFunctions::getProductList);
        Backend.define("getProductInfo", ProductFunctions::getProductInfo);
    }

    /** True when the product is not deleted and its "cities" list holds the city. */
    public static boolean offeredIn(Map<String, Object> product, Object city) {
        if (product == null || Boolean.TRUE.equals(product.get("isDelete"))) {
            return false;
        }
        Object cities = product.get("cities");
        if (cities instanceof List) {
            for (Object c : (List<?>) cities) {
                if (Backend.sameCity(c, city)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A product as the app reads it (ProductMap: displayConfig {price, levels}, options, files). */
    public static HashMap<String, Object> record(Map<String, Object> product) {
        HashMap<String, Object> record = Backend.record(product);
        record.remove("cities");
        return record;
    }

    /** The unit price of the product for an engineer star (0 普通 .. 3 特级): displayConfig.price[star]. */
    public static int unitPrice(Map<String, Object> product, int star) {
        List<?> prices = (List<?>) ((Map<?, ?>) product.get("displayConfig")).get("price");
        return (int) Backend.number(prices.get(Math.max(0, Math.min(star, prices.size() - 1))));
    }

    /** {city, ...}: the products sold in the city, by orderBy. Other keys (from home URLs) are ignored. */
    static Object getProductList(Map<String, Object> params) {
        Object city = params.get("city");
        if (Backend.supportCity(city) == null) {
            return Backend.fail(1, "该城市暂未开通服务");
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> product : HomeFunctions.sorted(Backend.rows("Product"))) {
            if (offeredIn(product, city)) {
                list.add(record(product));
            }
        }
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    /** {city, productId}: the product's fields at top level, with status. */
    static Object getProductInfo(Map<String, Object> params) {
        Map<String, Object> product = Backend.row("Product", Backend.str(params, "productId"));
        if (product == null || Boolean.TRUE.equals(product.get("isDelete"))) {
            return Backend.fail(1, "该项目不存在");
        }
        if (!offeredIn(product, params.get("city"))) {
            return Backend.fail(2, "该城市暂不提供此项目");
        }
        Map<String, Object> result = record(product);
        result.putAll(Backend.ok());
        return result;
    }
}
