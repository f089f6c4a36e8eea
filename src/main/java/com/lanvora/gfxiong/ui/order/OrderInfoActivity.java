/*
 * Runs the order-placing screen for one product. It collects a contact phone and name, a service
 * address, an appointment time and an engineer, and then opens the commit screen with the server's
 * price data. Loading is a callback chain: initView calls getIntentDatas, which calls
 * getUserAddress; that calls getProduct directly, or getEngineer and then getProduct; getProduct
 * then calls initData. Child screens return through onActivityResult using request codes 27
 * (address), 28 (contacts), 29 (time) and 31 (other engineer). The next button runs
 * checkInfoEmpty, then getUserBalance, then either requestOrderInfo directly or
 * requestAvailableCoupon followed by requestOrderInfo. These steps share the address, time,
 * engineer and progress-dialog fields.
 */
package com.lanvora.gfxiong.ui.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lanvora.gfxiong.KFXiongApplication;
import com.lanvora.gfxiong.R;
import com.lanvora.gfxiong.controller.EngineerControl;
import com.lanvora.gfxiong.controller.OrderControl;
import com.lanvora.gfxiong.controller.ProductControl;
import com.lanvora.gfxiong.controller.UserAddressControl;
import com.lanvora.gfxiong.controller.UserControl;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.EngineerInfo;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.ui.address.UserAddressAddActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.base.BaseActivity;
import com.lanvora.gfxiong.util.LogUtil;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.ParseUtil;
import com.lanvora.gfxiong.util.ProgressUtil;
import com.lanvora.gfxiong.util.ToastUtil;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.util.ZhugeRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 下单页面
 */
@SuppressLint("HandlerLeak")
public class OrderInfoActivity extends BaseActivity implements View.OnClickListener {

    // 加载技师后滚动到底部
    private Handler mHandler = new Handler() {
        // The only message handled is FULL_SCROLL_DOWN, which getEngineers sends after a
        // successful list load. It closes the loading dialog and scrolls to the bottom, where the
        // engineer card sits. Any other message is ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FULL_SCROLL_DOWN:
                    ProgressUtil.dismissDialog(mProgress);
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Scrolled to its end by the handler once the engineer list has been handled.
     */
    private ScrollView mScrollView;

    // 输入联系方式，输入联系人
    private EditText mPhone, mContact, mRemark;
    // 选择服务时间和服务地址
    private RelativeLayout mLayoutAppointTime, mLayoutAddress;

    // 服务项目头像
    private ImageView mHead, mPoseImage;

    // 下单
    private Button mBtnNext;

    // 为他人预约
    private TextView mBtnAppointOthers;

    // 标题
    private TextView mTitleText;
    /**
     * The price, period, multiplier and level texts are filled by initData. mLineText is a divider
     * that is shown only while booking for someone else, together with the address-book button.
     */
    private TextView mPriceText, mPeriodText, mMultiplierText, mLevelText, mLineText;

    // 倍数,小时
    private int mMultiplier;

    // handler what
    private final int FULL_SCROLL_DOWN = 1;

    // 服务时间，地址
    private TextView mAppointTimeText, mAppointAddressText;
    // 规格列表
    private List<Option> mOptions;

    // 技师姓名等信息
    private TextView mEngineerNameText, mEngineerDistanceText, mEngineerLocationText,
            mEngineerGenderText, mNoEngineerText;
    // 技师头像
    private ImageView mEngineerHead, mEngineerSaleFlag;
    /**
     * Holds the single engineer card. initEngineerLayout shows it; it is hidden when the search
     * finds no engineer or when the address changes.
     */
    private LinearLayout mLayoutEngineers;

    /**
     * The address fields are filled either from the first saved address (getUserAddress) or from
     * the address screen's result (request 27). An empty mAddressStr counts as "no address" in
     * checkInfoEmpty and getEngineers.
     */
    private String mAddressDetailStr;
    /**
     * Set only when requestAvailableCoupon finds a coupon, and passed to the commit screen
     * together with mCouponTitle.
     */
    private String mCouponId;
    private String mCouponTitle;
    private String mProductId;
    private String mAddressStr, mContactNameStr, mAddressId;
    /**
     * Engineer id taken from the intent. getEngineer uses it on the engineer path, and it is
     * passed on to the time screen. The engineer actually chosen for the order is kept in
     * mEngineer.
     */
    private String mEngineerId;
    /**
     * True when the screen was opened from a product. It decides the load path, the placeholder
     * image, the header layout, and whether choosing a time starts an engineer search.
     */
    private boolean mFromProduct;
    /**
     * Used as an index into mProductPrice and as the level passed to switchLevelStr. It is -1 when
     * the intent carries no value.
     */
    private int mEngineerStar;
    /**
     * Set by getProduct. initData, the time screen and the commit screen all read it.
     */
    private Product mProduct;

    // 经纬度
    private Double mLatitude, mLongitude;
    /**
     * The engineer the order goes to. It stays null until getEngineer or getEngineers sets it, and
     * checkInfoEmpty refuses to continue while it is null.
     */
    private Engineer mEngineer;

    // 匹配的技师列表
    private ArrayList<String> mEngineerIds;
    /**
     * Latest result of getEngineers. The request-31 result is matched against this list by object
     * id.
     */
    private List<Engineer> mCacheEngineers = new ArrayList<Engineer>();
    /**
     * Null until the time screen returns a time. It is set back to null when the address changes
     * to a different saved address.
     */
    private Date mAppointTime;
    /**
     * Defaults to the signed-in username. It is replaced by a number picked from the contacts
     * list.
     */
    private String mPhoneNumStr;

    // 获取规格选中状态
    private HashMap<String, Object> mSelectOptions = new HashMap<String, Object>();
    /**
     * Each network step assigns a new dialog here, and the matching callback dismisses it.
     */
    private ProgressDialog mProgress;


    private LinearLayout mLayoutOtherEngineers;
    private ImageView mBtnAddressBook;
    /**
     * Parsed result of requestOrderInfo, passed to the commit screen.
     */
    private OrderPriceInfo mOrderPriceInfo;
    /**
     * Price list for each star level, read from the intent. The list index equals mEngineerStar.
     */
    private ArrayList<Integer> mProductPrice;
    private List<UserAddress> mUserAddress = new ArrayList<UserAddress>();

    /**
     * Built in initData. initEngineerLayout reuses these options, so the engineer card depends on
     * initData having run first.
     */
    private DisplayImageOptions mImageOptions;

    /**
     * Loads the saved addresses. On success the first address becomes the default, and the list is
     * also stored in KFXiongApplication.mAddressList. The chain then continues with getProduct or
     * getEngineer even when the list is empty. On failure it only closes the loading dialog, and
     * nothing more is loaded.
     */
    private void getUserAddress() {
        UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> dataMap, AVException e) {
                if (Utils.noException(e)) {
                    mUserAddress = ParseUtil.parseUserAddressList(dataMap);
                    if (!Utils.listIsEmpty(mUserAddress)) {
                        UserAddress address = mUserAddress.get(0);
                        mAddressId = address.getObjectId();
                        mAddressStr = address.getName();
                        mAddressDetailStr = address.getDetail();
                        mLatitude = address.getLatitude();
                        mLongitude = address.getLongitude();
                        // Written here without the address prefix. initData later rewrites it with
                        // the prefix and a darker colour.
                        mAppointAddressText.setText(mAddressStr + mAddressDetailStr);
                        KFXiongApplication.mAddressList = mUserAddress;
                    }

                    if (mFromProduct) {
                        getProduct();
                    } else {
                        getEngineer();
                    }
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    /**
     * Only sets the layout. The views are looked up in initView, and findViewById needs this
     * layout to be set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);


    }

    /**
     * Shows the loading dialog that stays up through the whole load chain, binds the views and
     * click listeners, and finally reads the intent, which starts the network loading.
     */
    @Override
    protected void initView() {
        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        mBack.setOnClickListener(this);

        // 初始化控件
        mHead = (ImageView) findViewById(R.id.head);
        mEngineerHead = (ImageView) findViewById(R.id.engineer_head);
        mEngineerSaleFlag = (ImageView) findViewById(R.id.sale_flag);
        mBtnAddressBook = (ImageView) findViewById(R.id.btn_address_book);
        mPoseImage = (ImageView) findViewById(R.id.poseImage);
        mBtnAddressBook.setOnClickListener(this);

        mTitleText = (TextView) findViewById(R.id.product_title);
        mPriceText = (TextView) findViewById(R.id.price);
        mPeriodText = (TextView) findViewById(R.id.period);
        mMultiplierText = (TextView) findViewById(R.id.multiplier);
        mLevelText = (TextView) findViewById(R.id.level);
        mLineText = (TextView) findViewById(R.id.line);
        mBtnAppointOthers = (TextView) findViewById(R.id.btn_appoint_others);

        mAppointTimeText = (TextView) findViewById(R.id.appoint_time);
        mAppointAddressText = (TextView) findViewById(R.id.address);
        mEngineerNameText = (TextView) findViewById(R.id.engineer_name);
        mEngineerGenderText = (TextView) findViewById(R.id.engineer_gender);
        mEngineerDistanceText = (TextView) findViewById(R.id.engineer_distance);
        mEngineerLocationText = (TextView) findViewById(R.id.engineer_location);
        mNoEngineerText = (TextView) findViewById(R.id.no_engineer);

        mBtnAppointOthers.setOnClickListener(this);

        mPhone = (EditText) findViewById(R.id.phone);
        // The phone field stays locked to the account username until "book for others" is switched
        // on.
        mPhone.setEnabled(false);
        mPhoneNumStr = AVUser.getCurrentUser().getUsername();
        mPhone.setText(mPhoneNumStr);
        mContact = (EditText) findViewById(R.id.contact);
        mRemark = (EditText) findViewById(R.id.remark);
        mLayoutAppointTime = (RelativeLayout) findViewById(R.id.layout_appoint_time);
        mLayoutAppointTime.setOnClickListener(this);
        mLayoutAddress = (RelativeLayout) findViewById(R.id.layout_address);
        mLayoutAddress.setOnClickListener(this);
        mLayoutEngineers = (LinearLayout) findViewById(R.id.layout_engineers);
        mLayoutOtherEngineers = (LinearLayout) findViewById(R.id.layout_other_engineer);
        mLayoutOtherEngineers.setOnClickListener(this);

        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        getIntentDatas();
    }

    /**
     * <h2>统计初始化</h2>
     */
    private void initStatistics() {
        // umeng
        MobclickAgent.onEvent(this, "statistics_order_info");
        // The event carries the engineer id, product id and star read from the intent. That is why
        // getIntentDatas calls this method only after reading those extras.
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("engineer", mEngineerId);
        event.put("product", mProductId);
        event.put("star", mEngineerStar);
        ZhugeRequest.onEvent(this, "下单预约页面", event);
    }

    /**
     * Runs once the product has loaded. On the product path it shows the product image, the pose
     * icon, the title and "x" plus the multiplier. On the engineer path it shows the engineer's
     * head and name, and the multiplier line becomes the product title plus the multiplier. It
     * also restores the saved contact name.
     */
    private void initData() {
        // The placeholder image depends on the entry path. Images are cached in memory only and
        // decoded as RGB_565 with power-of-two sampling.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(mFromProduct ? R.drawable.defult_product : R.drawable.defult_head).cacheOnDisc(false)
                .cacheInMemory(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        if (mFromProduct) {
            ImageLoader.getInstance().displayImage(mProduct.getHead(), mHead, mImageOptions);
            // The sit icon is used only for POSE_SIT; every other pose value gets the lying icon.
            if (mProduct.getPose() == Product.POSE_SIT) {
                mPoseImage.setImageResource(R.drawable.pose_sit);
            } else {
                mPoseImage.setImageResource(R.drawable.pose_lying);
            }
            mPoseImage.setVisibility(View.VISIBLE);
            mTitleText.setText(mProduct.getTitle());
            mMultiplierText.setText("x" + mMultiplier);
        } else {
            ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(), mHead, mImageOptions);
            mTitleText.setText(mEngineer.getName());
            mMultiplierText.setText(mProduct.getTitle() + "x" + mMultiplier);
        }

        // Prefills the contact name that checkInfoEmpty last saved for own orders.
        if (!Utils.isEmpty(PSConfig.getInstance(this).getOrderContact())) {
            mContact.setText(PSConfig.getInstance(this).getOrderContact());
        }

        // Price is the price for the star times the multiplier. For example, with prices [120,
        // 160, 200], star 2 and multiplier 2, the text is the yuan symbol resource followed by
        // 400.
        mPriceText.setText(getString(R.string.symbol_yuan) + (mProductPrice.get(mEngineerStar) * mMultiplier));
        // Duration is the product period times the multiplier. For example, 60 × 2 = 120,
        // formatted through the minutes string.
        mPeriodText.setText(String.format(getString(R.string.minutes), mProduct.getPeriod() * mMultiplier));
        mPeriodText.setVisibility(View.VISIBLE);
        mLevelText.setText(mProduct.switchLevelStr(this, mEngineerStar));
        mLevelText.setVisibility(View.VISIBLE);
        // When a default address was loaded, it is shown with the prefix and switched to the
        // darker text colour.
        if (!Utils.isEmpty(mAddressStr)) {
            mAppointAddressText.setText("地址：" + mAddressStr + mAddressDetailStr);
            mAppointAddressText.setTextColor(getResources().getColor(R.color.black_two));
        }
    }

    /**
     * Reads the launch extras. Only options marked selected go into mSelectOptions, keyed by
     * option id with the value true. This map is later sent with the coupon and price requests and
     * to the commit screen.
     */
    private void getIntentDatas() {
        if (getIntent() != null) {
            // The options extra is optional; without it, mSelectOptions stays empty.
            if (getIntent().getExtras().containsKey("options")) {
                mOptions = (List<Option>) getIntent().getSerializableExtra("options");
                for (Option option : mOptions) {
                    if (option.getSelected()) {
                        mSelectOptions.put(option.getId(), option.getSelected());
                    }
                }
            }
            mProductId = getIntent().getStringExtra("productId");
            mEngineerId = getIntent().getStringExtra("engineerId");
            // Defaults when an extra is absent: multiplier 0, star -1, product flag false.
            mMultiplier = getIntent().getIntExtra("multiplier", 0);
            mEngineerStar = getIntent().getIntExtra("engineerStar", -1);
            mFromProduct = getIntent().getBooleanExtra("productFlag", false);
            mProductPrice = getIntent().getIntegerArrayListExtra("productPrice");
            initStatistics();

            // Starts the load chain described for getUserAddress.
            getUserAddress();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_appoint_others:
                // Turning "book for others" off restores the saved own contact or clears the
                // field, then re-locks the phone field to the account username.
                if (mBtnAppointOthers.isSelected()) {
                    resetAppointBtn();
                    if (!Utils.isEmpty(PSConfig.getInstance(OrderInfoActivity.this).getOrderContact())) {
                        mContact.setText(PSConfig.getInstance(OrderInfoActivity.this).getOrderContact());
                    } else {
                        mContact.setText("");
                    }
                    mBtnAppointOthers.setSelected(false);
                    mPhoneNumStr = AVUser.getCurrentUser().getUsername();
                    mPhone.setText(mPhoneNumStr);
                } else {
                    // Turning it on unlocks the phone field. The last phone and contact saved for
                    // another person are restored only when both exist; otherwise both fields are
                    // cleared, so a half pair is never shown.
                    String lastTelephone = PSConfig.getInstance(OrderInfoActivity.this).getOrderPhoneOther();
                    String lastContact = PSConfig.getInstance(OrderInfoActivity.this).getOrderContactOther();
                    mPhone.setEnabled(true);

                    if (!Utils.isEmpty(lastTelephone) && !Utils.isEmpty(lastContact)) {
                        mPhone.setText(lastTelephone);
                        mContact.setText(lastContact);
                    } else {
                        mPhone.setText("");
                        mContact.setText("");
                    }

                    mBtnAddressBook.setVisibility(View.VISIBLE);
                    mBtnAppointOthers.setSelected(true);
                    mLineText.setVisibility(View.VISIBLE);

                    // Scales from 60% to full size around the centre over 200 ms. resetAppointBtn
                    // plays the reverse.
                    ScaleAnimation anim = new ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(200);
                    mLineText.startAnimation(anim);
                    mBtnAddressBook.startAnimation(anim);
                }
                break;

            case R.id.btn_address_book:
                lock(v);
                gotoAddressBook();
                break;

            case R.id.layout_address:
                lock(v);
                switchOrderAddressActivity();
                break;

            case R.id.layout_appoint_time:
                lock(v);

                // Choosing a time needs an address name or detail, because the time screen is
                // given the address coordinates. Without one, a toast is shown and the address
                // line shakes.
                if (!Utils.isEmpty(mAddressStr) || !Utils.isEmpty(mAddressDetailStr)) {
                    gotoOrderInfoTimeActivity();
                } else {
                    ToastUtil.show(getString(R.string.please_choose_address));
                    showAddressTextAnim();
                }
                break;

            case R.id.layout_other_engineer:
                lock(v);
                MobclickAgent.onEvent(this, "statistics_event_click_other_engineer");
                gotoOrderInfoOtherEngineerActivity();
                break;

            case R.id.btn_next:
                // Starts the order chain only when every required field is filled. checkInfoEmpty
                // also saves the fields before returning true.
                if (checkInfoEmpty()) {
                    getUserBalance();
                }
                break;

            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * 地址没有选择的时候，地址项做动画提示
     */
    private void showAddressTextAnim() {
        // fillAfter keeps the translated end position after the animation finishes.
        Animation transAnim = AnimationUtils.loadAnimation(this, R.anim.left_right_translate);
        transAnim.setFillAfter(true);
        mAppointAddressText.startAnimation(transAnim);
    }

    /**
     * 获取用户余额，用于判断是否使用现金券服务
     */
    private void getUserBalance() {
        // Fetches the balance and stores it on the current user under "balance". Any nonzero
        // value, including a negative one, requests the price with the balance flag and no coupon.
        // A zero balance looks for a coupon first.
        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        UserControl.getUserBalance(new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> dataMap, AVException e) {
                if (Utils.noException(e)) {
                    Double balance = ParseUtil.getUserBalance(dataMap);

                    AVUser.getCurrentUser().put("balance", balance);
                    if (balance != 0) {
                        requestOrderInfo(true, "");
                    } else {
                        requestAvailableCoupon();
                    }
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    /**
     * 查询可用的现金券
     */
    private void requestAvailableCoupon() {
        // mEngineer is non-null here, because checkInfoEmpty already rejected a null engineer
        // before this chain started.
        UserControl.getMyAvailableCoupon(this, mBtnAppointOthers.isSelected(), mMultiplier, mAppointTime, mProductId, mEngineer.getObjectId(), "", "", mSelectOptions,
                new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> dataMap, AVException e) {
                        if (Utils.noException(e)) {
                            ArrayList<Coupon> couponList = ParseUtil
                                    .getUserAvailableCoupon(dataMap);
                            // Only the first returned coupon is used. Its id goes into the price
                            // request, and its id and title are kept for the commit screen. With
                            // an empty or null list, the price is requested without a coupon.
                            if (couponList != null && couponList.size() != 0) {
                                requestOrderInfo(false, couponList.get(0).getObjectId());
                                mCouponTitle = couponList.get(0).getTitle();
                                mCouponId = couponList.get(0).getObjectId();
                            } else {
                                requestOrderInfo(false, "");
                            }
                        } else {
                            ProgressUtil.dismissDialog(mProgress);
                        }
                    }
                });
    }

    /**
     * 获取订单信息
     *
     * @param isPainPrice  是否有余额
     * @param userCouponId 现金券objectId
     */
    private void requestOrderInfo(boolean isPainPrice, String userCouponId) {
        // The "for others" toggle decides whether the request is sent as an order for someone
        // else.
        boolean otherOrder = mBtnAppointOthers.isSelected();
        OrderControl.getInstance().getOrderInfo(this, null, isPainPrice, otherOrder, userCouponId, mMultiplier, mAppointTime, mProductId,
                mEngineer.getObjectId(), null, mSelectOptions,
                new FunctionCallback<HashMap<String, Object>>() {
                    @Override
                    public void done(HashMap<String, Object> dataMap, AVException e) {
                        // The dialog is dismissed before any checks, so it also closes on error or
                        // on a nonzero state.
                        ProgressUtil.dismissDialog(mProgress);
                        LogUtil.d("zhe", "json:" + dataMap);
                        if (Utils.noException(e)) {
                            mOrderPriceInfo = ParseUtil.getOrderInfo(dataMap);
                            // Only state 0 continues. An empty confirm message opens the commit
                            // screen directly; otherwise the message is shown first. Any other
                            // state stops here without further action.
                            if (mOrderPriceInfo.getState() == 0) {
                                if (Utils.isEmpty(mOrderPriceInfo.getConfirmMessage())) {
                                    gotoOrderInfoCommitActivity();
                                } else {
                                    orderInfoConfirmMessage();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 检查并保存下单信息
     *
     * @return 信息是否完整
     */
    private boolean checkInfoEmpty() {
        // Checks phone, then contact, then time, then address, then engineer; the first missing
        // item shows its toast and returns false. For example, with phone and contact filled but
        // no time chosen, the user sees the time prompt.
        final boolean isSuccess;
        if (Utils.isEmpty(mPhone.getText().toString().trim())) {
            ToastUtil.show("请输入联系人手机号");
            isSuccess = false;
        } else if (Utils.isEmpty(mContact.getText().toString().trim())) {
            ToastUtil.show("请输入联系人");
            isSuccess = false;
        } else if (mAppointTime == null) {
            ToastUtil.show("请选择服务时间");
            isSuccess = false;
        } else if (Utils.isEmpty(mAddressStr)) {
            isSuccess = false;
            ToastUtil.show("请选择服务地址");
        } else if (mEngineer == null) {
            isSuccess = false;
            ToastUtil.show("没有符合的技师，请重新选择时间");
        } else {
            // Own contact details and other-person contact details are saved under separate keys,
            // matching the two restore paths in onClick.
            if (mBtnAppointOthers.isSelected()) {
                PSConfig.getInstance(this).setOrderPhoneOther(mPhone.getText().toString().trim());
                PSConfig.getInstance(this).setOrderContactOther(mContact.getText().toString().trim());
            } else {
                PSConfig.getInstance(this).setOrderPhone(mPhone.getText().toString().trim());
                PSConfig.getInstance(this).setOrderContact(mContact.getText().toString().trim());
            }
            // The address, coordinates, id and remark are saved on every successful check.
            PSConfig.getInstance(this).setOrderAddress(mAddressStr);
            PSConfig.getInstance(this).setOrderAddressDetail(mAddressDetailStr);
            PSConfig.getInstance(this).setOrderAddressLat(mLatitude);
            PSConfig.getInstance(this).setOrderAddressLon(mLongitude);
            PSConfig.getInstance(this).setOrderAddressId(mAddressId);
            PSConfig.getInstance(this).setOrderRemark(mRemark.getText().toString().trim());
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 跳转选择或新添地址
     */
    private void switchOrderAddressActivity() {
        // Fetches the address list again. An empty list opens the add-address screen; otherwise
        // the address picker opens. Both use request code 27.
        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        UserAddressControl.getUserAddressList(new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> dataMap, AVException e) {
                ProgressUtil.dismissDialog(mProgress);
                if (Utils.noException(e)) {
                    ArrayList<UserAddress> userAddressList = ParseUtil.parseUserAddressList(dataMap);

                    if (userAddressList.size() == 0) {
                        gotoUserAddressAddActivity();
                    } else {
                        gotoUserAddressSetActivity();
                    }
                }
            }
        });
    }

    /**
     * Opens the time screen with request code 29, passing the period, star, multiplier, entry flag
     * and address coordinates.
     */
    private void gotoOrderInfoTimeActivity() {
        Intent intent = new Intent(this, OrderInfoTimeActivityNew.class);
        intent.putExtra("productId", mProductId);
        intent.putExtra("period", mProduct.getPeriod());
        intent.putExtra("engineerId", mEngineerId);
        intent.putExtra("engineerStar", mEngineerStar);
        intent.putExtra("multiplier", mMultiplier);
        intent.putExtra("productFlag", mFromProduct);
        intent.putExtra("latitude", mLatitude);
        intent.putExtra("longitude", mLongitude);
        startActivityForResult(intent, 29);
    }

    /**
     * 进入选择地址
     */
    private void gotoUserAddressSetActivity() {
        // Shares request code 27 with the add-address screen, so both results go through the same
        // branch of onActivityResult.
        Intent intent = new Intent(this, UserAddressSetActivity.class);
        intent.putExtra("fromLocation", true);
        intent.putExtra("fromMe", false);
        startActivityForResult(intent, 27);
    }

    /**
     * 进入添加地址
     */
    private void gotoUserAddressAddActivity() {
        Intent intent = new Intent(this, UserAddressAddActivity.class);
        intent.putExtra("fromLocation", true);
        startActivityForResult(intent, 27);
    }

    /**
     * 进入通讯录
     */
    private void gotoAddressBook() {
        // ACTION_PICK with the phone_v2 type lets the user pick one phone row. It returns through
        // request code 28.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("vnd.android.cursor.dir/phone_v2");
        startActivityForResult(intent, 28);
    }

    /**
     * 进入其他技师列表页面
     */
    private void gotoOrderInfoOtherEngineerActivity() {
        // Passes the engineer ids matched by the time screen and the current engineer's id. The
        // choice returns through request code 31.
        Intent intent = new Intent(this, OrderInfoOtherEngineerActivity.class);
        intent.putStringArrayListExtra("id", mEngineerIds);
        intent.putExtra("engineerId", mEngineer.getObjectId());
        intent.putExtra("latitude", mLatitude);
        intent.putExtra("longitude", mLongitude);
        startActivityForResult(intent, 31);
    }

    /**
     * 进入下单确认页面
     */
    private void gotoOrderInfoCommitActivity() {
        // Needs mEngineer, mProduct and mAppointTime to be set; the checks before the order chain
        // ensure this. The appointment time is sent as milliseconds.
        Intent intent = new Intent(OrderInfoActivity.this, OrderInfoCommitActivityNew.class);
        intent.putExtra("orderPriceInfo", mOrderPriceInfo);
        intent.putExtra("engineer", mEngineer.toBundle());
        intent.putExtra("product", mProduct.toBundle());
        intent.putExtra("appointTime", mAppointTime.getTime());
        intent.putExtra("options", mSelectOptions);
        intent.putExtra("couponId", mCouponId);
        intent.putExtra("couponTitle", mCouponTitle);
        intent.putExtra("otherOrder", mBtnAppointOthers.isSelected());
        startActivity(intent);
    }

    /**
     * 其他人预约按钮的动画
     */
    private void resetAppointBtn() {
        // Locks the phone field, plays the shrink animation, then hides both views. INVISIBLE
        // keeps their layout space.
        mPhone.setEnabled(false);

        ScaleAnimation anim = new ScaleAnimation(1.0f, 0.6f, 1.0f, 0.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(200);

        mBtnAddressBook.startAnimation(anim);
        mLineText.startAnimation(anim);

        mBtnAddressBook.setVisibility(View.INVISIBLE);
        mLineText.setVisibility(View.INVISIBLE);
    }

    /**
     * 获取商品详情
     */
    private void getProduct() {
        // Closes the dialog, stores the product and runs initData. On error nothing else runs, and
        // the header stays empty.
        ProductControl.getProductDetail(mProductId,
                new GetCallback<Product>() {
                    @Override
                    public void done(Product product, AVException e) {
                        ProgressUtil.dismissDialog(mProgress);
                        if (Utils.noException(e)) {
                            mProduct = product;
                            initData();
                        }
                    }
                });
    }

    /**
     * 点按技师
     */
    private void getEngineer() {
        // Looks up the engineer by the saved city and id, then copies name, head, location,
        // location description, gender and id into a new Engineer before loading the product. The
        // dialog is dismissed here, and getProduct dismisses it again when it finishes.
        EngineerControl.getInstance().getEngineerInfo(PSConfig.getInstance(this).getCity(), mEngineerId, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> dataMap, AVException e) {
                if (Utils.noException(e)) {
                    EngineerInfo engineerInfo = ParseUtil.getEngineerInfo(dataMap);
                    if (engineerInfo != null) {
                        mEngineer = new Engineer();
                        mEngineer.setName(engineerInfo.getName());
                        mEngineer.setHead(engineerInfo.getHead());
                        mEngineer.setLocation(engineerInfo.getLocation());
                        mEngineer.setLocationDesc(engineerInfo.getLocationDesc());
                        mEngineer.setGender(engineerInfo.getGender());
                        mEngineer.setObjectId(engineerInfo.getObjectId());
                        LogUtil.d("yu", "===yy");
                        getProduct();
                        ProgressUtil.dismissDialog(mProgress);
                    } else {
                        ProgressUtil.dismissDialog(mProgress);
                    }
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 28 && resultCode == RESULT_OK) {

            if (data != null) {
                Uri uri = data.getData();

                // 创建内容解析者
                ContentResolver cr = getContentResolver();
                // Queries the picked row with all columns, then reads the display name and number
                // from its first row.
                Cursor cursor = cr.query(uri, // 要从哪获取数据 uri
                        null, // 每行中显示什么信息
                        null, // 条件是什么
                        null, // 选择条件的占位符
                        null); // 排序

                // 如果查询结果为空 退出方法
                if (cursor.getCount() == 0) {
                    return;
                }
                // 开始读取数据
                cursor.moveToFirst(); // 移动到第一行

                int columnIndex = cursor
                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                mContactNameStr = cursor.getString(columnIndex);

                columnIndex = cursor.getColumnIndex(Phone.NUMBER);
                mPhoneNumStr = cursor.getString(columnIndex);

                mPhone.setText(mPhoneNumStr);
                mContact.setText(mContactNameStr);
            }
        } else if (requestCode == 29 && resultCode == RESULT_OK) {
            if (data != null) {
                mNoEngineerText.setVisibility(View.GONE);
                mEngineerIds = data.getStringArrayListExtra("id");
                // A missing time extra gives 0, which is the epoch. The label is built as day +
                // start + "-" + end.
                mAppointTime = new Date(data.getLongExtra("appointTime", 0));
                String startTime = data.getStringExtra("appointStartTime");
                String endTime = data.getStringExtra("appointEndTime");
                String day = data.getStringExtra("appointDay");

                mAppointTimeText.setText("服务时间：" + day + startTime + "-" + endTime);
                mAppointTimeText.setTextColor(getResources().getColor(R.color.black_two));

                // Only the product path searches for engineers; on the engineer path the engineer
                // from the intent is kept. An empty or missing id list shows the "full" hint and
                // skips the search.
                if (mFromProduct) {
                    // ====如果没有返回值，那么就不能下单了
                    if (mEngineerIds == null || mEngineerIds.size() == 0) {
                        mNoEngineerText.setText(getString(R.string.hint_full_time));
                        mNoEngineerText.setVisibility(View.VISIBLE);
                    } else {
                        mNoEngineerText.setVisibility(View.GONE);
                        // 更新技师信息
                        if (mFromProduct) {
                            getEngineers();
                        }
                    }
                }
            }
        } else if (requestCode == 27 && resultCode == RESULT_OK) {
            if (data != null) {
                // The old id is kept so a change can be detected. Missing coordinates default to
                // 0.
                String lastId = mAddressId;
                mAddressId = data.getStringExtra("id");
                mAddressStr = data.getStringExtra("address");
                mAddressDetailStr = data.getStringExtra("addressDetail");
                mLongitude = data.getDoubleExtra("longitude", 0);
                mLatitude = data.getDoubleExtra("latitude", 0);
                mAppointAddressText.setText("地址：" + mAddressStr + mAddressDetailStr);
                mAppointAddressText.setTextColor(getResources().getColor(R.color.black_two));

                // The time, the matched ids and the engineer card are reset only when both the old
                // and new ids are non-empty and different. For example, the first pick, when no id
                // was set yet, keeps the chosen time.
                if (!Utils.isEmpty(mAddressId) && !Utils.isEmpty(lastId)
                        && !lastId.equals(mAddressId)) {
                    ToastUtil.show("更换地址，请重新选择服务时间");
                    mAppointTime = null;

                    if (mEngineerIds != null && mEngineerIds.size() != 0)
                        mEngineerIds.clear();

                    mAppointTimeText.setText("什么时候服务呢？");
                    mNoEngineerText.setVisibility(View.GONE);
                    mLayoutEngineers.setVisibility(View.GONE);
                }
            }

        } else if (requestCode == 31 && resultCode == RESULT_OK) {
            if (data != null) {
                String id = data.getStringExtra("engineerId");

                // Finds the picked engineer in the cached list by object id; if several match, the
                // last one wins. If none matches, mEngineer keeps its value. The distance and card
                // are refreshed either way.
                for (Engineer engineer : mCacheEngineers) {
                    if (engineer.getObjectId().equals(id)) {
                        mEngineer = engineer;
                    }
                }
                calculateEngineerDistance();
            }
        }
    }

    /**
     * 获得满足条件的技师列表
     */
    private void getEngineers() {
        // Needs both a time and an address, since the search depends on both. Otherwise it returns
        // without showing a dialog.
        if (mAppointTime == null || Utils.isEmpty(mAddressStr))
            return;

        mProgress = ProgressUtil.showDialog(this, getString(R.string.loading));
        EngineerControl.getInstance().getEngineerInfoList(mEngineerIds, new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> dataMap, AVException e) {
                if (Utils.noException(e)) {
                    mCacheEngineers = ParseUtil.getAvailableEngineers(dataMap);
                    // The first engineer returned becomes the default. The whole list is cached so
                    // that a later pick from the other-engineer screen can be resolved from it.
                    // With none, no engineer is kept for the new time.
                    mEngineer = Utils.listIsEmpty(mCacheEngineers) ? null : mCacheEngineers.get(0);
                    if (mEngineer != null) {
                        calculateEngineerDistance();
                    } else {
                        mLayoutEngineers.setVisibility(View.GONE);
                    }
                    // Sent on every successful load, with or without an engineer. The handler
                    // closes the dialog and scrolls the page down.
                    mHandler.sendEmptyMessage(FULL_SCROLL_DOWN);
                } else {
                    ProgressUtil.dismissDialog(mProgress);
                }
            }
        });
    }

    /**
     * 计算技师与服务地址的距离
     */
    private void calculateEngineerDistance() {
        // Straight-line distance between the service address and the engineer's location. It is
        // stored on the engineer and formatted for display by Utils.computeDistance.
        LatLng startPoint = new LatLng(mLatitude, mLongitude);
        LatLng endPoint = new LatLng(mEngineer.getLocation().getLatitude(), mEngineer.getLocation()
                .getLongitude());
        float distance = AMapUtils.calculateLineDistance(startPoint, endPoint);

        mEngineer.setDistance(distance);
        initEngineerLayout();
    }

    /**
     * 初始化技师信息
     */
    private void initEngineerLayout() {
        // Closes any open dialog and shows the card. The sale badge follows getSaleFlag. Gender 1
        // shows the boy string; any other value shows the girl string.
        ProgressUtil.dismissDialog(mProgress);
        mNoEngineerText.setVisibility(View.GONE);
        mLayoutEngineers.setVisibility(View.VISIBLE);

        if (mEngineer.getSaleFlag()) {
            mEngineerSaleFlag.setVisibility(View.VISIBLE);
        } else {
            mEngineerSaleFlag.setVisibility(View.GONE);
        }

        ImageLoader.getInstance().displayImage(mEngineer.getEngineerHead(), mEngineerHead, mImageOptions);
        mEngineerNameText.setText(mEngineer.getName());

        if (mEngineer.getGender() == 1) {
            mEngineerGenderText.setText(getString(R.string.boy));
        } else {
            mEngineerGenderText.setText(getString(R.string.girl));
        }
        mEngineerDistanceText.setText(Utils.computeDistance(mEngineer.getDistance()));
        mEngineerLocationText.setText("位置:" + mEngineer.getLocationDesc());
    }


    /**
     * 下单确认提示
     */
    private void orderInfoConfirmMessage() {
        // "确定" is placed on the negative button; it opens the commit screen only when the network
        // is available. "取消" has no listener and just closes the dialog.
        new AlertDialog.Builder(this).
                setTitle("提示").
                setMessage(mOrderPriceInfo.getConfirmMessage()).
                setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.isNetWorkAvailable(OrderInfoActivity.this)) {
                            gotoOrderInfoCommitActivity();
                        }
                    }
                }).setPositiveButton("取消", null).create().show();
    }

}
