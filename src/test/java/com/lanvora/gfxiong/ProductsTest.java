/*
 * Exercises the product screens under Robolectric: the city product list, both product detail
 * screens, the deep link through the welcome screen, the taboo notes and the web page. Most tests
 * open ProductListActivity with LIST_URL, tap a row, and start the detail screen with exactly the
 * intent the list produced. Each step therefore consumes the previous screen's real output.
 * Prices, options and texts come from the Backend's product rows and its getProductList call. Some
 * tests rewrite those rows, swap the call or cut the network first to reach the empty, offline and
 * retry paths.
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
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.fragment.ProductListFragment;
import com.lanvora.gfxiong.interfaces.ChangeCityListener;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.BaiDuWelcomeActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.TabooActivity;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivityNew;
import com.lanvora.gfxiong.ui.product.ProductDetailActivity;
import com.lanvora.gfxiong.ui.product.ProductDetailActivityNew;
import com.lanvora.gfxiong.ui.product.ProductListActivity;
import com.lanvora.gfxiong.ui.user.RegisterActivity;
import com.lanvora.gfxiong.util.ParseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue #6: product list, both product detail screens, deep link, taboo notes and web pages. */
public class ProductsTest extends AppTestCase {

	/** The home item "全部项目" routes here with its URL (Utils.switchActivity "productList"). */
	private static final String LIST_URL = "http://app.example/native/productList?city=$city";

	private static ProductListActivity openList() {
		// The difftoactivity URL is the only extra the list is given.
		return start(ProductListActivity.class, new Intent().putExtra("difftoactivity", LIST_URL));
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.product_lv);
	}

	/** Taps the list row of the given position, as a finger would. */
	private static void tapRow(Activity a, int position) {
		ListView lv = list(a);
		// Passing the row's child view as well as its position mirrors a real tap for listeners
		// that read the view. getChildAt counts visible rows, which match positions only while the
		// list sits at its top.
		lv.performItemClick(lv.getChildAt(position), position, position);
		idle();
	}

	/** The intent ProductListActivity sends for a row, opened. */
	private static ProductDetailActivityNew openDetailNew(int position) {
		// Goes through the list rather than building the intent by hand, so the detail screen is
		// tested on exactly what the list sends.
		ProductListActivity a = openList();
		tapRow(a, position);
		return start(ProductDetailActivityNew.class, next(a));
	}

	/** The product as the cloud's product list gives it to the app. */
	private static Product product(String id) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("city", "北京");
		// Calls the same cloud function for 北京 and parses it with ParseUtil, so the product
		// matches the list's copy; returns null when the id is not in the answer.
		for (Product p : ParseUtil.getProductList((HashMap<String, Object>) Backend.call("getProductList", params))) {
			if (p.getObjectId().equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** What EngineerDetailActivity's product row (ProductAdapter) sends for an engineer of the star. */
	private static ProductDetailActivity openDetailForEngineer(String productId, String engineerId, int star)
			throws Exception {
		Product p = product(productId);
		// Copies the product's bundle and options and adds the engineer id and star; the star
		// decides which grade price the screen shows.
		Intent intent = new Intent().putExtras(p.toBundle()).putExtra("options", p.getOptions())
				.putExtra("engineerId", engineerId).putExtra("engineerStar", star);
		return start(ProductDetailActivity.class, intent);
	}

	@Test
	public void productListShowsTheCitysProductsAndRejectsABadUrl() {
		ProductListActivity a = openList();
		assertEquals(4, list(a).getAdapter().getCount()); // p1..p4; p5 is deleted
		String screen = screenText(a);
		// Each row shows its title, price and period on consecutive lines.
		assertTrue(screen, screen.contains("全身推拿\n129\n60分钟"));
		assertTrue(screen, screen.contains("肩颈理疗\n99\n45分钟"));

		// A URL whose city is filled in instead of $city is refused with the 参数错误 toast.
		start(ProductListActivity.class, new Intent().putExtra("difftoactivity",
				"http://app.example/native/productList?city=北京"));
		assertEquals("参数错误", toast());
	}

	@Test
	public void productFromTheListShowsItsDetail() {
		ProductDetailActivityNew d = openDetailNew(0);
		String screen = screenText(d);
		assertEquals("全身推拿", text(d, R.id.productTitle));
		assertEquals("60分钟", text(d, R.id.period));
		assertEquals("(1人起订)", text(d, R.id.min_multiplier));
		assertTrue(screen, screen.contains("背部、肩颈、腰部、腿部全身推拿"));
		assertTrue(screen, screen.contains("中级技师 129 元"));
		assertTrue(screen, screen.contains("高级技师 159 元"));
		assertTrue(screen, screen.contains("特级技师 199 元"));
		ImageView pose = (ImageView) d.findViewById(R.id.poseImage);
		// getCreatedFromResId proves that the pose image was built from the wo drawable.
		assertEquals(R.drawable.wo, shadowOf(pose.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bookFromTheProductOpensTheOrderForm() {
		ProductDetailActivityNew d = openDetailNew(0);
		click(d, R.id.commit);
		// While signed out, the book button goes to registration; after signIn the same button
		// opens the New order form.
		assertEquals(RegisterActivity.class.getName(), next(d).getComponent().getClassName());

		Backend.signIn("13800000001");
		click(d, R.id.commit);
		Intent order = next(d);
		assertEquals(OrderInfoActivityNew.class.getName(), order.getComponent().getClassName());
		assertEquals("p1", order.getStringExtra("productId"));
		assertEquals(Arrays.asList(99, 129, 159, 199), order.getIntegerArrayListExtra("productPrice"));
		assertTrue(order.getBooleanExtra("productFlag", false));
		List<Option> options = (List<Option>) order.getSerializableExtra("options");
		assertEquals("热敷加强", options.get(0).getName());
		assertEquals(30, options.get(1).getPrice());
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, order);
		assertEquals("全身推拿", text(form, R.id.product_title));

		ProductListActivity a = openList();
		// The quick button inside the second row books p2 directly, without passing through its
		// detail screen.
		list(a).getChildAt(1).findViewById(R.id.quick).performClick();
		idle();
		Intent quick = next(a);
		assertEquals(OrderInfoActivityNew.class.getName(), quick.getComponent().getClassName());
		assertEquals("p2", quick.getStringExtra("productId"));
		assertEquals(Arrays.asList(79, 99, 119, 149), quick.getIntegerArrayListExtra("productPrice"));
		form = start(OrderInfoActivityNew.class, quick);
		assertEquals("肩颈理疗", text(form, R.id.product_title));
	}

	@Test
	public void productDetailForAnEngineerCountsPeopleOptionsAndPrice() throws Exception {
		Backend.signIn("13800000001");
		ProductDetailActivity d = openDetailForEngineer("p1", "e2", 2);
		// Star 2 picks index 2 of the prices 99, 129, 159, 199, giving ¥159.
		assertEquals("¥159", text(d, R.id.price));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_service_content).getVisibility());
		// The tabs swap visibility: the forbidden tab hides the service block, and the attention
		// button hides the forbidden text.
		click(d, R.id.forbiddenContent_tab);
		assertEquals(View.GONE, d.findViewById(R.id.layout_service_content).getVisibility());
		assertEquals("孕妇、皮肤破损、饭后一小时内不宜。", text(d, R.id.forbiddenContent));
		assertEquals(View.VISIBLE, d.findViewById(R.id.forbiddenContent).getVisibility());
		click(d, R.id.btn_attentionContent);
		assertEquals(View.VISIBLE, d.findViewById(R.id.attentionContent).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.forbiddenContent).getVisibility());

		click(d, R.id.order_multiplier_remove); // already at the minimum 1
		assertEquals("1", text(d, R.id.order_multiplier));
		for (int i = 0; i < 3; i++) {
			click(d, R.id.order_multiplier_add); // stops at the maximum 3
		}
		assertEquals("3", text(d, R.id.order_multiplier));
		String sumPeriod = text(d, R.id.sumPeriod);
		// 3 people times 60 minutes gives 180.
		assertTrue(sumPeriod, sumPeriod.contains("180"));
		ListView options = (ListView) d.findViewById(R.id.optionList);
		options.performItemClick(options.getChildAt(1), 1, 1); // 精油推拿 +30
		idle();
		// The option is added once, not per person: 3 × 159 + 30 = 507, and deselecting it gives
		// back 477.
		assertTrue(text(d, R.id.sumPrice), text(d, R.id.sumPrice).contains("507"));
		options.performItemClick(options.getChildAt(1), 1, 1);
		idle();
		assertTrue(text(d, R.id.sumPrice), text(d, R.id.sumPrice).contains("477"));
		options.performItemClick(options.getChildAt(0), 0, 0); // 热敷加强 +20
		click(d, R.id.order_multiplier_remove);
		// With 热敷加强 selected and the count down to 2: 2 × 159 + 20 = 338.
		assertTrue(text(d, R.id.sumPrice), text(d, R.id.sumPrice).contains("338"));

		click(d, R.id.commit);
		Intent order = next(d);
		assertEquals(OrderInfoActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("p1", order.getStringExtra("productId"));
		assertEquals("e2", order.getStringExtra("engineerId"));
		// The order intent carries the current count, 2, and each option's selected flag as the
		// screen left it.
		assertEquals(2, order.getIntExtra("multiplier", 0));
		assertEquals(2, order.getIntExtra("engineerStar", 0));
		List<Option> sent = (List<Option>) order.getSerializableExtra("options");
		assertTrue(sent.get(0).getSelected());
		assertFalse(sent.get(1).getSelected());
		OrderInfoActivity form = start(OrderInfoActivity.class, order);
		// The form titles itself with the engineer's name. Its price is 2 × 159 = 318 and leaves
		// out the option's 20.
		assertEquals("李娜", text(form, R.id.product_title));
		assertEquals("全身推拿x2", text(form, R.id.multiplier));
		assertEquals("¥318", text(form, R.id.price));
	}

	@Test
	public void deepLinkOpensTheProductAfterTheLocationFixAndBackAsksToReturn() {
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted so the welcome screen can request a location; it starts
		// nothing until one arrives.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gfxiong://p3")).addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving the intent through the package manager checks that the browsable gfxiong link
		// is routed to BaiDuWelcomeActivity.
		assertEquals(BaiDuWelcomeActivity.class.getName(),
				app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		BaiDuWelcomeActivity w = start(BaiDuWelcomeActivity.class, link);
		assertNull(next(w));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.915);
		fix.setLongitude(116.455);
		fix.setTime(System.currentTimeMillis());
		// Once the location is delivered, the welcome screen opens the linked product p3 and
		// finishes itself.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		Intent detail = next(w);
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(w.isFinishing());

		ProductDetailActivity d = start(ProductDetailActivity.class, detail);
		assertEquals("足疗", text(d, R.id.productTitle));
		// Back is sent as a down and up pair; the screen answers it with a dialog instead of
		// finishing.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(d.isFinishing()); // the back key only asked
		// finish_dialog inside the dialog only dismisses it; the screen's own back button then
		// returns to MainActivity and finishes.
		dialog.getWindow().findViewById(R.id.finish_dialog).performClick();
		assertFalse(dialog.isShowing());
		click(d, R.id.back);
		assertEquals(MainActivity.class.getName(), next(d).getComponent().getClassName());
		assertTrue(d.isFinishing());
	}

	@Test
	public void noteLinkOfTheOrderFormShowsTheForbiddenContent() {
		Backend.signIn("13800000001");
		// Row 2 is the third product; its forbidden note is what the taboo screen must show.
		ProductDetailActivityNew d = openDetailNew(2);
		click(d, R.id.commit);
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, next(d));
		click(form, R.id.note_warn);
		Intent taboo = next(form);
		assertEquals(TabooActivity.class.getName(), taboo.getComponent().getClassName());
		TabooActivity t = start(TabooActivity.class, taboo);
		assertEquals("足部有伤口或感染者不宜。", text(t, R.id.tabootext));
		click(t, R.id.back);
		assertTrue(t.isFinishing());
	}

	@Test
	public void webPageLoadsItsUrlUnderItsTitleAndBackClosesIt() {
		// as the push receiver opens it: its $city is the user's city
		WebActivity w = start(WebActivity.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromBanner", true)
				.putExtra("nativetitle", "春季养生").putExtra("url", "http://w.app.example/activity/spring?city=$city"));
		// The title comes from the nativetitle extra, and $city is replaced before the page is
		// loaded.
		assertEquals("春季养生", text(w, R.id.title));
		assertEquals("http://w.app.example/activity/spring?city=北京", loadedUrl(w));
		// Back closes the page without starting another screen.
		click(w, R.id.back);
		assertNull(next(w));
		assertTrue(w.isFinishing());
	}

	private static String loadedUrl(Activity a) {
		// Reads the last URL the WebView was asked to load.
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void gradesKeepTheirOwnPricesAndTheBackKeyFromTheLinkAsksFirst() {
		Map<String, Object> config = new HashMap<String, Object>();
		// Prices out of grade order (139 above 129) check that the screen and the order intent
		// keep each grade's own price rather than sorting them.
		config.put("price", new ArrayList<Integer>(Arrays.asList(99, 139, 129, 199)));
		config.put("levels", new ArrayList<Integer>(Arrays.asList(1, 2, 3)));
		Backend.set("Product", "p1", "displayConfig", config);
		ProductListActivity a = openList();
		tapRow(a, 0);
		Intent open = next(a);
		ProductDetailActivityNew d = start(ProductDetailActivityNew.class, open);
		String screen = screenText(d);
		assertTrue(screen, screen.contains("中级技师 139 元") && screen.contains("高级技师 129 元"));
		Backend.signIn("13800000001");
		click(d, R.id.commit);
		assertEquals(Arrays.asList(99, 139, 129, 199), next(d).getIntegerArrayListExtra("productPrice"));

		// The same intent with baiduFlag set makes back ask first here too.
		ProductDetailActivityNew linked = start(ProductDetailActivityNew.class, open.putExtra("baiduFlag", true));
		linked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		linked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(linked.isFinishing());
	}

	@Test
	public void productListEndsItsLoadingWhenEmptyAndHidesTheRetryBlockOnceLoaded() {
		// An empty but successful answer checks that the loading dialog is still dismissed when
		// there are no rows.
		Backend.define("getProductList", params -> {
			HashMap<String, Object> none = Backend.ok();
			none.put("list", new ArrayList<Object>());
			return none;
		});
		ProductListActivity empty = openList();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, list(empty).getCount());

		// reset brings back the default backend before the offline case.
		Backend.reset();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ProductListActivity a = openList();
		assertTrue(a.findViewById(R.id.no_network).isShown());
		shadowOf(cm).setActiveNetworkInfo(online);
		// Restoring the saved network info and retrying hides no_network and loads the four
		// products.
		click(a, R.id.btn_try_again);
		assertFalse(a.findViewById(R.id.no_network).isShown());
		assertEquals(4, list(a).getAdapter().getCount());
	}

	/** Hosts the older products tab (ProductListFragment), which reports its city to its host. */
	public static class Host extends FragmentActivity implements ChangeCityListener {
		@Override
		public void changedCity(String province, String city) {
		}
	}

	@Test
	public void reboundRowsShowTheirOwnPictureAndPrice() {
		// p2 loses its head picture and keeps a single price before the list opens.
		Backend.set("Product", "p2", "head", null);
		((Map<String, Object>) Backend.row("Product", "p2").get("displayConfig")).put("price", Arrays.asList(79));
		ListView lv = list(openList());
		// p1's row is rendered first so it can be recycled for p2 below.
		View row = lv.getAdapter().getView(0, null, lv); // p1
		ImageView image = (ImageView) row.findViewById(R.id.titleImage);
		image.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)); // its picture, loaded
		lv.getAdapter().getView(1, row, lv); // p2: no picture, one price
		// A rebound row must not keep the previous product's picture or price: the missing head
		// gives defult_product, and one price leaves the price text empty.
		assertEquals(R.drawable.defult_product, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals("", ((TextView) row.findViewById(R.id.price)).getText().toString());
	}

	@Test
	public void olderProductsTabLeavesItsRetryBlockOnceARetryLoads() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// The fragment goes into the host's content view. executePendingTransactions creates its
		// views now rather than on a later loop.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ProductListFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertTrue(host.findViewById(R.id.no_network).isShown());

		shadowOf(cm).setActiveNetworkInfo(online);
		// GPS is turned off before the retry; the retry must still load all four products.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(host, R.id.btn_try_again);
		assertEquals(4, list(host).getAdapter().getCount());
		assertFalse(host.findViewById(R.id.no_network).isShown());
	}
}
