// Stand-in for the cloud SDK's GetCallback: receives the first matching object, or null when none matches on the main looper.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
