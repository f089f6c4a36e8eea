// Stand-in for the cloud SDK's AVUser: a row of the backend's _User table. Saving a new user signs it
// up and makes it the current user, which is kept in memory.
package com.avos.avoscloud;

import com.avos.avoscloud.backend.Backend;

import java.util.HashMap;
import java.util.Map;

public class AVUser extends AVObject {
    /**
     * Kept only in memory here, unlike the SDK, which also keeps the current user across app
     * restarts.
     */
    private static AVUser currentUser;
    private String password;

    public AVUser() {
        super();
    }

    public static AVUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        put("mobilePhoneNumber", mobilePhoneNumber);
    }

    public static void logInInBackground(String username, String password, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        // The login runs synchronously on the calling thread here, while the SDK logs in in the
        // background.
        try {
            Map<String, Object> row = Backend.checkPassword(username, password);
            user = fromRow("_User", row, null, null);
            currentUser = user;
        } catch (AVException e) {
            error = e;
        }
        final AVUser result = user;
        final AVException e = error;
        if (callback != null) {
            MainLooper.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(result, e);
                }
            });
        }
    }

    public void updatePasswordInBackground(String oldPassword, String newPassword, final UpdatePasswordCallback callback) {
        AVException error = null;
        try {
            Backend.checkPassword(getUsername(), oldPassword);
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("password", newPassword);
            Backend.save("_User", getObjectId(), values);
        } catch (AVException e) {
            error = e;
        }
        final AVException e = error;
        if (callback != null) {
            MainLooper.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(e);
                }
            });
        }
    }

    @Override
    Map<String, Object> saveValues() {
        Map<String, Object> values = super.saveValues();
        if (password != null) {
            values.put("password", password);
        }
        return values;
    }

    @Override
    AVException save() {
        boolean signUp = getObjectId() == null;
        AVException e = super.save();
        if (e == null) {
            password = null;
            if (signUp) {
                currentUser = this;
            }
        }
        return e;
    }
}
