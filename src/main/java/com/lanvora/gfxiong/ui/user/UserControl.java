/*
 * Static wrappers around the cloud SDK for user accounts: coupon and user lookups, sign-up,
 * saving, login, password change and SMS code requests and checks. Every call runs in the
 * background and reports only through the callback passed in; no method returns a value. saveUser
 * and updatePwd act on the current logged-in user, so a login or sign-up must come first.
 */
package com.lanvora.gfxiong.ui.user;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.lanvora.gfxiong.model.Coupon;

import java.util.HashMap;

public class UserControl {

    public static void getMyCoupon(AVUser user, FindCallback<Coupon> findCallback) {
        AVQuery<Coupon> couponAVQuery = AVObject.getQuery(Coupon.class);
        couponAVQuery.whereEqualTo("user", user);
        // Ascending expiry order puts the coupon that runs out soonest at the head of the list.
        couponAVQuery.orderByAscending("expireAt");
        couponAVQuery.findInBackground(findCallback);
    }


    public static void queryUser(String mobilephone, GetCallback<AVUser> phonegetcallback) {
        AVQuery<AVUser> userQuery = AVObject.getQuery(AVUser.class);
        // Sign-up stores the phone number as the username, so matching on username here finds an
        // account by phone.
        userQuery.whereEqualTo("username", mobilephone);
        userQuery.getFirstInBackground(phonegetcallback);
    }

    public static void reqUser(String mobilephone, String psw, SaveCallback savecallback) {
        AVUser currentUser = new AVUser();
        // The number serves as both username and mobile phone number, and source gets the same
        // value 1 that saveUser writes.
        currentUser.setUsername(mobilephone);
        currentUser.setPassword(psw);
        currentUser.setMobilePhoneNumber(mobilephone);
        currentUser.put("source", 1);
        currentUser.saveInBackground(savecallback);
    }

    public static void saveUser(SaveCallback savecallback) {
        AVUser.getCurrentUser().put("source", 1);
        AVUser.getCurrentUser().saveInBackground(savecallback);
    }

    public static void simulationLogin(String mobilephone, String psw, LogInCallback<AVUser> logincallback) {
        AVUser.logInInBackground(mobilephone, psw, logincallback);
    }

    public static void updatePwd(String oldPsw, String newPsw, UpdatePasswordCallback updatecallback) {
        AVUser.getCurrentUser().updatePasswordInBackground(oldPsw, newPsw, updatecallback);
    }

    public static void sendVerification(String etMoblie, String text, RequestMobileCodeCallback requestMobileCodeCallback) {
        AVOSCloud.requestSMSCodeInBackgroud(etMoblie, text, "", 10, requestMobileCodeCallback);
    }

    public static void verifySMSCode(String phone, String code, FunctionCallback<HashMap<String, Object>> functionCallback) {
        // The name is fully qualified because this class shares its simple name with the
        // controller class it delegates to.
        com.lanvora.gfxiong.controller.UserControl.verifySmsCode(phone, code, functionCallback);
    }
}
