/*
 * Turns server answers into the app's model objects. Most methods take a HashMap<String, Object>
 * whose "status" is 0 on success; on any other status they pass "message" to ToastUtil.show and
 * return an empty list, null, a default or the status itself. getUrl and parseShareList read JSON
 * text instead and have no status check. All methods are static and share no state, so they can be
 * called in any order. getOrderDetailInfo builds its result with getOrderInfo and
 * getAddressInfomation, both applied to parts of the same response.
 */
package com.lanvora.gfxiong.util;

import android.text.TextUtils;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVUtils;
import com.lanvora.gfxiong.model.ActivityShareItem;
import com.lanvora.gfxiong.model.AddressInfomation;
import com.lanvora.gfxiong.model.Banner;
import com.lanvora.gfxiong.model.ChargePrice;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.EngineerComment;
import com.lanvora.gfxiong.model.EngineerInfo;
import com.lanvora.gfxiong.model.FreeTime;
import com.lanvora.gfxiong.model.FreeTimeItem;
import com.lanvora.gfxiong.model.HomeItem;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.OrderDetail;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.model.ShareInfo;
import com.lanvora.gfxiong.model.SupportCity;
import com.lanvora.gfxiong.model.UserAddress;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so no instance or setup is needed before any call.
 */
public class ParseUtil {
    /**
     * Builds one FreeTime per day from the first daySize entries of "table". Each entry gives a
     * start time in seconds, an interval in minutes and a "slice" list of states, and each slice
     * becomes a FreeTimeItem with its own time. A null map returns null. A non-zero status returns
     * an empty list after the toast.
     */
    public static List<FreeTime> getFreeTimeEngineerItems(HashMap<String, Object> map, int daySize) {

        if (map == null) {
            return null;
        }

        int state = Integer.valueOf(map.get("status").toString());
        ArrayList<HashMap<String, Object>> frees = (ArrayList<HashMap<String, Object>>) map.get("table");
        List<FreeTime> freeTimes = new ArrayList<FreeTime>();
        if (state == 0) {
            // daySize must not be larger than the number of entries in "table", or frees.get(i)
            // throws IndexOutOfBoundsException.
            for (int i = 0; i < daySize; i++) {
                FreeTime free = new FreeTime();
                List<FreeTimeItem> freeTimeItems = new ArrayList<FreeTimeItem>();
                // startTime is in seconds and the next line multiplies it by 1000 for Date's
                // milliseconds, so 1500 becomes 1500000 ms.
                String startTime = frees.get(i).get("startTime").toString();
                // 日期解析
                Date date = new Date(Long.valueOf(startTime) * 1000);

                int interval = Integer.valueOf(frees.get(i).get("interval").toString());
                ArrayList<Integer> slices = (ArrayList<Integer>) frees.get(i).get("slice");//每一天的时间内容
                // Slice k is placed interval * k minutes after the day's start. With interval 30,
                // slices 0, 1 and 2 fall at the start, +30 and +60 minutes, and each item's state
                // is the slice value itself.
                for (int k = 0; k < slices.size(); k++) {
                    FreeTimeItem freeTimeItem = new FreeTimeItem();
                    int slice = slices.get(k);
                    // A new Calendar is set to the day's start on every pass, so each offset is
                    // measured from the start and the additions do not pile up from one slice to
                    // the next.
                    Calendar nowDate = Calendar.getInstance();
                    nowDate.setTime(date);
                    nowDate.add(Calendar.MINUTE, interval * k);
                    freeTimeItem.setDate(nowDate.getTime());
                    freeTimeItem.setState(slice);
                    freeTimeItems.add(freeTimeItem);
                }
                free.setStartTime(date);
                free.setFreeTimeItems(freeTimeItems);
                freeTimes.add(free);
            }
        } else {
            ToastUtil.show(map.get("message").toString());
        }

        return freeTimes;
    }

    /**
     * Expects a non-null map, since "status" is read without a check. A non-zero status gives an
     * empty list after the toast.
     */
    public static ArrayList<String> getFreeTimeItemEngineerIds(HashMap<String, Object> map) {
        ArrayList<String> engineerIds = new ArrayList<String>();
        int state = Integer.valueOf(map.get("status").toString());
        if (state == 0) {
            // The unchecked cast returns the map's own list object, so a caller changing the
            // result also changes the value held in the map.
            engineerIds = (ArrayList<String>) map.get("list");
        } else {
            ToastUtil.show(map.get("message").toString());
        }
        return engineerIds;
    }

    /**
     * On success, copies each entry of "list" into a new Engineer through
     * AVUtils.copyPropertiesFromMapToAVObject. On failure it toasts the message behind a fixed
     * prefix and returns an empty list.
     */
    public static ArrayList<Engineer> getEngineerList(HashMap<String, Object> avObject) {
        int status = Integer.valueOf(avObject.get("status").toString());
        ArrayList<Engineer> engineerList = new ArrayList<Engineer>();
        ArrayList<HashMap<String, Object>> mEngineers = new ArrayList<>();
        if (status == 0) {
            mEngineers = (ArrayList<HashMap<String, Object>>) avObject.get("list");
            for (int i = 0; i < mEngineers.size(); i++) {
                Engineer engineer = new Engineer();
                AVUtils.copyPropertiesFromMapToAVObject(mEngineers.get(i), engineer);
                engineerList.add(engineer);
            }
        } else {
            ToastUtil.show("解析技师列表数据" + avObject.get("message").toString());
        }
        return engineerList;
    }

    /**
     * Like getEngineerList, but it also reads each product's "displayConfig" and stores its
     * "price" list as the graded prices and its "levels" list as the available grades. Every entry
     * must carry displayConfig, or displayConfig.get throws NullPointerException.
     */
    public static ArrayList<Product> getProductList(HashMap<String, Object> avObject) {
        int status = Integer.valueOf(avObject.get("status").toString());
        ArrayList<Product> productList = new ArrayList<Product>();
        ArrayList<HashMap<String, Object>> mProducts = new ArrayList<>();
        if (status == 0) {
            mProducts = (ArrayList<HashMap<String, Object>>) avObject.get("list");
            for (int i = 0; i < mProducts.size(); i++) {
                Product product = new Product();
                AVUtils.copyPropertiesFromMapToAVObject(mProducts.get(i), product);
                HashMap<String, Object> displayConfig = (HashMap<String, Object>) mProducts.get(i).get("displayConfig");
                product.setGradedPrice((ArrayList<Integer>) displayConfig.get("price"));
                product.setAvailableGrade((ArrayList<Integer>) displayConfig.get("levels"));

                productList.add(product);
            }

        } else {
            ToastUtil.show(avObject.get("message").toString());
        }

        return productList;
    }

    /**
     * Reads the engineer's fields from the top level of the answer one by one, then adds the
     * products listed under "productList". certificationUrl and orderBy are optional and fall back
     * to "" and -1. All other keys read through toString() or a cast must be present.
     */
    public static EngineerInfo getEngineerInfo(HashMap<String, Object> map) {
        // A null map gives an empty EngineerInfo rather than null. A non-zero status (no such
        // engineer) gives null after the toast.
        if (map == null) {
            return new EngineerInfo();
        }
        System.out.println("object==" + map.toString());
        int status = Integer.valueOf(map.get("status").toString());
        EngineerInfo engineerInfo = new EngineerInfo();
        ArrayList<Product> productList = new ArrayList<Product>();
        ArrayList<HashMap<String, Object>> mProducts = new ArrayList<HashMap<String, Object>>();
        if (status == 0) {
            mProducts = (ArrayList<HashMap<String, Object>>) map.get("productList");
            String commentCount = map.get("commentCount").toString();
            String likeRate = map.get("likeRate").toString();
            // The (Integer) and (Boolean) casts here and below need the values to be boxed Integer
            // and Boolean objects. A Long or a String in the map throws ClassCastException.
            int onlineStatus = (Integer) map.get("onlineStatus");
            String certificationUrl = "";
            if (map.get("certificationUrl") != null) {
                certificationUrl = map.get("certificationUrl").toString();
            }

            int age = (Integer) map.get("age");
            String desc = map.get("desc").toString();
            int orderCount = (Integer) map.get("orderCount");
            String phone = map.get("phone").toString();
            String name = map.get("name").toString();
            String city = map.get("city").toString();
            String locationDesc = map.get("locationDesc").toString();
            String serviceZone = map.get("serviceZone").toString();
            String objectId = map.get("objectId").toString();
            String createdAt = map.get("createdAt").toString();
            String updatedAt = map.get("updatedAt").toString();
            int star = (Integer) map.get("star");
            int grade = (Integer) map.get("grade");
            int gender = (Integer) map.get("gender");
            // -1 marks an engineer with no "orderBy" in the answer.
            int orderBy = -1;
            if (map.get("orderBy") != null) {
                orderBy = (Integer) map.get("orderBy");
            }
            // The answer holds one "status", the response's, so it is taken as parsed above.
            int serviceStatus = status;
            int serviceRadius = (Integer) map.get("serviceRadius");
            boolean isNew = (Boolean) map.get("isNew");
            boolean isDelete = (Boolean) map.get("isDelete");

            // Parses products the same way as getProductList, so a change to displayConfig
            // handling has to be made in both places.
            for (int i = 0; i < mProducts.size(); i++) {
                Product product = new Product();
                AVUtils.copyPropertiesFromMapToAVObject(mProducts.get(i), product);
                HashMap<String, Object> displayConfig = (HashMap<String, Object>) mProducts.get(i).get("displayConfig");
                product.setGradedPrice((ArrayList<Integer>) displayConfig.get("price"));
                product.setAvailableGrade((ArrayList<Integer>) displayConfig.get("levels"));

                productList.add(product);
            }

            engineerInfo.setAge(age);
            engineerInfo.setCertificationUrl(certificationUrl);
            engineerInfo.setCity(city);
            engineerInfo.setCreatedAt(createdAt);
            engineerInfo.setDesc(desc);
            engineerInfo.setGender(gender);
            engineerInfo.setGrade(grade);
            engineerInfo.setIsDelete(isDelete);
            engineerInfo.setObjectId(objectId);
            engineerInfo.setIsNew(isNew);
            engineerInfo.setLocationDesc(locationDesc);
            engineerInfo.setOrderBy(orderBy);
            engineerInfo.setOrderCount(orderCount);
            engineerInfo.setUpdatedAt(updatedAt);
            engineerInfo.setStar(star);
            engineerInfo.setStatus(serviceStatus);
            engineerInfo.setServiceRadius(serviceRadius);
            engineerInfo.setPhone(phone);
            engineerInfo.setOnlineStatus(onlineStatus);
            engineerInfo.setName(name);
            engineerInfo.setServiceRadius(serviceRadius);
            engineerInfo.setServiceZone(serviceZone);

            // onlineDate, head and location are cast directly. A missing key gives null, which the
            // setters receive unchanged.
            Date onlineDate = (Date) map.get("onlineDate");
            engineerInfo.setOnlineDate(onlineDate);

            // 设置head
            AVFile head = (AVFile) map.get("head");
            engineerInfo.setHead(head);

            // 设置位置信息
            AVGeoPoint location = (AVGeoPoint) map.get("location");
            engineerInfo.setLocation(location);

            engineerInfo.setCommentCount(commentCount);
            engineerInfo.setLikeRate(likeRate);
            engineerInfo.setProductList(productList);

        } else {
            ToastUtil.show(map.get("message").toString());
            engineerInfo = null;
        }

        return engineerInfo;
    }

    /**
     * For each order, the nested "engineer" and "product" maps are copied into new objects, and
     * the order's own fields are read. multiplier and state are parsed from their text, so a
     * number or a numeric string both work. appointTime must already be a Date and addressGeo an
     * AVGeoPoint.
     */
    public static ArrayList<Order> getMyOrderList(HashMap<String, Object> avObject) {
        int status = Integer.valueOf(avObject.get("status").toString());
        ArrayList<Order> orderList = new ArrayList<Order>();
        ArrayList<HashMap<String, Object>> mOrders = new ArrayList<>();
        if (status == 0) {
            mOrders = (ArrayList<HashMap<String, Object>>) avObject.get("list");
            for (int i = 0; i < mOrders.size(); i++) {
                Order order = new Order();
                Engineer engineer = new Engineer();
                Product product = new Product();
                AVUtils.copyPropertiesFromMapToAVObject((HashMap<String, Object>) mOrders.get(i).get("engineer"), engineer);
                AVUtils.copyPropertiesFromMapToAVObject((HashMap<String, Object>) mOrders.get(i).get("product"), product);
                order.setEngineer(engineer);
                order.setProduct(product);
                order.setObjectId(mOrders.get(i).get("objectId").toString());
                order.setMultiplier(Integer.valueOf(mOrders.get(i).get("multiplier").toString()));
                order.setAppointTime((Date) mOrders.get(i).get("appointTime"));
                order.setState(Integer.valueOf(mOrders.get(i).get("state").toString()));
                order.setLocation((AVGeoPoint) mOrders.get(i).get("addressGeo"));
                orderList.add(order);
            }
        } else {
            ToastUtil.show(avObject.get("message").toString());
        }
        return orderList;
    }

    /**
     * Combines the price data, engineer, product, address, comment and coupon of one order. On a
     * non-zero status it returns an empty OrderDetail rather than null.
     */
    public static OrderDetail getOrderDetailInfo(HashMap<String, Object> map) {

        int status = Integer.valueOf(map.get("status").toString());
        OrderDetail orderDetail = new OrderDetail();
        if (status == 0) {
            String content = "";
            String title = "";
            int grade = 1;
            // getOrderInfo reads the same map again, status included. With status 0 it needs full,
            // result, pay, price, onSale and multiplier at the top level of this answer.
            OrderPriceInfo orderInfo = getOrderInfo(map);
            Engineer engineer = new Engineer();
            Product product = new Product();
            AVUtils.copyPropertiesFromMapToAVObject((HashMap<String, Object>) map.get("engineer"), engineer);
            AVUtils.copyPropertiesFromMapToAVObject((HashMap<String, Object>) map.get("product"), product);
            HashMap<String, Object> addressInfomation = (HashMap<String, Object>) map.get("addressInfomation");
            LogUtil.d("zhe", "infomation:" + addressInfomation.toString());
            HashMap<String, Object> comment = (HashMap<String, Object>) map.get("comment");
            HashMap<String, Object> coupon = (HashMap<String, Object>) map.get("coupon");
            // Here appointTime is taken as a number and its text is parsed as a long, while
            // getMyOrderList casts the same key to Date.
            Long appointTime = Long.valueOf(map.get("appointTime").toString());
            AddressInfomation instance = getAddressInfomation(addressInfomation);
            // Without a comment (null or empty map), content stays "" and grade stays 1. Without a
            // coupon, title stays "".
            if (comment != null && comment.size() != 0) {
                content = comment.get("content").toString();
                grade = Integer.valueOf(comment.get("grade").toString());
            }
            if (coupon != null && coupon.size() != 0) {
                title = coupon.get("title").toString();
            }

            orderDetail.setEngineer(engineer);
            orderDetail.setProduct(product);
            orderDetail.setOrderInfo(orderInfo);
            orderDetail.setAddressInfo(instance);
            orderDetail.setTime(appointTime);
            orderDetail.setContent(content);
            orderDetail.setGrade(grade);
            orderDetail.setTitle(title);
        } else {
            ToastUtil.show(map.get("message").toString());
        }

        return orderDetail;
    }

    /**
     * Needs contact, name, detail and phone all present in the given map, or toString() throws
     * NullPointerException. The caller has already dereferenced this map when logging it, so it
     * cannot be null here.
     */
    private static AddressInfomation getAddressInfomation(
            HashMap<String, Object> addressInfomation) {
        AddressInfomation mAddressInfomation = new AddressInfomation();
        mAddressInfomation.setContact(addressInfomation.get("contact").toString());
        mAddressInfomation.setName(addressInfomation.get("name").toString());
        mAddressInfomation.setDetail(addressInfomation.get("detail").toString());
        mAddressInfomation.setPhone(addressInfomation.get("phone").toString());
        return mAddressInfomation;
    }

    /**
     * Parses text holding a JSON array and returns "url_short" of its first element. Bad JSON, an
     * empty array or a missing key raise JSONException, which is caught, and "" is returned. A
     * first element that is not an object throws ClassCastException, which is not caught.
     */
    public static String getUrl(String object) {
        String shortUrl = "";
        try {
            JSONArray mArray = new JSONArray(object);
            JSONObject jsonObject = (JSONObject) mArray.get(0);
            shortUrl = jsonObject.get("url_short").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shortUrl;
    }

    /**
     * Copies each coupon in "list" through AVUtils. It matches getUserCoupon except that the
     * failure toast adds a fixed prefix.
     */
    public static ArrayList<Coupon> getUserAvailableCoupon(
            HashMap<String, Object> avObject) {

        ArrayList<Coupon> couponList = new ArrayList<Coupon>();
        int status = Integer.valueOf(avObject.get("status").toString());
        if (status == 0) {
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) avObject
                    .get("list");
            for (int i = 0; i < list.size(); i++) {
                Coupon coupon = new Coupon();
                AVUtils.copyPropertiesFromMapToAVObject(list.get(i), coupon);
                couponList.add(coupon);
            }
        } else {
            ToastUtil.show("优惠券" + avObject.get("message").toString());
        }
        return couponList;
    }

    /**
     * On status 0, copies each entry of "list" into a Coupon. Otherwise it toasts the message
     * unchanged and returns an empty list.
     */
    public static ArrayList<Coupon> getUserCoupon(HashMap<String, Object> avObject) {
        ArrayList<Coupon> couponList = new ArrayList<Coupon>();
        int status = Integer.valueOf(avObject.get("status").toString());
        if (status == 0) {
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) avObject
                    .get("list");
            for (int i = 0; i < list.size(); i++) {
                Coupon coupon = new Coupon();
                AVUtils.copyPropertiesFromMapToAVObject(list.get(i), coupon);
                couponList.add(coupon);
            }
        } else {
            ToastUtil.show(avObject.get("message").toString());
        }
        return couponList;
    }

    /**
     * The status is stored in state on both branches, so callers can tell a failed answer apart
     * through getState. Money values are parsed from their text, so Integer, Double or numeric
     * strings are all accepted, and each is rounded to two decimals. multiplier is kept as it is.
     */
    public static OrderPriceInfo getOrderInfo(HashMap<String, Object> map) {
        OrderPriceInfo orderPriceInfo = new OrderPriceInfo();
        int status = Integer.valueOf(map.get("status").toString());
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
        if (status == 0) {
            double full = Double.parseDouble(map.get("full").toString());
            double result = Double.parseDouble(map.get("result").toString());
            double pay = Double.parseDouble(map.get("pay").toString());
            double price = Double.parseDouble(map.get("price").toString());
            double onSale = Double.parseDouble(map.get("onSale").toString());
            int multiplier = Integer.valueOf(map.get("multiplier").toString());
            String confirmMessage = "";
            // A missing "confirmMessage" makes toString() throw NullPointerException, which this
            // catch absorbs, leaving the message as "".
            try {
                confirmMessage = map.get("confirmMessage").toString();
            } catch (Exception e) {
            }
            // cost, extra, sign and card are passed on as raw casts without copying, and become
            // null when the key is absent.
            HashMap<String, Object> cost = (HashMap<String, Object>) map.get("cost");
            HashMap<String, Object> extra = (HashMap<String, Object>) map.get("extra");
            ArrayList<String> sign = (ArrayList<String>) map.get("sign");
            HashMap<String, Object> card = (HashMap<String, Object>) map.get("card");
            orderPriceInfo.setState(status);
            // "#.00" rounds to two decimals, with a '.' whatever the device's locale, before the
            // value is parsed back into a double. For example, 12.3456 formats as "12.35" and is
            // stored as 12.35. Values below one format without a leading zero, such as ".50",
            // which parseDouble still reads as 0.5.
            orderPriceInfo.setFull(Double.parseDouble(df.format(full)));
            orderPriceInfo.setResult(Double.parseDouble(df.format(result)));
            orderPriceInfo.setPay(Double.parseDouble(df.format(pay)));
            orderPriceInfo.setPrice(Double.parseDouble(df.format(price)));
            orderPriceInfo.setMultiplier(multiplier);
            orderPriceInfo.setCost(cost);
            orderPriceInfo.setExtra(extra);
            orderPriceInfo.setOnSale(Double.parseDouble(df.format(onSale)));
            orderPriceInfo.setConfirmMessage(confirmMessage);
            orderPriceInfo.setSign(sign);
            orderPriceInfo.setCard(card);

        } else {
            orderPriceInfo.setState(status);

            ToastUtil.show(map.get("message").toString());
        }

        return orderPriceInfo;
    }

    /**
     * Returns the status unchanged, so callers compare it with 0. It does the same work as
     * getCouponActive.
     */
    public static int getActivateBalanceCode(HashMap<String, Object> avObject) {

        int status = Integer.valueOf(avObject.get("status").toString());
        if (status != 0) {
            ToastUtil.show(avObject.get("message").toString());
        }
        return status;
    }

    /**
     * Returns the answer's status, and toasts the message when it is not 0.
     */
    public static int getCouponActive(HashMap<String, Object> avObject) {
        int status = Integer.valueOf(avObject.get("status").toString());
        if (status != 0) {
            ToastUtil.show(avObject.get("message").toString());
        }
        return status;
    }

    /**
     * Returns 0.0 both for a failed answer and for a real zero balance, so the value alone does
     * not show which case occurred.
     */
    public static Double getUserBalance(HashMap<String, Object> avObject) {
        Double balance = 0d;
        int status = Integer.valueOf(avObject.get("status").toString());
        if (status != 0) {
            ToastUtil.show(avObject.get("message").toString());
        } else {
            balance = Double.parseDouble(avObject.get("balance").toString());

        }
        return balance;
    }

    /**
     * A null map gives an empty list with no toast. "list" is read before the status check but is
     * only used when the status is 0.
     */
    public static ArrayList<SupportCity> getSupportCitesList(HashMap<String, Object> map) {
        ArrayList<SupportCity> cityList = new ArrayList<SupportCity>();
        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map.get("list");
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                for (int i = 0; i < list.size(); i++) {
                    SupportCity city = new SupportCity();
                    AVUtils.copyPropertiesFromMapToAVObject(list.get(i), city);
                    cityList.add(city);
                }
            }
        }

        return cityList;
    }

    /**
     * Same pattern as getSupportCitesList, copying each entry of "list" into an Engineer.
     */
    public static ArrayList<Engineer> getAvailableEngineers(HashMap<String, Object> map) {
        ArrayList<Engineer> engineers = new ArrayList<Engineer>();
        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                for (int i = 0; i < list.size(); i++) {
                    Engineer engineer = new Engineer();
                    AVUtils.copyPropertiesFromMapToAVObject(list.get(i), engineer);
                    engineers.add(engineer);
                }
            }
        }

        return engineers;
    }

    /**
     * Returns -1 for a null map, and the answer's status otherwise. The message is cast to String,
     * so a non-String value throws ClassCastException. It is toasted only when it is not null or
     * empty.
     */
    public static int parseCommonInfo(HashMap<String, Object> map) {
        int status = -1;
        if (map != null) {
            status = Integer.valueOf(map.get("status").toString());
            if (status != 0) {
                String mes = (String) map.get("message");
                if (!TextUtils.isEmpty(mes)) {
                    ToastUtil.show(map.get("message").toString());
                }

            }

        }
        return status;
    }

    /**
     * An item is kept only if both the outer "switch" and its own "switch" are true. optBoolean
     * gives false when the flag is missing, so a missing flag means off. A JSONException, for
     * example when the key for Common.ANDROID_SOURCE is missing, is caught and ends the parse;
     * items added before it stay in the result.
     */
    public static ArrayList<ActivityShareItem> parseShareList(String info) {
        ArrayList<ActivityShareItem> result = new ArrayList<ActivityShareItem>();
        try {
            JSONObject jsonObject = new JSONObject(info);
            boolean switcherExternal = jsonObject.optBoolean("switch");
            if (switcherExternal) {//外围开关判断是否开启分享
                // The array key is Common.ANDROID_SOURCE turned into a string by concatenating it
                // with "".
                JSONArray jsonArray = jsonObject.getJSONArray("" + Common.ANDROID_SOURCE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ActivityShareItem activityShareItem = new ActivityShareItem();
                    JSONObject item = jsonArray.getJSONObject(i);
                    boolean switchInternal = item.optBoolean("switch");
                    if (switchInternal) {// 外围开关打开,逐个判断每个平台开关
                        activityShareItem.setTitle(item.optString("shareTitle"));
                        activityShareItem.setIcon(item.optString("shareIcon"));
                        activityShareItem.setImageUrl(item.optString("imageUrl"));
                        activityShareItem.setWebUrl(item.optString("url"));
                        activityShareItem.setShareUrl(item.optString("shareUrl"));
                        activityShareItem.setShareImageUrl(item.optString("shareImageUrl"));
                        // Every item gets the same fixed share content. It is not read from the
                        // JSON.
                        activityShareItem.setShareContent("ActivityShareContent");
                        activityShareItem.setType(item.optInt("type"));
                        result.add(activityShareItem);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies each entry of "list" into a ChargePrice. A null map or a non-zero status gives an
     * empty list.
     */
    public static ArrayList<ChargePrice> parseChargePriceList(HashMap<String, Object> map) {
        ArrayList<ChargePrice> chargeList = new ArrayList<ChargePrice>();
        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                for (int i = 0; i < list.size(); i++) {
                    ChargePrice charge = new ChargePrice();
                    AVUtils.copyPropertiesFromMapToAVObject(list.get(i), charge);
                    chargeList.add(charge);
                }
            }
        }
        return chargeList;
    }

    /**
     * Reads each comment's fields by name. grade must be integer text and createdAt must be a
     * number as text, since it is parsed as a long rather than a date. Any missing key throws
     * NullPointerException.
     */
    public static ArrayList<EngineerComment> parseEngineerComment(HashMap<String, Object> map) {
        ArrayList<EngineerComment> commentList = new ArrayList<EngineerComment>();
        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                for (int i = 0; i < list.size(); i++) {
                    EngineerComment comment = new EngineerComment();
                    comment.setContent(list.get(i).get("content").toString());
                    comment.setGrade(Integer.parseInt(list.get(i).get("grade").toString()));
                    comment.setPhone(list.get(i).get("phone").toString());
                    comment.setUserName(list.get(i).get("username").toString());
                    comment.setDate(Long.parseLong(list.get(i).get("createdAt").toString()));
                    commentList.add(comment);
                }
            }
        }
        return commentList;
    }

    /**
     * Returns null both for a null map and for a non-zero status. Only a successful answer yields
     * a UserAddress, copied from the nested "address" map.
     */
    public static UserAddress parseUserAddress(HashMap<String, Object> map) {

        UserAddress userAddress = null;
        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                userAddress = new UserAddress();
                AVUtils.copyPropertiesFromMapToAVObject((Map<String, Object>) map.get("address"), userAddress);
            }

        }
        return userAddress;
    }

    /**
     * Copies each entry of "list" into a UserAddress. A null map or a failed answer gives an empty
     * list.
     */
    public static ArrayList<UserAddress> parseUserAddressList(HashMap<String, Object> map) {
        ArrayList<UserAddress> userAddressesList = new ArrayList<UserAddress>();


        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("list");
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                for (int i = 0; i < list.size(); i++) {
                    UserAddress address = new UserAddress();
                    AVUtils.copyPropertiesFromMapToAVObject(list.get(i), address);
                    userAddressesList.add(address);
                }
            }

        }
        // Logs the list whatever the outcome, including when it is empty.
        LogUtil.d("yu", "userAddressesList==" + userAddressesList.toString());
        return userAddressesList;
    }

    /**
     * Has three outcomes: an empty list for a null map or a non-zero status; null, after a toast,
     * when a successful answer has no banners or an empty banner list; and otherwise one Banner
     * per entry.
     */
    public static ArrayList<Banner> parseBanner(HashMap<String, Object> map) {
        ArrayList<Banner> bannerList = new ArrayList<Banner>();

        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("banners");
                if (list != null && !list.isEmpty()) {
                    System.out.println("map==" + map.toString());
                    for (int i = 0; i < list.size(); i++) {

                        // shareInfo is optional for each banner and stays null when absent. When
                        // it is present, its "type" must convert to integer text, or
                        // Integer.valueOf throws NumberFormatException.
                        HashMap<String, Object> shareMap = (HashMap<String, Object>) list.get(i).get("shareInfo");
                        ShareInfo shareInfo = null;
                        if (shareMap != null) {
                            shareInfo = new ShareInfo(Utils.object2String(shareMap.get("content")),
                                    Utils.object2String(shareMap.get("icon")),
                                    Utils.object2String(shareMap.get("title")),
                                    Utils.object2String(shareMap.get("url")),
                                    Integer.valueOf(Utils.object2String(
                                            shareMap.get("type"))));
                        }


                        Banner banner = new Banner(
                                Utils.object2String(list.get(i).get("img")),
                                Utils.object2String(list.get(i).get("url")),
                                Utils.object2String(list.get(i).get("nativeTitle")),
                                shareInfo);
                        bannerList.add(banner);

                    }
                } else {
                    ToastUtil.show("banners列表为空");
                    bannerList = null;
                }


            }

        }

        return bannerList;

    }

    /**
     * Builds one HomeItem per entry of "lists". Unlike parseBanner, each entry must carry a
     * "shareInfo" map, or shareMap.get throws NullPointerException. Both "urlType" and the share
     * "type" must convert to integer text. A null map or a non-zero status gives an empty list.
     */
    public static ArrayList<HomeItem> parseHomeUI(HashMap<String, Object> map) {
        ArrayList<HomeItem> homeList = new ArrayList<HomeItem>();

        if (map != null) {
            int status = Integer.valueOf(map.get("status").toString());
            if (status != 0) {
                ToastUtil.show(map.get("message").toString());
            } else {
                List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) map.get("lists");
                for (int i = 0; i < list.size(); i++) {
                    HashMap<String, Object> tmp = list.get(i);
                    HashMap<String, Object> shareMap = (HashMap<String, Object>) tmp.get("shareInfo");
                    ShareInfo shareInfo = new ShareInfo(Utils.object2String(shareMap.get("content")),
                            Utils.object2String(shareMap.get("icon")),
                            Utils.object2String(shareMap.get("title")),
                            Utils.object2String(shareMap.get("url")),
                            Integer.valueOf(Utils.object2String(shareMap.get("type"))));

                    HomeItem homeItem = new HomeItem(Utils.object2String(tmp.get("title")),
                            Utils.object2String(tmp.get("desc")),
                            Utils.object2String(tmp.get("icon")),
                            Utils.object2String(tmp.get("url")),
                            Utils.object2String(tmp.get("color")),
                            Utils.object2String(tmp.get("bgColor")),
                            Utils.object2String(tmp.get("nativeTitle")),
                            Utils.object2String(tmp.get("channel")),
                            Integer.valueOf(Utils.object2String(tmp.get("urlType"))),
                            shareInfo);

                    homeList.add(homeItem);

                }

            }

        }

        return homeList;

    }

}
