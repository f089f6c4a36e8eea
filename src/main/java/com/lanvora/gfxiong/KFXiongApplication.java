/*
 * Runs once per process before any screen starts. It stores the application context in two static
 * places, registers the cloud model subclasses, and then starts the cloud backend, the image
 * loader, push registration and analytics. The static fields below are plain process-wide slots
 * that other screens fill and read. Nothing here resets them, so they live until the process dies.
 */
package com.lanvora.gfxiong;

import android.app.Application;
import android.content.Context;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.lanvora.gfxiong.model.ChargePrice;
import com.lanvora.gfxiong.model.Coupon;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.EngineerComment;
import com.lanvora.gfxiong.model.FreeTime;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.model.Recharge;
import com.lanvora.gfxiong.model.SupportCity;
import com.lanvora.gfxiong.model.User;
import com.lanvora.gfxiong.model.UserAddress;
import com.lanvora.gfxiong.util.Common;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.HashMap;
import java.util.List;

/**
 * 应用入口：初始化各 SDK，并持有进程内共享的缓存。
 * The static lists start out null and are shared by reference, so a screen that changes one
 * changes it for every other screen too.
 */
public class KFXiongApplication extends Application {
	/**
	 * Cloud backend credentials; they are passed to AVOSCloud.initialize only.
	 */
	private static final String AVOS_APP_ID = "gfxiong-app-id";
	private static final String AVOS_APP_KEY = "gfxiong-app-key";
	private static final String MIPUSH_APP_ID = "gfxiong-mipush-id";
	private static final String MIPUSH_APP_KEY = "gfxiong-mipush-key";

	/**
	 * Holds the application context, not an activity, so keeping it in a static field for the
	 * whole process pins no screen in memory.
	 */
	public static Context appContext;
	public static User appUser;
	public static List<UserAddress> mAddressList;
	public static List<Engineer> mEngineerList;
	public static List<SupportCity> mSupportCities;
	/**
	 * 续单的订单数据，由旧的订单详情页放入，AddOrderActivity 读取
	 */
	public static HashMap<String, Object> mHashMap;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		// Common gets the same context so utility code can reach it without depending on this
		// class.
		Common.Application = appContext;

		// The subclasses are registered before AVOSCloud.initialize, so the SDK maps these class
		// names to the model types from the start and results come back typed.
		AVObject.registerSubclass(Engineer.class);
		AVObject.registerSubclass(Order.class);
		AVObject.registerSubclass(Product.class);
		AVObject.registerSubclass(Coupon.class);
		AVObject.registerSubclass(ChargePrice.class);
		AVObject.registerSubclass(Recharge.class);
		AVObject.registerSubclass(UserAddress.class);
		AVObject.registerSubclass(SupportCity.class);
		AVObject.registerSubclass(EngineerComment.class);
		AVObject.registerSubclass(FreeTime.class);
		AVOSCloud.initialize(this, AVOS_APP_ID, AVOS_APP_KEY);

		// The image loader must be set up before any displayImage call, such as the ones in
		// ViewPagerAdapter; doing it in onCreate makes sure it happens first.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		MiPushClient.registerPush(this, MIPUSH_APP_ID, MIPUSH_APP_KEY);
		ZhugeSDK.getInstance().init(this);
	}
}
