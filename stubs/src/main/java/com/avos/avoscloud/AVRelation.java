// Stand-in for the cloud SDK's AVRelation: the objects a backend row lists under a relation key.
package com.avos.avoscloud;

import com.avos.avoscloud.backend.Backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AVRelation<T extends AVObject> {
    private final AVObject parent;
    private final String key;

    AVRelation(AVObject parent, String key) {
        this.parent = parent;
        this.key = key;
    }

    public AVQuery<T> getQuery() {
        // The ids are read from the stored row when getQuery is called, unlike the SDK's relation
        // query, which the server resolves when it runs.
        Map<String, Object> row = Backend.row(parent.getClassName(), parent.getObjectId());
        Object ids = row != null ? row.get(key) : null;
        AVQuery<T> query = new AVQuery<T>(Backend.pointerClass(parent.getClassName(), key), null);
        return query.whereContainedIn("objectId", ids instanceof List ? (List<?>) ids : new ArrayList<Object>());
    }
}
