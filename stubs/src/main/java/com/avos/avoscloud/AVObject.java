// Stand-in for the cloud SDK's AVObject: a key/value map saved to and read from the in-process
// backend (com.avos.avoscloud.backend.Backend). Rows there hold pointers as objectId strings.
package com.avos.avoscloud;

import com.avos.avoscloud.backend.Backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject {
    private static final Map<String, Class<? extends AVObject>> SUBCLASSES = new HashMap<String, Class<? extends AVObject>>();

    private String className;
    private String objectId;
    private Date createdAt;
    final HashMap<String, Object> data = new HashMap<String, Object>();
    private final Set<String> dirty = new HashSet<String>();

    public AVObject() {
        className = classNameOf(getClass());
    }

    public static <T extends AVObject> void registerSubclass(Class<T> clazz) {
        SUBCLASSES.put(classNameOf(clazz), clazz);
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
        return new AVQuery<T>(classNameOf(clazz), clazz);
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public double getDouble(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public Date getDate(String key) {
        Object v = data.get(key);
        if (v instanceof String) {
            return Backend.parseIso((String) v);
        }
        return v instanceof Date ? (Date) v : null;
    }

    public List getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List) v : null;
    }

    public JSONObject getJSONObject(String key) {
        Object v = data.get(key);
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        if (v instanceof Map) {
            return new JSONObject((Map) v);
        }
        if (v instanceof String) {
            try {
                return new JSONObject((String) v);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (T) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVUser> T getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (T) v : null;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVFile> T getAVFile(String key) {
        Object v = data.get(key);
        if (v instanceof String) {
            return (T) new AVFile((String) v);
        }
        return v instanceof AVFile ? (T) v : null;
    }

    public AVGeoPoint getAVGeoPoint(String key) {
        Object v = data.get(key);
        return v instanceof AVGeoPoint ? (AVGeoPoint) v : null;
    }

    public <T extends AVObject> AVRelation<T> getRelation(String key) {
        return new AVRelation<T>(this, key);
    }

    /**
     * The save runs synchronously on the calling thread in this stub, and only the callback is
     * posted to the main looper. This differs from the SDK, which saves in the background. So here
     * the stored row has already changed when saveInBackground returns.
     */
    public void saveInBackground(final SaveCallback callback) {
        final AVException e = save();
        if (callback != null) {
            MainLooper.post(new Runnable() {
                @Override
                public void run() {
                    callback.done(e);
                }
            });
        }
    }

    // ---- stand-in internals ----

    String getClassName() {
        return className;
    }

    /** The values a save sends: every key of a new object, the changed keys of a stored one. */
    Map<String, Object> saveValues() {
        Map<String, Object> values = new HashMap<String, Object>();
        for (String key : objectId == null ? data.keySet() : dirty) {
            values.put(key, toRowValue(data.get(key)));
        }
        return values;
    }

    AVException save() {
        try {
            Map<String, Object> row = Backend.save(className, objectId, saveValues());
            objectId = (String) row.get("objectId");
            createdAt = (Date) row.get("createdAt");
            dirty.clear();
            return null;
        } catch (AVException e) {
            return e;
        }
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    static String classNameOf(Class<?> clazz) {
        AVClassName name = clazz.getAnnotation(AVClassName.class);
        if (name != null) {
            return name.value();
        }
        if (AVUser.class.isAssignableFrom(clazz)) {
            return "_User";
        }
        return clazz == AVObject.class ? null : clazz.getSimpleName();
    }

    /** A new instance of the subclass registered for the class name (AVUser for _User). */
    static AVObject newInstance(String className) {
        Class<? extends AVObject> clazz = SUBCLASSES.get(className);
        if (clazz == null) {
            clazz = "_User".equals(className) ? AVUser.class : AVObject.class;
        }
        AVObject object = newInstance(clazz);
        object.className = className;
        return object;
    }

    static <T extends AVObject> T newInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + clazz, e);
        }
    }

    /**
     * Builds an object from a backend row. Pointer keys become objects of their class: complete
     * when the key is included (includes may be dotted, "engineer.head"), else holding the objectId.
     */
    static <T extends AVObject> T fromRow(String className, Map<String, Object> row, Class<T> clazz,
            Collection<String> includes) {
        @SuppressWarnings("unchecked")
        T result = clazz != null ? newInstance(clazz) : (T) newInstance(className);
        AVObject object = result;
        object.className = className;
        object.objectId = (String) row.get("objectId");
        object.createdAt = (Date) row.get("createdAt");
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String key = entry.getKey();
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")
                    || key.equals("password")) {
                continue;
            }
            String target = Backend.pointerClass(className, key);
            if (target != null && entry.getValue() instanceof String) {
                String id = (String) entry.getValue();
                List<String> sub = subIncludes(includes, key);
                Map<String, Object> targetRow = sub != null ? Backend.row(target, id) : null;
                AVObject pointer;
                if (targetRow != null) {
                    pointer = fromRow(target, targetRow, null, sub);
                } else {
                    pointer = newInstance(target);
                    pointer.objectId = id;
                }
                object.data.put(key, pointer);
            } else {
                object.data.put(key, copy(entry.getValue()));
            }
        }
        return result;
    }

    /** null when key is not included, else the includes below it ("engineer.head" gives "head"). */
    private static List<String> subIncludes(Collection<String> includes, String key) {
        if (includes == null) {
            return null;
        }
        List<String> sub = null;
        for (String include : includes) {
            if (include.equals(key) || include.startsWith(key + ".")) {
                if (sub == null) {
                    sub = new ArrayList<String>();
                }
                if (include.length() > key.length()) {
                    sub.add(include.substring(key.length() + 1));
                }
            }
        }
        return sub;
    }

    /** Deep copy of a row value: maps and lists are copied, dates cloned. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                map.put(e.getKey(), copy(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (List<Object>) value) {
                list.add(copy(o));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** An object value as a row stores it: pointers as objectIds, org.json as maps and lists. */
    static Object toRowValue(Object value) {
        if (value instanceof AVObject) {
            // An unsaved AVObject has no objectId, so a pointer to it is stored as null here. The
            // SDK differs: it saves such child objects before the parent that points to them.
            return ((AVObject) value).getObjectId();
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, toRowValue(json.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < json.length(); i++) {
                list.add(toRowValue(json.opt(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put((String) e.getKey(), toRowValue(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) value) {
                list.add(toRowValue(o));
            }
            return list;
        }
        return copy(value);
    }
}
