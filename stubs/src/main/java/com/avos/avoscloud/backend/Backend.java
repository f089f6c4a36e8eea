// Stand-in for the app's cloud backend (the server behind com.avos.avoscloud), run in-process.
package com.avos.avoscloud.backend;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The app's cloud backend, run in-process: tables held in memory, seeded from
 * {@code /backend/seed.json} (stubs/src/main/resources/backend/), and the cloud functions, which
 * compute their answers from the tables and the parameters.
 *
 * <p>Rows are maps. Pointers are stored as the target's objectId string (their classes are listed
 * in {@link #POINTERS}), relations as lists of objectIds, files as AVFile, geo points as AVGeoPoint,
 * dates as Date, JSON objects as maps. Every row has objectId, createdAt and updatedAt.
 * In the seed, {"__type":"Date","days":d,"time":"HH:mm"} or {"__type":"Date","minutes":m} is a date
 * relative to now; {"__type":"GeoPoint","latitude","longitude"} and {"__type":"File","url"} are the
 * other typed values.
 *
 * <p>Hooks for tests (all static):
 * <ul>
 * <li>{@link #reset()}: every table back to the seed, every cloud function back to its own, the current user
 * logged out (call it in @Before).</li>
 * <li>{@link #define}: a test may make a cloud function fail (throw an AVException) until the next reset.</li>
 * <li>{@link #lastSmsCode(String)}: the last code mobilePhoneVerify::Send sent to a phone.</li>
 * <li>{@link #signIn(String)}: make a stored user the current AVUser, as a login would.</li>
 * <li>{@link #row}, {@link #rows}, {@link #find}: read rows (the live maps).</li>
 * <li>{@link #set}: change one field; {@link #insert}: add a row.</li>
 * <li>{@link #setOrderState}: what the engineer side does (3 departed, 4 in service, 5 done).</li>
 * <li>{@link #markOrderPaid}, {@link #markRechargePaid}: what the payment provider's notification does.</li>
 * <li>{@link #creditBalance}: add to a user's balance.</li>
 * <li>{@link #call}: run a cloud function synchronously.</li>
 * </ul>
 *
 * <p>Cloud functions live in files by domain; each file has a static {@code register()} that calls
 * {@link #define} for its functions and is listed once in {@link #registerAll()}.
 */
public final class Backend {
    /** Pointer and relation keys: class, key, target class. */
    private static final String[][] POINTERS = {
            {"Order", "user", "_User"}, {"Order", "engineer", "Engineer"}, {"Order", "product", "Product"},
            {"Order", "coupon", "Coupon"}, {"Coupon", "user", "_User"}, {"Recharge", "user", "_User"},
            {"Recharge", "chargePrice", "ChargePrice"}, {"EngineerComment", "user", "_User"},
            {"EngineerComment", "engineer", "Engineer"}, {"EngineerComment", "order", "Order"},
            {"UserAddress", "user", "_User"}, {"FreeTime", "engineer", "Engineer"},
            {"Engineer", "products", "Product"},
    };

    private static final Map<String, CloudFunction> FUNCTIONS = new HashMap<String, CloudFunction>();
    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<String, List<Map<String, Object>>>();
    private static final Map<String, String> CONFIG = new HashMap<String, String>();

    static {
        registerAll();
        load();
    }

    private Backend() {
    }

    private static void registerAll() {
        UserFunctions.register();
        HomeFunctions.register();
        ProductFunctions.register();
        EngineerFunctions.register();
        OrderFunctions.register();
        CouponFunctions.register();
        ChargeFunctions.register();
        AddressFunctions.register();
    }

    public static void define(String name, CloudFunction function) {
        FUNCTIONS.put(name, function);
    }

    /**
     * Runs a cloud function. Parameters arrive as the SDK sends them (POJOs as maps of their bean
     * getters, AVObjects as objectIds); the result comes back as the SDK decodes it (HashMap,
     * ArrayList, Integer for integral numbers that fit, Double for other numbers).
     */
    @SuppressWarnings("unchecked")
    public static Object call(String name, Map<String, ?> params) throws AVException {
        CloudFunction function = FUNCTIONS.get(name);
        if (function == null) {
            throw new AVException(1, "Cloud function not found: " + name);
        }
        Map<String, Object> wired = params == null ? new HashMap<String, Object>() : (Map<String, Object>) wire(params);
        try {
            return decode(function.call(wired));
        } catch (RuntimeException e) {
            android.util.Log.e("Backend", name + " failed", e);
            throw new AVException(1, name + ": " + e);
        }
    }

    // ---- test hooks ----

    /** Every table back to the seed, every cloud function back to its own (a test may redefine one), and no current user. */
    public static synchronized void reset() {
        registerAll();
        load();
        AVUser.logOut();
    }

    public static String lastSmsCode(String phone) {
        Map<String, Object> last = null;
        for (Map<String, Object> row : rows("VerifyCode")) {
            if (phone.equals(row.get("phone"))) {
                last = row;
            }
        }
        return last == null ? null : (String) last.get("code");
    }

    /** Logs the stored user with this username (phone) in, as AVUser.logInInBackground would. */
    public static void signIn(String username) {
        Map<String, Object> user = find("_User", "username", username);
        if (user == null) {
            throw new IllegalArgumentException("no user " + username);
        }
        AVUser.logInInBackground(username, (String) user.get("password"), null);
    }

    public static Map<String, Object> row(String className, String objectId) {
        return objectId == null ? null : find(className, "objectId", objectId);
    }

    public static List<Map<String, Object>> rows(String className) {
        List<Map<String, Object>> rows = TABLES.get(className);
        if (rows == null) {
            rows = new ArrayList<Map<String, Object>>();
            TABLES.put(className, rows);
        }
        return rows;
    }

    /** The first row whose value under key equals value, or null. */
    public static Map<String, Object> find(String className, String key, Object value) {
        for (Map<String, Object> row : rows(className)) {
            Object v = row.get(key);
            if (v == null ? value == null : v.equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** Adds a row (objectId made when absent, createdAt/updatedAt now) and returns its objectId. */
    public static String insert(String className, Map<String, Object> values) {
        Map<String, Object> row = new LinkedHashMap<String, Object>(values);
        if (row.get("objectId") == null) {
            row.put("objectId", newId());
        }
        Date now = new Date();
        if (!row.containsKey("createdAt")) {
            row.put("createdAt", now);
        }
        if (!row.containsKey("updatedAt")) {
            row.put("updatedAt", row.get("createdAt"));
        }
        rows(className).add(row);
        return (String) row.get("objectId");
    }

    public static void set(String className, String objectId, String key, Object value) {
        Map<String, Object> row = row(className, objectId);
        if (row == null) {
            throw new IllegalArgumentException(className + " " + objectId + " not found");
        }
        row.put(key, value);
        row.put("updatedAt", new Date());
    }

    public static void setOrderState(String orderId, int state) {
        set("Order", orderId, "state", state);
    }

    /**
     * The payment provider's notification for an unpaid order (state 1): state 2, and the holds the
     * order carries are settled: "balancePay" (amount) is debited from the user's balance, the
     * "coupon" is marked used (state 2).
     */
    public static void markOrderPaid(String orderId) {
        Map<String, Object> order = row("Order", orderId);
        if (order == null || number(order.get("state")) != 1) {
            throw new IllegalStateException("order " + orderId + " is not unpaid");
        }
        double balancePay = number(order.get("balancePay"));
        if (balancePay > 0) {
            creditBalance((String) order.get("user"), -balancePay);
        }
        if (order.get("coupon") != null) {
            set("Coupon", (String) order.get("coupon"), "state", 2);
        }
        set("Order", orderId, "state", 2);
    }

    /** The payment provider's notification for an unpaid recharge: state 2, its balance credited to the user. */
    public static void markRechargePaid(String rechargeId) {
        Map<String, Object> recharge = row("Recharge", rechargeId);
        if (recharge == null || number(recharge.get("state")) == 2) {
            throw new IllegalStateException("recharge " + rechargeId + " is not unpaid");
        }
        creditBalance((String) recharge.get("user"), number(recharge.get("balance")));
        set("Recharge", rechargeId, "state", 2);
    }

    /** Adds amount (may be negative) to the user's balance. */
    public static void creditBalance(String userId, double amount) {
        Map<String, Object> user = row("_User", userId);
        set("_User", userId, "balance", numberValue(number(user.get("balance")) + amount));
    }

    // ---- SDK side: saves and logins ----

    /**
     * An AVObject save: a new row when objectId is null, else the changed values. For _User: a new
     * user needs a username not taken yet (202) and a password; balance and isBlock are the
     * server's own and are not taken from the client.
     */
    public static synchronized Map<String, Object> save(String className, String objectId, Map<String, Object> values)
            throws AVException {
        Map<String, Object> row;
        boolean user = "_User".equals(className);
        if (user) {
            values.remove("balance");
            values.remove("isBlock");
        }
        if (objectId == null) {
            if (user) {
                Object username = values.get("username");
                if (username == null || "".equals(username)) {
                    throw new AVException(200, "Username is missing or empty.");
                }
                if (values.get("password") == null || "".equals(values.get("password"))) {
                    throw new AVException(201, "Password is missing or empty.");
                }
                // Only the username is checked for being taken. The real backend also rejects a
                // mobilePhoneNumber that is already taken, with code 214.
                if (find("_User", "username", username) != null) {
                    throw new AVException(202, "Username has already been taken.");
                }
                values.put("balance", 0);
                values.put("isBlock", false);
            }
            values.remove("objectId");
            row = row(className, insert(className, values));
        } else {
            // An existing row is changed whoever is logged in, and a changed username is not
            // checked for being taken. On the real backend, by default only the user itself may
            // change its _User row, and a taken username is rejected with 202.
            row = row(className, objectId);
            if (row == null) {
                throw new AVException(101, "Object not found.");
            }
            row.putAll(values);
            row.put("updatedAt", new Date());
        }
        return row;
    }

    /** The user's row when the password matches; else 211 (no such user) or 210 (mismatch). */
    public static Map<String, Object> checkPassword(String username, String password) throws AVException {
        Map<String, Object> user = find("_User", "username", username);
        if (user == null) {
            throw new AVException(211, "Could not find user.");
        }
        if (password == null || !password.equals(user.get("password"))) {
            throw new AVException(210, "The username and password mismatch.");
        }
        return user;
    }

    /** The class of the pointer or relation stored under key in className's rows, or null. */
    public static String pointerClass(String className, String key) {
        for (String[] p : POINTERS) {
            if (p[0].equals(className) && p[1].equals(key)) {
                return p[2];
            }
        }
        return null;
    }

    // ---- helpers for the function files ----

    /** An online config value (AVAnalytics.getConfigParams), or null. */
    public static String config(String key) {
        return CONFIG.get(key);
    }

    /** A config value as a number (0 when absent). */
    public static int configInt(String key) {
        try {
            return Integer.parseInt(CONFIG.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static HashMap<String, Object> ok() {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("status", 0);
        return result;
    }

    public static HashMap<String, Object> fail(int status, String message) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("status", status);
        result.put("message", message);
        return result;
    }

    /** A row as a result record: a copy, createdAt/updatedAt as ISO strings, no password. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> record(Map<String, Object> row) {
        HashMap<String, Object> record = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                v = record((Map<String, Object>) v);
            } else if (v instanceof List) {
                v = new ArrayList<Object>((List<Object>) v);
            }
            record.put(e.getKey(), v);
        }
        record.remove("password");
        for (String key : new String[]{"createdAt", "updatedAt"}) {
            if (record.get(key) instanceof Date) {
                record.put(key, iso((Date) record.get(key)));
            }
        }
        return record;
    }

    public static String str(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v == null ? null : v.toString();
    }

    public static int integer(Map<String, Object> params, String key, int defaultValue) {
        Object v = params.get(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        try {
            return v == null ? defaultValue : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean bool(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public static Date date(Map<String, Object> params, String key) {
        Object v = params.get(key);
        return v instanceof Date ? (Date) v : v instanceof Number ? new Date(((Number) v).longValue()) : null;
    }

    /** A location parameter, null when absent or (0, 0), which the app sends for "unknown". */
    public static AVGeoPoint geo(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v instanceof AVGeoPoint) {
            AVGeoPoint p = (AVGeoPoint) v;
            return p.getLatitude() == 0 && p.getLongitude() == 0 ? null : p;
        }
        return null;
    }

    /** A stored number as double (0 when absent). */
    public static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /** An Integer when the value is integral, else a Double. */
    public static Number numberValue(double value) {
        return value == Math.rint(value) && Math.abs(value) < Integer.MAX_VALUE ? (Number) (int) value : (Number) value;
    }

    /** Cities compare without the "市" suffix: "北京" and "北京市" are the same. */
    public static boolean sameCity(Object a, Object b) {
        return a != null && b != null && cityKey(a.toString()).equals(cityKey(b.toString()));
    }

    private static String cityKey(String city) {
        city = city.trim();
        return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
    }

    /** The SupportCity row of a city name, or null when the city is not served. */
    public static Map<String, Object> supportCity(Object name) {
        for (Map<String, Object> row : rows("SupportCity")) {
            if (sameCity(row.get("name"), name)) {
                return row;
            }
        }
        return null;
    }

    /** Great-circle distance in kilometres (haversine, mean earth radius). */
    public static double distanceKm(AVGeoPoint a, AVGeoPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public static String iso(Date date) {
        return isoFormat().format(date);
    }

    public static Date parseIso(String iso) {
        try {
            return isoFormat().parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    // ---- wire format ----

    /** A parameter value as the SDK sends it. */
    private static Object wire(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Date || value instanceof AVGeoPoint || value instanceof AVFile) {
            return value;
        }
        if (value instanceof AVObject) {
            return ((AVObject) value).getObjectId();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), wire(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object o : (Collection<?>) value) {
                list.add(wire(o));
            }
            return list;
        }
        // a POJO: its bean getters, null properties left out
        Map<String, Object> map = new HashMap<String, Object>();
        for (Method m : value.getClass().getMethods()) {
            String n = m.getName();
            int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (prefix == 0 || n.length() == prefix || m.getParameterTypes().length != 0
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                Object v = m.invoke(value);
                if (v != null) {
                    map.put(Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1), wire(v));
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot send " + value.getClass(), e);
            }
        }
        return map;
    }

    /** A result value as the SDK decodes it. */
    private static Object decode(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), decode(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (Collection<?>) value) {
                list.add(decode(o));
            }
            return list;
        }
        if (value instanceof Number && !(value instanceof Integer)) {
            double d = ((Number) value).doubleValue();
            boolean integral = value instanceof Long || value instanceof Short || value instanceof Byte;
            if (integral && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                return ((Number) value).intValue();
            }
            return integral ? value : (Object) d;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    // ---- seed ----

    private static synchronized void load() {
        TABLES.clear();
        CONFIG.clear();
        try {
            JSONObject seed = new JSONObject(readSeed());
            JSONObject config = seed.getJSONObject("config");
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                CONFIG.put(key, config.getString(key));
            }
            JSONObject tables = seed.getJSONObject("tables");
            for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                String className = names.next();
                JSONArray rows = tables.getJSONArray(className);
                for (int i = 0; i < rows.length(); i++) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) fromJson(rows.getJSONObject(i));
                    if (className.equals("_User")) {
                        if (!row.containsKey("password")) {
                            row.put("password", config("defaultPassword"));
                        }
                        if (!row.containsKey("balance")) {
                            row.put("balance", 0);
                        }
                        if (!row.containsKey("isBlock")) {
                            row.put("isBlock", false);
                        }
                    }
                    insert(className, row);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad backend seed", e);
        }
    }

    private static String readSeed() {
        InputStream in = Backend.class.getResourceAsStream("/backend/seed.json");
        if (in == null) {
            throw new IllegalStateException("/backend/seed.json not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json == JSONObject.NULL) {
            return null;
        }
        if (!(json instanceof JSONObject)) {
            return json;
        }
        JSONObject object = (JSONObject) json;
        String type = object.optString("__type");
        if (type.equals("GeoPoint")) {
            return new AVGeoPoint(object.getDouble("latitude"), object.getDouble("longitude"));
        }
        if (type.equals("File")) {
            return new AVFile(object.getString("url"));
        }
        if (type.equals("Date")) {
            if (object.has("iso")) {
                return parseIso(object.getString("iso"));
            }
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, object.optInt("days"));
            if (object.has("time")) {
                String[] hm = object.getString("time").split(":");
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }
            c.add(Calendar.MINUTE, object.optInt("minutes"));
            return c.getTime();
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }
}
