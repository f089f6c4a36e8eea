// Stand-in for the cloud SDK's RequestMobileCodeCallback: receives the outcome of an SMS code request on the main looper.
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
