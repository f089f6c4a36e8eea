// Part of the stand-in for the app's cloud backend: the member-card balance, recharges and balance
// codes.
package com.avos.avoscloud.backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A recharge is made unpaid (state 1) with pay = the price's cost and balance = cost + extraMoney;
 * the payment ({@link Backend#markRechargePaid}) credits it. A BalanceCode row {code, amount}
 * credits its amount once; then it has the user and usedAt.
 */
final class ChargeFunctions {
    private ChargeFunctions() {
    }

    static void register() {
        Backend.define("getUserBalance", ChargeFunctions::getUserBalance);
        Backend.define("getChargePriceList", ChargeFunctions::getChargePriceList);
        Backend.define("createRecharge", ChargeFunctions::createRecharge);
        Backend.define("rechargeActive", ChargeFunctions::rechargeActive);
    }

    /** {userId}: {status, balance}, the user's balance. */
    static Object getUserBalance(Map<String, Object> params) {
        Map<String, Object> user = Backend.row("_User", Backend.str(params, "userId"));
        if (user == null) {
            return Backend.fail(1, "请先登录");
        }
        Map<String, Object> result = Backend.ok();
        result.put("balance", Backend.numberValue(Backend.number(user.get("balance"))));
        return result;
    }

    /** {}: the recharge prices {objectId, cost, extraMoney}, by orderBy. */
    static Object getChargePriceList(Map<String, Object> params) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> price : HomeFunctions.sorted(Backend.rows("ChargePrice"))) {
            list.add(Backend.record(price));
        }
        Map<String, Object> result = Backend.ok();
        result.put("list", list);
        return result;
    }

    /** {type (ChargePrice id), user}: a new unpaid recharge; {status, objectId}. */
    static Object createRecharge(Map<String, Object> params) {
        Map<String, Object> price = Backend.row("ChargePrice", Backend.str(params, "type"));
        String userId = Backend.str(params, "user");
        if (Backend.row("_User", userId) == null) {
            return Backend.fail(1, "请先登录");
        }
        if (price == null) {
            return Backend.fail(2, "充值金额不存在");
        }
        Map<String, Object> recharge = new HashMap<String, Object>();
        recharge.put("user", userId);
        recharge.put("chargePrice", price.get("objectId"));
        recharge.put("pay", Backend.numberValue(Backend.number(price.get("cost"))));
        recharge.put("balance",
                Backend.numberValue(Backend.number(price.get("cost")) + Backend.number(price.get("extraMoney"))));
        recharge.put("state", 1);
        Map<String, Object> result = Backend.ok();
        result.put("objectId", Backend.insert("Recharge", recharge));
        return result;
    }

    /** {code, user}: credits an unused balance code's amount to the user. */
    static Object rechargeActive(Map<String, Object> params) {
        String userId = Backend.str(params, "user");
        String code = Backend.str(params, "code");
        Map<String, Object> row = code == null ? null : Backend.find("BalanceCode", "code", code.trim());
        if (Backend.row("_User", userId) == null) {
            return Backend.fail(1, "请先登录");
        }
        if (row == null) {
            return Backend.fail(2, "兑换码无效");
        }
        if (row.get("user") != null) {
            return Backend.fail(3, "该兑换码已被使用");
        }
        String id = (String) row.get("objectId");
        Backend.set("BalanceCode", id, "user", userId);
        Backend.set("BalanceCode", id, "usedAt", new Date());
        Backend.creditBalance(userId, Backend.number(row.get("amount")));
        return Backend.ok();
    }
}
