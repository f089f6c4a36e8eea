// Stand-in for the cloud SDK's AVQuery: runs a query on a table of the in-process backend.
package com.avos.avoscloud;

import com.avos.avoscloud.backend.Backend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVQuery<T extends AVObject> {
    private static final int EQUAL = 0, GREATER = 1, IN = 2;

    private final String className;
    private final Class<T> clazz;
    private final List<Object[]> conditions = new ArrayList<Object[]>();
    private final List<String> order = new ArrayList<String>();
    private final Set<String> includes = new LinkedHashSet<String>();
    /**
     * In this stub, -1 means no limit, so find returns every matching row. The SDK's server
     * returns at most 100 rows when no limit is set.
     */
    private int limit = -1;

    AVQuery(String className, Class<T> clazz) {
        this.className = className;
        this.clazz = clazz;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
        return AVObject.getQuery(clazz);
    }

    /**
     * A row's list value never equals a single value here, because compareValues falls back to 1.
     * In the SDK, equalTo on an array key matches rows whose array contains the value.
     */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        conditions.add(new Object[]{key, EQUAL, AVObject.toRowValue(value)});
        return this;
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        conditions.add(new Object[]{key, GREATER, AVObject.toRowValue(value)});
        return this;
    }

    AVQuery<T> whereContainedIn(String key, Collection<?> values) {
        conditions.add(new Object[]{key, IN, values});
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        order.clear();
        order.add("+" + key);
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        order.clear();
        order.add("-" + key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        order.add("-" + key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public void findInBackground(final FindCallback<T> callback) {
        // The query runs synchronously on the calling thread, and the error passed on is always
        // null. The SDK queries in the background and reports failures.
        final List<T> result = find();
        MainLooper.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, null);
            }
        });
    }

    public void getFirstInBackground(final GetCallback<T> callback) {
        limit = 1;
        List<T> found = find();
        final T result = found.isEmpty() ? null : found.get(0);
        MainLooper.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, null);
            }
        });
    }

    private List<T> find() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : Backend.rows(className)) {
            if (matches(row)) {
                rows.add(row);
            }
        }
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                for (String o : order) {
                    int c = compareValues(a.get(o.substring(1)), b.get(o.substring(1)));
                    if (c != 0) {
                        return o.charAt(0) == '-' ? -c : c;
                    }
                }
                return 0;
            }
        });
        List<T> result = new ArrayList<T>();
        for (Map<String, Object> row : rows) {
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add(AVObject.fromRow(className, row, clazz, includes));
        }
        return result;
    }

    private boolean matches(Map<String, Object> row) {
        for (Object[] condition : conditions) {
            Object value = row.get(condition[0]);
            int op = (Integer) condition[1];
            if (op == EQUAL && compareValues(value, condition[2]) != 0
                    || op == GREATER && (value == null || compareValues(value, condition[2]) <= 0)
                    || op == IN && !((Collection<?>) condition[2]).contains(value)) {
                return false;
            }
        }
        return true;
    }

    /** Numbers by value, dates by time, anything else by equality or natural order; null first. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a.equals(b)) {
            return 0;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 1;
    }
}
