// Stand-in for the cloud SDK's AVUtils: copies a cloud-function result map into an AVObject.
package com.avos.avoscloud;

import com.avos.avoscloud.backend.Backend;

import java.util.Date;
import java.util.Map;

public class AVUtils {
    /** Keys starting with "_" are skipped; objectId and createdAt (ISO string or Date) set the object's own fields. */
    public static void copyPropertiesFromMapToAVObject(Map<String, Object> map, AVObject object) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith("_")) {
                continue;
            }
            if (key.equals("objectId")) {
                object.setObjectId((String) value);
            } else if (key.equals("createdAt")) {
                object.setCreatedAt(value instanceof String ? Backend.parseIso((String) value) : (Date) value);
            } else if (!key.equals("updatedAt")) {
                object.data.put(key, value);
            }
        }
    }
}
