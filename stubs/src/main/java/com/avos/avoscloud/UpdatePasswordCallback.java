// Stand-in for the cloud SDK's UpdatePasswordCallback: receives the outcome of a password change on the main looper.
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback {
    public abstract void done(AVException e);
}
