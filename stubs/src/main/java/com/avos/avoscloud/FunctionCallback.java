// Stand-in for the cloud SDK's FunctionCallback: receives the result of a cloud function on the main looper.
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T object, AVException e);
}
