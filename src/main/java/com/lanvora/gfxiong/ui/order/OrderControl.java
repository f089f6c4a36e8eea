/*
 * Gathers the LeanCloud queries and saves used by the order, coupon and booking screens, plus the
 * time-slot logic behind appointment booking. getInstance shares one instance, which has no
 * fields, so each method works only on its arguments and the current user. getFreeTime loads up to
 * four FreeTime records, which getFreeTimeItem or getFreeTimeItemByEngineeer turn into per-record
 * lists of FreeTimeItem slots. getMaxMultiplier scans such a list from a chosen slot to bound how
 * many periods can be booked. fromHashMap flattens an order map into the AddOrder that
 * AddOrderActivity displays and renews.
 */
package com.lanvora.gfxiong.ui.order;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.lanvora.gfxiong.model.AddOrder;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.EngineerComment;
import com.lanvora.gfxiong.model.FreeTime;
import com.lanvora.gfxiong.model.FreeTimeItem;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class OrderControl {
    /**
     * Private, so the only instance is the one held by SingletonHolder.
     */
    private OrderControl() {
    }

    public static OrderControl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Looks an engineer up by objectId with no pointers loaded; the callback gets the first match
     * only.
     */
    public void getEngineer(String id, GetCallback<Engineer> callback) {
        AVQuery<Engineer> query = AVObject.getQuery(Engineer.class);
        query.whereEqualTo("objectId", id);
        query.getFirstInBackground(callback);
    }

    public void getProduct(String id, GetCallback<Product> callback) {
        AVQuery<Product> query = AVObject.getQuery(Product.class);
        query.whereEqualTo("objectId", id);
        query.getFirstInBackground(callback);
    }

    /**
     * Matches coupons owned by AVUser.getCurrentUser(), whatever their state, with the soonest
     * expireAt first.
     */
    public void getCoupon(AVUser user, FindCallback<Coupon> callback) {
        AVQuery<Coupon> query = AVObject.getQuery(Coupon.class);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.orderByAscending("expireAt");
        query.findInBackground(callback);
    }

    /**
     * Same query as getCoupon, but keeps only coupons whose state equals the value of STATE_UNUSE.
     */
    public void getAvailableCoupon(AVUser user,FindCallback<Coupon> callback)
    {
        AVQuery<Coupon> query = AVObject.getQuery(Coupon.class);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.whereEqualTo("state",Coupon.CouponState.STATE_UNUSE.getValue());
        query.orderByAscending("expireAt");
        query.findInBackground(callback);
    }

    /**
     * Finds the coupon with this activation code and loads its user pointer, so the returned
     * coupon carries its owner's fields.
     */
    public void getActiveCoupon(String couponCode, GetCallback<Coupon> listener) {
        AVQuery<Coupon> query = AVObject.getQuery(Coupon.class);
        query.whereEqualTo("activeCode", couponCode);
        query.include("user");
        query.getFirstInBackground(listener);
    }

    /**
     * Binds the coupon by setting its user to the given user and saving it; any previous user
     * value is overwritten.
     */
    public void bindingCoupon(AVUser user, Coupon object, SaveCallback listener) {
        object.put("user", user);
        object.saveInBackground(listener);
    }

    public void getCouponById(String id,GetCallback<Coupon> listener)
    {
        AVQuery<Coupon> query = AVObject.getQuery(Coupon.class);
        query.whereEqualTo("objectId",id);
        query.getFirstInBackground(listener);
    }

    /**
     * Finds the comment this user left on this order; the callback gets the first match only.
     */
    public void getOrderComment(Order order, AVUser user, GetCallback<EngineerComment> callback) {
        AVQuery<EngineerComment> query = AVObject.getQuery(EngineerComment.class);
        query.whereEqualTo("order", order);
        query.whereEqualTo("user",user);
        query.getFirstInBackground(callback);
    }

    /**
     * Loads the engineer's next four FreeTime records whose startTime is after today's midnight,
     * earliest first; the Date setters use the device's local time zone.
     */
    public void getFreeTime(Engineer engineer, FindCallback<FreeTime> callback) {
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        AVQuery<FreeTime> query = AVObject.getQuery(FreeTime.class);
        query.whereEqualTo("engineer", engineer);
        query.whereGreaterThan("startTime", date);
        query.orderByAscending("startTime");
        query.limit(4);
        query.findInBackground(callback);
    }

    /**
     * Lists all of the user's orders with engineer, engineer head and product loaded, latest
     * appointment first.
     */
    public void getMyOrder(AVUser user , FindCallback<Order> callback) {
        AVQuery<Order> query = AVObject.getQuery(Order.class);
        query.whereEqualTo("user",user);
        query.include("engineer");
        query.include("engineer.head");
        query.include("product");
        query.orderByDescending("appointTime");
        query.findInBackground(callback);
    }

    /**
     * Descending createdAt makes this the user's most recently created order, loaded with
     * engineer, product, coupon and engineer head.
     */
    public void getMyFirstOrder(AVUser user,GetCallback<Order> callback) {
        AVQuery<Order> query = AVObject.getQuery(Order.class);
        query.whereEqualTo("user",user);
        query.include("engineer");
        query.include("product");
        query.include("coupon");
        query.include("engineer.head");
        query.orderByDescending("createdAt");
        query.getFirstInBackground(callback);
    }

    /**
     * Loads one order by objectId with the same pointers that getMyFirstOrder loads.
     */
    public void getOrderById(String id,GetCallback<Order> callback)
    {
        AVQuery<Order> query = AVObject.getQuery(Order.class);
        query.whereEqualTo("objectId", id);
        query.include("engineer");
        query.include("product");
        query.include("coupon");
        query.include("engineer.head");
        query.getFirstInBackground(callback);
    }

    /**
     * Sets the order's state field and saves it; the local order object keeps the new state even
     * if the save fails.
     */
    public void saveOrderState(Order order, int state, SaveCallback callback) {
        order.put("state",state);
        order.saveInBackground(callback);
    }

    /**
     * Each call creates and saves a new EngineerComment, so calling twice for one order stores two
     * comments.
     */
    public void saveOrderComment(int starLevel, String comment,Engineer engineer, AVUser user, Order order, SaveCallback callback) {
        EngineerComment engineerComment = new EngineerComment();
        engineerComment.setGrade(starLevel);
        engineerComment.setContent(comment);
        engineerComment.setEngineer(engineer);
        engineerComment.setUser(user);
        engineerComment.setOrder(order);
        engineerComment.saveInBackground(callback);
    }

    /**
     * Turns each FreeTime into a list of slots dated startTime plus i times interval minutes, each
     * carrying its slice state. Slots less than an hour from now get 3, and for bookings longer
     * than one slot, 4 marks a slot where the booking would not fit. sliceNum is the booking
     * length in minutes: period times multiplier plus reserveTime.
     */
    public List<List<FreeTimeItem>> getFreeTimeItem(List<FreeTime> freeTimes, Product product,int minultiplier) {
        double sliceNum = product.getPeriod()*minultiplier+product.getReserveTime();
        List<List<FreeTimeItem>> resultItems = new ArrayList<List<FreeTimeItem>>();
        for (FreeTime time : freeTimes) {
            List<FreeTimeItem> items = new ArrayList<FreeTimeItem>();
            int interval = time.getInterval();
            Date startTime = time.getStartTime();
            // Padding runs up to 23:00 on the record's start day, built with the Date constructor
            // in local time.
            Date endDate = new Date(startTime.getYear(),startTime.getMonth(),startTime.getDate(),23,0,0);
            List<Integer> freeList = time.getSlice();
            //计算最后一个时间点
            Calendar nowOverDate = Calendar.getInstance();
            nowOverDate.setTime(startTime);
            nowOverDate.add(Calendar.MINUTE, (freeList.size()-1)*interval);
            // Counts whole intervals from the last real slot to 23:00, e.g. a last slot at 21:00
            // with a 30-minute interval gives 4 padding slots.
            double analogGrid=(endDate.getTime()-(nowOverDate.getTime()).getTime())/((interval*60*1000)) ;
            int analogGridCount=(int)Math.ceil(analogGrid);
            Calendar c = Calendar.getInstance();
            c.setTime(startTime);
            for (int i = 0;i<freeList.size();i++) {
                int FreeTimeItemState = freeList.get(i);
                FreeTimeItem freeTimeItem = new FreeTimeItem();
                if (i==0)
                    freeTimeItem.setDate(startTime);
                else {
                    c.add(Calendar.MINUTE, interval);
                    freeTimeItem.setDate(c.getTime());
                }
                //如果这个时间早于一小时后
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                now.add(Calendar.HOUR_OF_DAY, 1);
                // c has already moved to slot i, so this compares the slot's own time; any slot
                // before now plus one hour becomes 3 and skips the fit check.
                if (c.getTime().before(now.getTime())) {
                    freeTimeItem.setState(3);//3表示已经是过期时间
                    items.add(freeTimeItem);
                    continue;
                }
                if (sliceNum>interval)
                {
                    // Number of slots the booking occupies, rounded up, e.g. period 60, multiplier
                    // 2 and reserveTime 30 give 150 minutes, which over a 30-minute interval is 5
                    // slots.
                    int integer = (int) Math.ceil(sliceNum / interval);
                    // Temporary padding lets a booking run past the last real slot into free time
                    // before 23:00. The last pad is 4, so a booking reaching that slot fails; in
                    // the 21:00 example the pads stand for 21:30, 22:00, 22:30 and 23:00.
                    for (int j=0;j<analogGridCount;j++)
                    {
                        if (j==analogGridCount-1)
                            freeList.add(freeList.size(),4);
                        else
                            freeList.add(freeList.size(),1);
                    }
                    boolean isPassed = true;
                    // The slot passes only if it and the following slots the booking covers are
                    // all 1; a booking running past the last slot fails.
                    for (int j=0;j<integer;j++)
                    {
                        if (i+j>=freeList.size()||freeList.get(i+j)!=1)
                        {
                            isPassed = false;
                            break;
                        }
                    }
                    // Removes exactly the padding added above, so freeList.size(), which bounds
                    // the outer loop, is back to the real slot count before the next slot;
                    // otherwise pads would pile up and be emitted as slots.
                    for (int j=0;j<analogGridCount;j++)
                        freeList.remove(freeList.size()-1);
                    // A passing slot is necessarily 1; a failing slot becomes 4 unless its own
                    // state is 2, which is kept.
                    if (isPassed)
                        freeTimeItem.setState(FreeTimeItemState);
                    else if (FreeTimeItemState!=2)
                        freeTimeItem.setState(4);//这个时间不可用
                    else
                        freeTimeItem.setState(FreeTimeItemState);

                }else {
                    // When one slot covers the whole booking, the stored state is used as is.
                    freeTimeItem.setState(FreeTimeItemState);
                }
                items.add(freeTimeItem);
            }
            resultItems.add(items);
        }
        return resultItems;
    }

    /**
     * Uses the same slot dating and one-hour expiry as getFreeTimeItem, with no booking-length
     * check, so every slot not expired keeps its stored state.
     */
    public List<List<FreeTimeItem>> getFreeTimeItemByEngineeer(List<FreeTime> freeTimes) {

        List<List<FreeTimeItem>> resultItems = new ArrayList<List<FreeTimeItem>>();
        for (FreeTime time : freeTimes) {
            List<FreeTimeItem> items = new ArrayList<FreeTimeItem>();
            int interval = time.getInterval();
            Date startTime = time.getStartTime();
            Calendar c = Calendar.getInstance();
            c.setTime(startTime);

            List<Integer> freeList = time.getSlice();
            for (int i = 0;i<freeList.size();i++) {
                int FreeTimeItemState = freeList.get(i);
                FreeTimeItem freeTimeItem = new FreeTimeItem();
                if (i==0)
                    freeTimeItem.setDate(startTime);
                else {
                    c.add(Calendar.MINUTE, interval);
                    freeTimeItem.setDate(c.getTime());
                }
                //如果这个时间早于一小时后
                Calendar now = Calendar.getInstance();
                now.setTime(new Date());
                now.add(Calendar.HOUR_OF_DAY, 1);
                if (c.getTime().before(now.getTime())) {
                    freeTimeItem.setState(3);//3表示已经是过期时间
                    items.add(freeTimeItem);
                    continue;
                }
                freeTimeItem.setState(FreeTimeItemState);
                items.add(freeTimeItem);
            }
            resultItems.add(items);
        }
        return resultItems;
    }

    /**
     * Copies the items from the one whose date equals date exactly through to the end. date must
     * match an item; otherwise resultItems is empty and get(0) throws IndexOutOfBoundsException.
     */
    public int getMaxMultiplier(int interval,List<FreeTimeItem> freeTimeItems,Date date,Product product) {
        int reserveTime = product.getReserveTime();
        double sliceNum = product.getPeriod();
        List<FreeTimeItem> resultItems = new ArrayList<FreeTimeItem>();
        for (int y = 0;y<freeTimeItems.size();y++)
        {
            if (freeTimeItems.get(y).getDate().equals(date))
            {
                for (int z = 0;z<freeTimeItems.size();z++)
                {
                    if (z>=y)
                    {
                        resultItems.add(freeTimeItems.get(z));
                    }
                }
                break;
            }
        }
        int max = 1;
        int temp = max;

        Date startTime = resultItems.get(0).getDate();
        Date endDate = new Date(startTime.getYear(),startTime.getMonth(),startTime.getDate(),23,0,0);
        //计算最后一个时间点
        Calendar nowOverDate = Calendar.getInstance();
        nowOverDate.setTime(startTime);
        nowOverDate.add(Calendar.MINUTE, (resultItems.size()-1)*interval);
        // Same padding count as in getFreeTimeItem, but each pad here is state 1 and dated one
        // interval after the previous one, so the run can reach 23:00.
        double analogGrid=(endDate.getTime()-(nowOverDate.getTime()).getTime())/((interval*60*1000)) ;
        int analogGridCount=(int)Math.ceil(analogGrid);
        for (int k=0;k<analogGridCount;k++)
        {
            nowOverDate.add(Calendar.MINUTE,interval);
            FreeTimeItem item = new FreeTimeItem();
            item.setDate(nowOverDate.getTime());
            item.setState(1);
            resultItems.add(item);
        }

        // A slot of state 1 or 4 extends the run from the chosen slot. Any other state ends it.
        for (FreeTimeItem item : resultItems)
        {
            // temp ends as one plus the number of leading 1 or 4 items, the chosen slot included;
            // if every item qualifies, the loop ends without a break and temp is one plus the list
            // size.
            int state = item.getState();
            if (state==1||state==4)
            {
                max++;
                temp = max;
            }else
            {
                if (temp<max)
                    temp=max;
                max = 1;
                break;
            }
        }

        // Converts the run to periods: with interval 30, a run of 5 slots (temp 6), reserveTime 30
        // and period 60, (180 - 30) / 60 - 1 = 1.5, floored to 1. A chosen slot outside 1 and 4
        // gives temp 1 and can yield zero or less.
        return (int) Math.floor((interval*temp-reserveTime)/sliceNum-1);
    }

    /**
     * Reads an order map, with nested engineer, product and user maps and an extraPrice list, into
     * an AddOrder. Every key read here must be present, extraPrice must be a list, and multiplier,
     * period and price must be Integer values, or the casts and toString calls throw. The phone
     * field is taken from the user's username.
     */
    public AddOrder fromHashMap(HashMap<String, Object> object) {
        HashMap<String,Object> engineerMap = (HashMap) object.get("engineer");
        HashMap<String, Object> productMap = (HashMap)object.get("product");
        HashMap<String, Object> userMap = (HashMap) object.get("user");
        ArrayList<HashMap<String,Object>> extraPriceMap = (ArrayList) object.get("extraPrice");
        int nightMoney = 0;
        // Night money comes from the first extraPrice entry under its fixed Chinese key and stays
        // 0 when the list is empty; later entries are not read.
        if (extraPriceMap.size()!=0)
        {
            HashMap<String,Object> nightMoneyMap = extraPriceMap.get(0);
            nightMoney = (Integer) nightMoneyMap.get("夜间交通费");
        }
        String name = engineerMap.get("name").toString();
        int multiplier = (Integer) object.get("multiplier");
        String orderId = object.get("objectId").toString();
        String title = productMap.get("title").toString();
        Date startTime = (Date) object.get("appointTime");
        int period = (Integer) productMap.get("period");
        int price = (Integer) productMap.get("price");
        String contact = object.get("contact").toString();
        String address = object.get("address").toString();
        String district = object.get("district").toString();
        String phone = userMap.get("username").toString();
        LogUtil.d("dev","orderId:" + orderId);
        return new AddOrder(orderId,name,multiplier,title,period,startTime,price,nightMoney,contact,district,address,phone);
    }

    /**
     * The instance is created when getInstance first touches this class, and class initialization
     * guarantees it is built once.
     */
    private static class SingletonHolder {
        static final OrderControl INSTANCE = new OrderControl();
    }
}
