/*
 * Keeps the app's saved settings in one private SharedPreferences file named PSConfig: the last
 * order's contact, phone, address and coordinates, the city and location, share texts and links,
 * and a few flags and values. Callers get the shared outer instance from getInstance, and each
 * outer method forwards to the inner PSSharePreference, which holds the SharedPreferences handle
 * and does the real reads and writes. Every setter commits at once, so the value is on disk before
 * the setter returns and any later getter sees it. Each getter supplies its own default for a key
 * that was never written.
 */
package com.lanvora.gfxiong.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PSConfig {

    /**
     * Holds the one instance that getInstance hands out. It stays null until the first call and is
     * never reset by this class.
     */
    private static PSConfig mMEConfig = null;
    private Context mContext;

    /**
     * Builds the instance on the first call only and returns that same object afterwards. The
     * context passed on later calls is ignored, and the first caller's context is the one kept in
     * mContext.
     */
    public static PSConfig getInstance(Context context) {
        if(mMEConfig == null) {
            mMEConfig = new PSConfig(context);
        }
        return mMEConfig;
    }


    /**
     * mContext must be assigned before the inner PSSharePreference is built, because that
     * constructor reads this outer instance's mContext to open the file. Swapping these two lines
     * would call getSharedPreferences on a null mContext and throw NullPointerException. The
     * constructor is public, so an instance made here skips getInstance but still uses the same
     * named preferences file.
     */
    public PSConfig(Context context) {
        mContext = context;
        mSharePreference = new PSSharePreference();
    }

    /**
     * Set once by the constructor; every public accessor of the outer class goes through it.
     */
    private PSSharePreference mSharePreference;

    /**
     * A non-static inner class, so it can read the enclosing PSConfig's mContext. It can only be
     * created through an outer instance, as the outer constructor does.
     */
    public class PSSharePreference {
        /**
         * Name of the preferences file. Changing it starts from an empty file and leaves the
         * values saved earlier unread.
         */
        public static final String KEY_SHAREDPREFERENCES = "PSConfig";
        /**
         * The string values below are the keys actually stored in the file, so their spelling must
         * stay exactly as it is, even where it differs from the constant's name. Otherwise values
         * saved under the old key are no longer found.
         */
        public static final String KEY_FRIST_APP_START = "isFistStart";

        public static final String ACTIVITY_SHARECONTENT = "ActivityShareContent";
        public static final String ACTIVITY_SHAREICON = "AcitvityShareIcon";
        public static final String ACTIVITY_SHAREIMAGE_URL = "ActivityShareImageURL";
        public static final String ACTIVITY_SHAREPAGE_URL = "ActivitySharePageURL";

        //下单信息
        public static final String ORDER_INFO_ADDRESS = "address";//门牌号
        public static final String ORDER_INFO_ADDRESS_ID = "addressId";
        public static final String ORDER_INFO_ADDRESS_LAT = "addressLat";//纬度
        public static final String ORDER_INFO_ADDRESS_LON = "addressLon";//经度
        public static final String ORDER_INFO_ADDRESSDetail = "addressDetail";//园区
        public static final String ORDER_INFO_CONTACT = "contact";
        public static final String ORDER_INFO_PHONE = "phone";
        public static final String ORDER_INFO_REMARK = "remark";
        public static final String ORDER_INFO_CONTACT_OTHER = "contactOther";
        public static final String ORDER_INFO_PHONE_OTHER = "phoneOtder";
        /**
         * These float keys are separate from the ORDER_INFO_ADDRESS_LAT and ORDER_INFO_ADDRESS_LON
         * text keys, so setting one pair leaves the other pair unchanged.
         */
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String CITYNAME = "cityname";
        public static final String REGISTERCITYNAME = "registerCityName";
        public static final String LOCATION_CITYNAME = "location_cityname";

        public static final String STREET = "street";
        public static final String SHARE_LINK = "shareLink1";
        public static final String SHARE_TEXT = "shareText";
        /**
         * Read and written by setVersionCode and getVersionCode here, and by setMinVersion and
         * getMinVersion on the outer class.
         */
        public static final String MIN_VERSION = "minAndroidVersion";
        public static final String DEFAULT_PASSWORD = "defaultPassword";
        public static final String SHOW_SALE_FLAG = "showSaleFlag";
        public static final String SERVICE_PHONE_NUMBER = "servicePhoneNumber";
        public static final String LAST_PAY_TYPE = "lastPayType";
        public static final String COMPANY_EXPERIENCE_URL = "companyExperienceUrl";
        public static final String NEW_MODULE_FLAG = "newModuleFlag";


        /**
         * Opened once in the constructor and reused by every accessor; it is not null after
         * construction.
         */
        private SharedPreferences sharePreferences = null;

        /**
         * Gives callers the raw preferences. A value written through it under one of the keys
         * above is what the matching getter returns next.
         */
        public SharedPreferences getSharePreferences() {
            return sharePreferences;
        }

        /**
         * MODE_PRIVATE keeps the file private to this app. The platform caches one
         * SharedPreferences object per file name within a process, so every PSSharePreference
         * shares one in-memory copy.
         */
        PSSharePreference() {
            sharePreferences = mContext.getSharedPreferences(KEY_SHAREDPREFERENCES, Context.MODE_PRIVATE);
        }

        /**
         * commit writes to disk synchronously on the calling thread and returns whether it
         * succeeded. That result is not used here or in any setter below, so a failed write is not
         * reported to the caller.
         */
        public void setAppFirstStart(boolean bFirstStart) {
            sharePreferences.edit().putBoolean(KEY_FRIST_APP_START, bFirstStart).commit();
        }

        /**
         * Returns true until setAppFirstStart has stored a value, so a fresh install or cleared
         * app data reads as first start.
         */
        public boolean isAppFirstStart() {
            return sharePreferences.getBoolean(KEY_FRIST_APP_START, true);
        }

        /**
         * As with the other string setters, a null argument removes the key. The getter then
         * returns its default, which here is the empty string rather than null.
         */
        public void setOrderContact(String contact) {
            sharePreferences.edit().putString(ORDER_INFO_CONTACT, contact).commit();
        }

        public String getOrderContact() {
            return sharePreferences.getString(ORDER_INFO_CONTACT, "");
        }

        public void setOrderPhone(String phone) {
            sharePreferences.edit().putString(ORDER_INFO_PHONE, phone).commit();
        }

        public String getOrderPhone() {
            return sharePreferences.getString(ORDER_INFO_PHONE, "");
        }

        public void setOrderAddressDetail(String addressDetail) {
            sharePreferences.edit().putString(ORDER_INFO_ADDRESSDetail, addressDetail).commit();
        }

        public String getOrderAddressDetail() {
            return sharePreferences.getString(ORDER_INFO_ADDRESSDetail, "");
        }

        public void setOrderAddress(String address) {
            sharePreferences.edit().putString(ORDER_INFO_ADDRESS, address).commit();
        }

        public String getOrderAddress() {
            return sharePreferences.getString(ORDER_INFO_ADDRESS, "");
        }

        public void setOrderAddressId(String id) {
            sharePreferences.edit().putString(ORDER_INFO_ADDRESS_ID, id).commit();
        }

        public String getOrderAddressId() {
            return sharePreferences.getString(ORDER_INFO_ADDRESS_ID, "");
        }

        /**
         * The value is stored as text so that full double precision survives: 39.904211 is written
         * as "39.904211" and read back exactly. A null argument removes the value, so it reads as
         * unset.
         */
        public void setOrderAddressLat(Double lat) {
            sharePreferences.edit().putString(ORDER_INFO_ADDRESS_LAT, lat == null ? null : lat + "").commit();
        }

        /**
         * Parses the stored text back with Double.valueOf. When the key is absent, the default "0"
         * yields 0.0, so an unset latitude and a real latitude of 0 look the same. Text written by
         * setOrderAddressLat always parses, but a non-numeric string put under this key through
         * getSharePreferences would throw NumberFormatException.
         */
        public Double getOrderAddressLat() {
            return Double.valueOf(sharePreferences.getString(ORDER_INFO_ADDRESS_LAT, "0"));
        }

        public void setOrderAddressLon(Double lon) {
            sharePreferences.edit().putString(ORDER_INFO_ADDRESS_LON, lon == null ? null : lon + "").commit();
        }

        /**
         * Works like getOrderAddressLat: a stored "116.397128" returns 116.397128, and an absent
         * key returns 0.0.
         */
        public Double getOrderAddressLon() {
            return Double.valueOf(sharePreferences.getString(ORDER_INFO_ADDRESS_LON, "0"));
        }


        public String getOrderRemark() {
            return sharePreferences.getString(ORDER_INFO_REMARK, "");
        }

        public void setOrderRemark(String remark) {
            sharePreferences.edit().putString(ORDER_INFO_REMARK, remark).commit();
        }

        /**
         * The other-contact phone and name use keys separate from the main contact and phone, so
         * setting one pair leaves the other pair as it was.
         */
        public void setOrderPhoneOther(String phone) {
            sharePreferences.edit().putString(ORDER_INFO_PHONE_OTHER, phone).commit();
        }

        public String getOrderPhoneOther() {
            return sharePreferences.getString(ORDER_INFO_PHONE_OTHER, "");
        }

        public void setOrderContactOther(String contact) {
            sharePreferences.edit().putString(ORDER_INFO_CONTACT_OTHER, contact).commit();
        }

        public String getOrderContactOther() {
            return sharePreferences.getString(ORDER_INFO_CONTACT_OTHER, "");
        }

        /**
         * Stored as a float, which keeps only about seven significant digits: 116.397128 comes
         * back as roughly 116.39713. These keys therefore cannot hold the full precision of the
         * double-based order coordinates.
         */
        public void setLatitude(float latitude) {
            sharePreferences.edit().putFloat(LATITUDE, latitude).commit();
        }

        /**
         * Returns 0 both for a missing key and for a stored zero.
         */
        public float getLatitude() {
            return sharePreferences.getFloat(LATITUDE, 0);
        }

        public void setLongitude(float longitude) {
            sharePreferences.edit().putFloat(LONGITUDE, longitude).commit();
        }

        public float getLongitude() {
            return sharePreferences.getFloat(LONGITUDE, 0);
        }

        public void setRegisterCity(String registerCityName){
            sharePreferences.edit().putString(REGISTERCITYNAME,registerCityName).commit();
        }

        /**
         * The register city falls back to a different default text than getLocationCity and
         * getCity. Comparing an unset register city with an unset location city therefore gives
         * false.
         */
        public String getRegisterCity(){
            return sharePreferences.getString(REGISTERCITYNAME,"北京市");
        }

        public void setLocationCity(String locationCity) {
            sharePreferences.edit().putString(LOCATION_CITYNAME,locationCity).commit();
        }

        /**
         * Defaults to the same text as getCity, but the two values sit under separate keys and can
         * differ once either is set.
         */
        public String getLocationCity(){
            return sharePreferences.getString(LOCATION_CITYNAME,"北京");
        }

        /**
         * CITYNAME and LOCATION_CITYNAME are independent keys, so setCity does not change what
         * getLocationCity returns.
         */
        public void setCity(String cityname) {
            sharePreferences.edit().putString(CITYNAME, cityname).commit();
        }

        public String getCity() {
            return sharePreferences.getString(CITYNAME, "北京");

        }

        public void setStreet(String street) {
            sharePreferences.edit().putString(STREET, street).commit();
        }

        /**
         * With no street saved, returns a fixed non-empty text rather than the empty string, so
         * isEmpty cannot be used to detect an unset street.
         */
        public String getStreet() {
            return sharePreferences.getString(STREET, "设置服务地址");
        }

        public void setShareLink(String shareLink) {
            sharePreferences.edit().putString(SHARE_LINK, shareLink).commit();
        }

        public String getShareLink() {
            return sharePreferences.getString(SHARE_LINK, "");
        }

        public void setShareText(String shareText) {
            sharePreferences.edit().putString(SHARE_TEXT, shareText).commit();
        }

        public String getShareText() {
            return sharePreferences.getString(SHARE_TEXT, "");
        }

        public void setVersionCode(String versionCode) {
            sharePreferences.edit().putString(MIN_VERSION, versionCode).commit();
        }

        /**
         * Returns the text stored under MIN_VERSION, or the empty string when none has been saved.
         * No parsing or comparison happens here.
         */
        public String getVersionCode() {
            return sharePreferences.getString(MIN_VERSION, "");
        }

        public void setDefaultPassword(String password) {
            sharePreferences.edit().putString(DEFAULT_PASSWORD, password).commit();
        }

        public String getDefaultPassword() {
            return sharePreferences.getString(DEFAULT_PASSWORD, "");
        }

        public void setShowSaleFlag(String flag) {
            sharePreferences.edit().putString(SHOW_SALE_FLAG, flag).commit();
        }

        public String getShowSaleFlag() {
            return sharePreferences.getString(SHOW_SALE_FLAG, "");
        }

        public void setServicePhoneNumber(String servicePhoneNumber) {
            sharePreferences.edit().putString(SERVICE_PHONE_NUMBER, servicePhoneNumber).commit();
        }

        public String getServicePhoneNumber() {
            return sharePreferences.getString(SERVICE_PHONE_NUMBER, "");
        }

        public void setLastPayType(int type) {
            sharePreferences.edit().putInt(LAST_PAY_TYPE, type).commit();
        }

        /**
         * Defaults to 1 when nothing has been saved, so a 1 read here may mean either a stored 1
         * or no stored value.
         */
        public int getLastPayType() {
            return sharePreferences.getInt(LAST_PAY_TYPE, 1);
        }

        public void setActivityShareContent(String activityShareContent){
            sharePreferences.edit().putString(ACTIVITY_SHARECONTENT, activityShareContent).commit();
        }

        /**
         * Unlike the other string getters, the four activity share getters default to the
         * four-letter text "null", not a null reference and not the empty string. An unset value
         * therefore passes a null check and must be detected by comparing it against that text.
         */
        public String getActivityShareContent(){
            return sharePreferences.getString(ACTIVITY_SHARECONTENT, "null");
        }

        public void setActivityShareIcon(String activityShareIcon){
            sharePreferences.edit().putString(ACTIVITY_SHAREICON, activityShareIcon).commit();
        }

        public String getActivityShareIcon(){
            return sharePreferences.getString(ACTIVITY_SHAREICON, "null");
        }

        public void setActivityShareImageURL(String activityShareImageURL){
            sharePreferences.edit().putString(ACTIVITY_SHAREIMAGE_URL, activityShareImageURL).commit();
        }

        public String getActivityShareImageURL(){
            return sharePreferences.getString(ACTIVITY_SHAREIMAGE_URL, "null");
        }

        public void setActivitySharePageURL(String activitySharePageURL){
            sharePreferences.edit().putString(ACTIVITY_SHAREPAGE_URL, activitySharePageURL).commit();
        }

        public String getActivitySharePageURL(){
            return sharePreferences.getString(ACTIVITY_SHAREPAGE_URL, "null");
        }

        public void setCompanyExperienceUrl(String companyExperienceUrl) {
            sharePreferences.edit().putString(COMPANY_EXPERIENCE_URL, companyExperienceUrl).commit();
        }

        public String getCompanyExperienceUrl() {
            return sharePreferences.getString(COMPANY_EXPERIENCE_URL, "");
        }

        public void setNewModuleFlag(boolean newModuleFlag){
            sharePreferences.edit().putBoolean(NEW_MODULE_FLAG, newModuleFlag).commit();
        }

        /**
         * Returns true until false is stored, so the flag starts raised on a fresh install or
         * after app data is cleared.
         */
        public boolean getNewModuleFlag(){
            return sharePreferences.getBoolean(NEW_MODULE_FLAG, true);
        }


    }

    /**
     * Returns the inner object's SharedPreferences, the same object that every accessor of this
     * instance reads and writes.
     */
    public SharedPreferences getSharePreferences() {
        return mSharePreference.getSharePreferences();
    }

    /**
     * Each public method from here down forwards to the matching PSSharePreference method with its
     * argument unchanged. Defaults, null handling and synchronous commits therefore all behave as
     * described on the inner methods.
     */
    public void setAppFirstStart(boolean bFirstStart) {
        mSharePreference.setAppFirstStart(bFirstStart);
    }

    public boolean isAppFirstStart() {
        return mSharePreference.isAppFirstStart();
    }

    public void setOrderContact(String contact) {
        mSharePreference.setOrderContact(contact);
    }

    public String getOrderContact() {
        return mSharePreference.getOrderContact();
    }

    public void setOrderPhone(String phone) {
        mSharePreference.setOrderPhone(phone);
    }

    public String getOrderPhone() {
        return mSharePreference.getOrderPhone();
    }

    /**
     * The argument is named district here but is stored under ORDER_INFO_ADDRESSDetail, the same
     * key that getOrderAddressDetail reads.
     */
    public void setOrderAddressDetail(String district) {
        mSharePreference.setOrderAddressDetail(district);
    }

    public String getOrderAddressDetail() {
        return mSharePreference.getOrderAddressDetail();
    }

    public void setOrderAddress(String address) {
        mSharePreference.setOrderAddress(address);
    }

    public String getOrderAddress() {
        return mSharePreference.getOrderAddress();
    }

    public void setOrderAddressId(String id) {
        mSharePreference.setOrderAddressId(id);
    }

    public String getOrderAddressId() {
        return mSharePreference.getOrderAddressId();
    }

    public void setOrderAddressLat(Double lat) {
        mSharePreference.setOrderAddressLat(lat);
    }

    public Double getOrderAddressLat() {
        return mSharePreference.getOrderAddressLat();
    }

    public void setOrderAddressLon(Double lon) {
        mSharePreference.setOrderAddressLon(lon);
    }

    public Double getOrderAddressLon() {
        return mSharePreference.getOrderAddressLon();
    }

    public void setOrderRemark(String remark) {
        mSharePreference.setOrderRemark(remark);
    }

    public String getOrderRemark() {
        return mSharePreference.getOrderRemark();
    }

    public void setOrderPhoneOther(String phone) {
        mSharePreference.setOrderPhoneOther(phone);
    }

    public String getOrderPhoneOther() {
        return mSharePreference.getOrderPhoneOther();
    }

    public void setOrderContactOther(String contact) {
        mSharePreference.setOrderContactOther(contact);
    }

    public String getOrderContactOther() {
        return mSharePreference.getOrderContactOther();
    }

    public void setLatitude(float latitude) {
        mSharePreference.setLatitude(latitude);
    }

    public float getLatitude() {
        return mSharePreference.getLatitude();
    }

    public void setLongitude(float longitude) {
        mSharePreference.setLongitude(longitude);
    }

    public float getLongitude() {
        return mSharePreference.getLongitude();
    }

    public void setRegisterCity(String registerName){
        mSharePreference.setRegisterCity(registerName);
    }

    public String getRegisterCity(){
       return mSharePreference.getRegisterCity();
    }

    public void setLocationCity(String locationCity){
        mSharePreference.setLocationCity(locationCity);
    }

    public String getLocationCity(){
        return mSharePreference.getLocationCity();
    }

    public void setCity(String cityname) {
        mSharePreference.setCity(cityname);
    }

    public String getCity() {
        return mSharePreference.getCity();
    }

    public void setStreet(String street) {
        mSharePreference.setStreet(street);
    }

    public String getStreet() {
        return mSharePreference.getStreet();
    }

    public void setShareLink(String shareLink) {
        mSharePreference.setShareLink(shareLink);
    }

    public String getShareLink() {
        return mSharePreference.getShareLink();
    }

    public void setShareText(String shareText) {
        mSharePreference.setShareText(shareText);
    }

    public String getShareText() {
        return mSharePreference.getShareText();
    }

    /**
     * The outer names say MinVersion while the inner names say VersionCode. Both address the
     * single MIN_VERSION key, so either pair sees the other's writes.
     */
    public void setMinVersion(String versionCode) {
        mSharePreference.setVersionCode(versionCode);
    }

    public String getMinVersion() {
        return mSharePreference.getVersionCode();
    }

    public void setDefaultPassword(String defaultPassword) {
        mSharePreference.setDefaultPassword(defaultPassword);
    }

    public String getDefaultPassword() {
        return mSharePreference.getDefaultPassword();
    }

    public void setShowSaleFlag(String flag) {
        mSharePreference.setShowSaleFlag(flag);
    }

    public String getShowSaleFlag() {
        return mSharePreference.getShowSaleFlag();
    }

    public void setServicePhoneNumber(String servicephonenumber) {
        mSharePreference.setServicePhoneNumber(servicephonenumber);
    }

    public String getServicePhoneNumber() {
        return mSharePreference.getServicePhoneNumber();
    }

    public void setLastPayType(int type) {
        mSharePreference.setLastPayType(type);
    }

    public int getLastPayType() {
        return mSharePreference.getLastPayType();
    }

    public void setActivityShareContent(String activityShareContent){
        mSharePreference.setActivityShareContent(activityShareContent);
    }

    public String getActivityShareContent(){
        return mSharePreference.getActivityShareContent();
    }

    public void setActivityShareIcon(String activityShareIcon){
        mSharePreference.setActivityShareIcon(activityShareIcon);
    }
    public String getActivityShareIcon(){
        return mSharePreference.getActivityShareIcon();
    }
    public void setActivityShareImageURL(String activityShareImageURL){
        mSharePreference.setActivityShareImageURL(activityShareImageURL);
    }

    public String getActivityShareImageURL(){
        return mSharePreference.getActivityShareImageURL();
    }
    public void setActivitySharePageURL(String activitySharePageURL){
        mSharePreference.setActivitySharePageURL(activitySharePageURL);
    }

    public String getActivitySharePageURL(){
        return mSharePreference.getActivitySharePageURL();
    }

    public void setCompanyExperienceUrl(String companyExperienceUrl) {
        mSharePreference.setCompanyExperienceUrl(companyExperienceUrl);
    }

    public String getCompanyExperienceUrl(){
        return mSharePreference.getCompanyExperienceUrl();
    }

    public void setNewModuleFlag(boolean newModuleFlag){
        mSharePreference.setNewModuleFlag(newModuleFlag);
    }

    public boolean getNewModuleFlag(){
        return mSharePreference.getNewModuleFlag();
    }
}
