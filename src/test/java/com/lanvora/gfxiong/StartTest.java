/*
 * Exercises MainActivity from launch, with PSConfig as the shared state that tests set before
 * launch and read back afterwards. The checks cover the home tab with the stored city's banners
 * and list, the city-picker round trip, sign-in gates on the other tabs, and location fixes
 * written into the config. They also cover back-press exit, tab-switching broadcasts and the
 * screens that home items and banners open. Helpers find the single visible tab fragment, tap home
 * items by index and pop the next started intent. Each action is followed by idle() so main-looper
 * work finishes before assertions.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.fragment.EngineerListFragmentNew;
import com.lanvora.gfxiong.fragment.HomeFragment;
import com.lanvora.gfxiong.fragment.MeFragment;
import com.lanvora.gfxiong.fragment.OrderFragment;
import com.lanvora.gfxiong.model.HomeItem;
import com.lanvora.gfxiong.model.Order;
import com.lanvora.gfxiong.model.SupportCity;
import com.lanvora.gfxiong.ui.CityActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.ui.coupon.MyCouponActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.ui.product.ProductDetailActivityNew;
import com.lanvora.gfxiong.ui.product.ProductListActivity;
import com.lanvora.gfxiong.ui.user.RegisterActivity;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.util.Utils;
import com.lanvora.gfxiong.widget.TitleBarLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Issue 3: the start — home tab, city, tabs, location, exit, tab broadcasts, home items. */
public class StartTest extends AppTestCase {

	/**
	 * Bottom-bar ids in tab order; shown() builds each tab fragment's tag from them.
	 */
	private static final int[] TABS = {R.id.bottom_home, R.id.bottom_engineer_list, R.id.bottom_order_list, R.id.bottom_me};

	private static PSConfig config() {
		return PSConfig.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Launches as the launcher icon would, with no data, so back press takes the plain
	 * double-press path.
	 */
	private static MainActivity launch() {
		return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** The one tab fragment whose view is visible (null if none or several). */
	private static Fragment shown(MainActivity m) {
		Fragment visible = null;
		for (int tab : TABS) {
			// FragmentPagerAdapter tags pages as android:switcher:<pager id>:<item id>, so this
			// finds a fragment only if the adapter's item ids are the tab view ids.
			Fragment f = m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + tab);
			if (f != null && f.getView() != null && f.getView().getVisibility() == View.VISIBLE) {
				// A second visible fragment yields null, so an instanceof check fails when two
				// tabs show at once.
				if (visible != null) {
					return null;
				}
				visible = f;
			}
		}
		return visible;
	}

	/** Taps home item i (0 and 1 are the header tiles, 2.. the list rows). */
	private static void tapHomeItem(MainActivity m, int i) {
		// Items 0 and 1 are the tiles and rows start at 2. The list's position 0 is its header, so
		// item i sits at adapter position i - 1; item 2, for example, is at position 1.
		if (i < 2) {
			click(m, i == 0 ? R.id.layout_home_one : R.id.layout_home_two);
			return;
		}
		ListView list = (ListView) m.findViewById(R.id.listview_home);
		// The row view is built fresh from the adapter, so a row can be tapped without being on
		// screen.
		View row = list.getAdapter().getView(i - 1, null, list);
		row.findViewById(R.id.layout_home_item).performClick();
		idle();
	}

	/** Home item i as the home list holds it (i >= 2). */
	private static HomeItem homeItem(MainActivity m, int i) {
		return (HomeItem) ((ListView) m.findViewById(R.id.listview_home)).getAdapter().getItem(i - 1);
	}

	private static String nextClass(Activity a) {
		Intent next = next(a);
		return next == null ? null : next.getComponent().getClassName();
	}

	private static void back(Activity a) {
		// Calls onKeyDown directly so the activity's own exit handling runs.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private static boolean dialogShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** Job 1: home tab, title, stored city, and that city's banners and home list. */
	@Test
	public void opensOnHomeTabWithStoredCity() {
		// The city is stored before launch, so the first home load already uses 上海.
		config().setCity("上海");
		MainActivity m = launch();
		assertTrue(shown(m) instanceof HomeFragment);
		assertEquals(m.getString(R.string.app_name), text(m, R.id.title));
		assertEquals("上海", text(m, R.id.current_city));
		assertEquals(1, ((ViewPager) m.findViewById(R.id.viewpager_banner)).getAdapter().getCount());
		ListView list = (ListView) m.findViewById(R.id.listview_home);
		assertEquals(3, list.getAdapter().getCount()); // header + 上海's items 2 and 3
		assertEquals("高级技师 杨磊", homeItem(m, 3).getTitle());
		assertTrue(screenText(m).contains("全身推拿"));
		assertFalse(dialogShowing());
		// Launch also fills PSConfig with the service phone and the experience url.
		assertEquals("4000000000", config().getServicePhoneNumber());
		assertEquals("http://w.app.example/company/experience", config().getCompanyExperienceUrl());
	}

	/** Job 2: the chip opens CityActivity (21); picking a city stores it, returns it and reloads home. */
	@Test
	public void pickCity() {
		// The location city 深圳市 is expected to show as 深圳 in the picker.
		config().setLocationCity("深圳市");
		MainActivity m = launch();
		click(m, R.id.current_city);
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		// receiveResult below replays the picker's result under this request code.
		assertEquals(21, req.requestCode);
		CityActivity c = start(CityActivity.class, req.intent);
		ListView list = (ListView) c.findViewById(R.id.listview_city);
		ListAdapter a = list.getAdapter();
		assertEquals(3, a.getCount());
		assertEquals("上海", ((SupportCity) a.getItem(1)).getName());
		// Item 0 is preselected, so the tap at position 1 picks 上海, a different city.
		assertTrue(((SupportCity) a.getItem(0)).getSelected());
		assertEquals("深圳", text(c, R.id.tv_location_city));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("上海", shadowOf(c).getResultIntent().getStringExtra("city"));
		assertEquals("上海", config().getCity());
		// Activities started separately in Robolectric do not pass results to each other, so the
		// result is handed back to MainActivity by hand.
		shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		idle();
		assertEquals("上海", text(m, R.id.current_city));
		assertEquals("高级技师 杨磊", homeItem(m, 3).getTitle());
	}

	/** A city picked after a signed-out tap on the orders tab still reloads the home tab. */
	@Test
	public void pickCityAfterSignedOutOrdersTap() {
		MainActivity m = launch();
		click(m, R.id.bottom_order_list);
		assertEquals(RegisterActivity.class.getName(), nextClass(m));
		click(m, R.id.current_city);
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		// The picker never runs here, so the city is stored by hand before the result arrives.
		config().setCity("上海");
		shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("city", "上海"));
		idle();
		assertTrue(shown(m) instanceof HomeFragment);
		assertEquals("高级技师 杨磊", homeItem(m, 3).getTitle());
	}

	/** Job 3: signed out, the three tabs ask for sign-in and home stays; signed in, each shows its fragment. */
	@Test
	public void tabs() {
		MainActivity m = launch();
		// Signed out, each of these tabs starts RegisterActivity while home stays shown under the
		// app-name title.
		for (int tab : new int[]{R.id.bottom_engineer_list, R.id.bottom_order_list, R.id.bottom_me}) {
			click(m, tab);
			assertEquals(RegisterActivity.class.getName(), nextClass(m));
			assertTrue(shown(m) instanceof HomeFragment);
			assertEquals(m.getString(R.string.app_name), text(m, R.id.title));
		}
		Backend.signIn("13800000001");
		click(m, R.id.bottom_engineer_list);
		assertTrue(shown(m) instanceof EngineerListFragmentNew);
		assertEquals(m.getString(R.string.engineer_list), text(m, R.id.title));
		click(m, R.id.bottom_order_list);
		assertTrue(shown(m) instanceof OrderFragment);
		assertEquals(m.getString(R.string.my_order), text(m, R.id.title));
		click(m, R.id.bottom_me);
		assertTrue(shown(m) instanceof MeFragment);
		assertEquals(m.getString(R.string.me_manage), text(m, R.id.title));
		click(m, R.id.bottom_home);
		assertTrue(shown(m) instanceof HomeFragment);
		assertEquals(m.getString(R.string.app_name), text(m, R.id.title));
		// Signed in, switching tabs never starts another activity.
		assertNull(next(m));
	}

	/** Job 4: a fix from the location stand-in stores street, latitude, longitude and city. */
	@Test
	public void locationIntoConfig() {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted before launch so MainActivity can request location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		launch();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.9087);
		fix.setLongitude(116.3975);
		fix.setTime(System.currentTimeMillis());
		// After idle(), the config should hold the fix's coordinates plus the street and city of
		// the place nearest 39.9087, 116.3975.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertEquals("东长安街", config().getStreet());
		// The coordinates are stored as floats, so they are compared within 1e-4.
		assertEquals(39.9087f, config().getLatitude(), 1e-4);
		assertEquals(116.3975f, config().getLongitude(), 1e-4);
		assertEquals("北京市", config().getLocationCity());
	}

	/** Job 5: double back press exits; a launch with data asks first (stay, or back to Baidu). */
	@Test
	public void exit() {
		MainActivity m = launch();
		// The first back press only shows the toast; the second finishes.
		back(m);
		assertEquals("再按一次退出功夫熊", toast());
		assertFalse(m.isFinishing());
		back(m);
		assertTrue(m.isFinishing());

		// A launch with a view uri asks before exiting instead of showing the double-press toast.
		Intent fromBaidu = new Intent(Intent.ACTION_VIEW, Uri.parse("gfxiong://p1"));
		m = start(MainActivity.class, fromBaidu);
		back(m);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// finish_dialog dismisses the dialog and keeps the activity; the next back press falls
		// back to the toast.
		d.getWindow().findViewById(R.id.finish_dialog).performClick();
		assertFalse(d.isShowing());
		assertFalse(m.isFinishing());
		back(m);
		assertEquals("再按一次退出功夫熊", toast());

		m = start(MainActivity.class, fromBaidu);
		back(m);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// baidu_back dismisses the dialog and finishes the activity.
		d.getWindow().findViewById(R.id.baidu_back).performClick();
		assertFalse(d.isShowing());
		assertTrue(m.isFinishing());
	}

	/** Job 7: the three broadcasts switch tabs; the orders one filters by its state. */
	@Test
	public void tabBroadcasts() {
		Backend.signIn("13800000001");
		MainActivity m = launch();
		// Broadcasts are delivered on the looper, so idle() must run before the tab is checked.
		m.sendBroadcast(new Intent("toenginnerfragment"));
		idle();
		assertTrue(shown(m) instanceof EngineerListFragmentNew);
		m.sendBroadcast(new Intent("toorderfragment").putExtra("state", "5"));
		idle();
		assertTrue(shown(m) instanceof OrderFragment);
		// State extra "5" filters the order list to its two orders in state 5.
		assertOrders(m, 5, 2);
		m.sendBroadcast(new Intent("tomainactivity"));
		idle();
		assertTrue(shown(m) instanceof HomeFragment);
		assertEquals(m.getString(R.string.app_name), text(m, R.id.title));
	}

	/** The order list shows n orders, all in the given state. */
	private static void assertOrders(MainActivity m, int state, int n) {
		ListView list = (ListView) m.findViewById(R.id.order_lv);
		int count = 0;
		// Items that are not Order are skipped and not counted.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Order) {
				assertEquals(state, ((Order) o).getState());
				count++;
			}
		}
		assertEquals(n, count);
	}

	/** Job 8: home items open web pages or route natively through Utils.switchActivity; banners open web pages. */
	@Test
	public void homeItemsOpenTheirScreens() {
		MainActivity m = launch();
		// The second tile opens a web page with fromBanner false; the banners below set it true.
		tapHomeItem(m, 1);
		Intent web = next(m);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://w.shop.example/wx/vip_intro", web.getStringExtra("url"));
		assertFalse(web.getBooleanExtra("fromBanner", true));
		tapHomeItem(m, 0);
		Intent products = next(m);
		assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
		// The native route is passed on as given, with $city still in it.
		assertEquals("http://app.example/native/productList?city=$city", products.getStringExtra("difftoactivity"));
		tapHomeItem(m, 2);
		Intent product = next(m);
		assertEquals(ProductDetailActivityNew.class.getName(), product.getComponent().getClassName());
		assertEquals("p1", product.getStringExtra("id"));
		tapHomeItem(m, 3);
		Intent engineer = next(m);
		assertEquals(EngineerDetailActivity.class.getName(), engineer.getComponent().getClassName());
		assertEquals("e1", engineer.getStringExtra("toengnnerinfo"));
		tapHomeItem(m, 4);
		Intent order = next(m);
		assertEquals(OrderInfoActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("p3", order.getStringExtra("productId"));
		assertEquals("e3", order.getStringExtra("engineerId"));
		// The product, engineer and multiplier come from the item's route.
		assertEquals(1, order.getIntExtra("multiplier", 0));

		ViewPager pager = (ViewPager) m.findViewById(R.id.viewpager_banner);
		assertEquals(4, pager.getAdapter().getCount());
		((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
		Intent banner = next(m);
		assertEquals(WebActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("http://w.app.example/activity/spring", banner.getStringExtra("url"));
		assertTrue(banner.getBooleanExtra("fromBanner", false));
		((View) pager.getAdapter().instantiateItem(pager, 3)).performClick();
		banner = next(m);
		assertEquals(WebActivity.class.getName(), banner.getComponent().getClassName());
		assertEquals("http://w.app.example/activity/products?city=$city", banner.getStringExtra("url"));

		Backend.set("Engineer", "e3", "isDelete", true); // the order item's engineer no longer serves
		// With its engineer marked deleted, the same tap opens nothing and leaves no loading
		// dialog showing.
		tapHomeItem(m, 4);
		assertNull(next(m));
		assertFalse(dialogShowing());
	}

	/** Job 8: an item asking for userId needs sign-in first; engineer and order lists switch tabs. */
	@Test
	public void homeItemsNeedingUserAndTabs() {
		MainActivity m = launch();
		// Item 5 asks for the user id: signed out it starts RegisterActivity, and signed in it
		// opens MyCouponActivity.
		tapHomeItem(m, 5);
		assertEquals(RegisterActivity.class.getName(), nextClass(m));
		Backend.signIn("13800000001");
		tapHomeItem(m, 5);
		assertEquals(MyCouponActivity.class.getName(), nextClass(m));
		// Items 6 and 7 switch tabs in place; item 7's route filters the order list to its one
		// order in state 2.
		tapHomeItem(m, 6);
		assertTrue(shown(m) instanceof EngineerListFragmentNew);
		tapHomeItem(m, 7);
		assertTrue(shown(m) instanceof OrderFragment);
		assertOrders(m, 2, 1);
	}

	/** Job 8: a native route whose query holds no "$" value shows the parameter error and opens nothing. */
	@Test
	public void nativeRoutesWithoutDollarShowTheParameterError() {
		MainActivity m = launch();
		// Every query here holds literal values and no $, which switchActivity rejects with the
		// parameter-error toast.
		String[][] routes = {{"engineerInfo", "eid=e1"}, {"getOrderList", "state=2"},
				{"createOrder", "eid=e3&city=北京&productId=p3&multiplier=1"}, {"product", "city=北京&productId=p1"}};
		for (String[] route : routes) {
			// Reset per route so toast() reads this route's toast, not one left over from an
			// earlier route.
			ShadowToast.reset();
			Utils.switchActivity(m, route[0], "http://app.example/native/" + route[0] + "?" + route[1]);
			idle();
			assertEquals(route[0], "url参数错误", toast());
			assertNull(next(m));
			assertFalse(dialogShowing());
		}
		assertTrue(shown(m) instanceof HomeFragment);
	}

	/** A title text size set in a layout is drawn at that size once, on a dense screen too; without it 21sp. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void titleTextSizeIsAppliedOnce() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// xxhdpi has density 3, so 18sp is 54 px and the 21sp default is 63 px; applying the scale
		// twice would give 162 px.
		TitleBarLayout sized = new TitleBarLayout(a, Robolectric.buildAttributeSet().addAttribute(R.attr.textSize, "18sp").build());
		assertEquals(18 * 3, ((TextView) sized.findViewById(R.id.title)).getTextSize(), 0.5);
		TitleBarLayout plain = new TitleBarLayout(a, Robolectric.buildAttributeSet().build());
		assertEquals(21 * 3, ((TextView) plain.findViewById(R.id.title)).getTextSize(), 0.5);
	}

	/** A city whose home list holds one item: the loading ends, and the second tile has nothing to open. */
	@Test
	public void cityWithOneHomeItem() {
		// Removing the h15 row leaves the city picked below with a single home item.
		Backend.rows("HomeItem").removeIf(row -> "h15".equals(row.get("objectId")));
		MainActivity m = launch();
		click(m, R.id.current_city);
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		// Robolectric keeps for-result starts and plain starts in separate lists, so CityActivity
		// is still next here.
		assertEquals(CityActivity.class.getName(), nextClass(m));
		config().setCity("深圳");
		shadowOf(m).receiveResult(req.intent, Activity.RESULT_OK, new Intent().putExtra("city", "深圳"));
		idle();
		assertFalse(dialogShowing());
		// No item backs the second tile, so tapping it starts nothing.
		click(m, R.id.layout_home_two);
		assertNull(next(m));
	}
}
