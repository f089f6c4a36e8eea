// Part of the stand-in for the app's cloud backend: sign-in codes.
package com.avos.avoscloud.backend;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

final class UserFunctions {
    private static final SecureRandom RANDOM = new SecureRandom();

    private UserFunctions() {
    }

    static void register() {
        Backend.define("mobilePhoneVerify::Send", UserFunctions::sendCode);
        Backend.define("mobilePhoneVerify::Verify", UserFunctions::verifyCode);
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("^1[34578]\\d{9}$");
    }

    /** {phone, type}: a random 6-digit code, kept as a VerifyCode row and logged (no SMS here). */
    static Object sendCode(Map<String, Object> params) {
        String phone = Backend.str(params, "phone");
        if (!isPhone(phone)) {
            return Backend.fail(1, "手机号码格式不正确");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("phone", phone);
        row.put("code", code);
        row.put("type", Backend.str(params, "type"));
        row.put("used", false);
        Backend.insert("VerifyCode", row);
        Log.i("Backend", "verify code for " + phone + ": " + code);
        return Backend.ok();
    }

    /** {phone, code}: status 0 when code is the last one sent to phone and not used yet. */
    static Object verifyCode(Map<String, Object> params) {
        String phone = Backend.str(params, "phone");
        String code = Backend.str(params, "code");
        Map<String, Object> last = null;
        for (Map<String, Object> row : Backend.rows("VerifyCode")) {
            if (row.get("phone").equals(phone)) {
                last = row;
            }
        }
        if (last == null || Boolean.TRUE.equals(last.get("used"))) {
            return Backend.fail(2, "请先获取验证码");
        }
        if (!last.get("code").equals(code == null ? null : code.trim())) {
            return Backend.fail(1, "验证码错误");
        }
        last.put("used", true);
        return Backend.ok();
    }
}
