// Stand-in for the cloud SDK's SaveCallback: receives the outcome of a save on the main looper.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
