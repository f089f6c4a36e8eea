// Stand-in for the cloud SDK's FindCallback: receives the list of matching objects on the main looper.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> objects, AVException e);
}
