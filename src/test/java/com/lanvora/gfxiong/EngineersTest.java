/*
 * Exercises the app's engineers screens under Robolectric, with Backend rows and cloud functions
 * set per test. It covers list order and distances, recentring on a picked address or a device
 * fix, the detail profile, qualifications, comments, the booking popup, and how failed or offline
 * requests end their loading. Each test edits Backend rows, functions or the network state before
 * start(), click() or refrenshData() triggers a load, so that order matters. The helpers read
 * screens back as text: rows() flattens a list, seen() judges real visibility through stacked
 * frames, and network() flips the shadowed connectivity.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.fragment.EngineerListFragment;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.address.UserAddressAddActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerCommentActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerQualificationActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoOtherEngineerActivity;
import com.lanvora.gfxiong.ui.product.ProductDetailActivity;
import com.lanvora.gfxiong.ui.user.RegisterActivity;
import com.lanvora.gfxiong.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue #5: the engineers tab, engineer detail, comments and qualifications. */
public class EngineersTest extends AppTestCase {

	/**
	 * The account that openTab and olderTab sign in, and that the booking test signs in again
	 * after being sent to registration.
	 */
	private static final String U1 = "13800000001";

	/** u1 signed in, the engineers tab opened from the bottom bar. */
	private static MainActivity openTab() {
		// Signing in comes before start() because the tab's first load shows this user's address
		// and booked engineers.
		Backend.signIn(U1);
		MainActivity m = start(MainActivity.class);
		click(m, R.id.bottom_engineer_list);
		return m;
	}

	/** One line per row of a list: the texts of its visible views, joined by "|". */
	private static String rows(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		// A null or empty adapter yields an empty string. Otherwise every row ends in "|" and a
		// newline, which is why the expected rows read "...|\n".
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row, so the text comes from
			// binding alone and not from a recycled view.
			collect(adapter.getView(i, null, lv), sb, "|");
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String rows(Activity a, int listId) {
		return rows((ListView) a.findViewById(listId));
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Whether the view is seen: it and its parents visible, no later visible sibling in a frame on it. */
	private static boolean seen(Activity a, int id) {
		// Walks from the view up to the content frame but does not test the frame itself. The view
		// must sit under android.R.id.content, or the walk reaches a parent that is not a View.
		for (View v = a.findViewById(id); v.getId() != android.R.id.content; v = (View) v.getParent()) {
			ViewGroup p = (ViewGroup) v.getParent();
			// Only in a FrameLayout do later children draw over earlier ones, so a visible later
			// sibling there hides v. For example, the list is not seen while the retry block drawn
			// after it is visible.
			for (int i = p.indexOfChild(v) + 1; p instanceof FrameLayout && i < p.getChildCount(); i++) {
				if (p.getChildAt(i).getVisibility() == View.VISIBLE) {
					return false;
				}
			}
			// This is tested at every level, so a hidden ancestor hides the view even when the
			// view's own visibility is VISIBLE.
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** Turns the device's network on or off. */
	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline, and the connected Wi-Fi info reads as online.
		NetworkInfo info = on ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null;
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** The engineer's detail screen as the tab's row opens it. */
	private static EngineerDetailActivity openDetail(String engineerId) {
		// These are the extra keys, spelled as the detail screen reads them, that the tab's row
		// sets when it opens the screen.
		return start(EngineerDetailActivity.class, new Intent().putExtra("engineerFlag", true)
				.putExtra("toengnnerinfo", engineerId));
	}

	/** Picks the detail's product row at position, as a tap would. */
	private static void pick(EngineerDetailActivity d, int position) {
		ListView lv = (ListView) d.findViewById(R.id.lv);
		// The position is passed as both the position and the id; idle() then runs whatever the
		// click posted.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	private static int resId(ImageView v) {
		// Matches drawables by the resource id that the shadow recorded when the drawable was
		// created.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabListsBookedEngineersFirstThenTheRestNearestFirstAndRetriesOffline() {
		// u1 keeps only the orders with 李娜 (e2): she is the one booked before.
		for (String o : new String[] { "o2", "o3", "o4", "o5" }) {
			// State -1 on the other orders leaves one engineer booked, so exactly one row carries
			// the booked mark and comes ahead of the distance-ordered rest.
			Backend.set("Order", o, "state", -1);
		}
		// Opened offline, the retry block covers the list; the same activity recovers through a
		// retry once the network is back.
		network(false);
		MainActivity m = openTab();
		assertTrue(seen(m, R.id.btn_try_again));
		assertFalse(seen(m, R.id.engineer_lv));

		network(true);
		click(m, R.id.btn_try_again);
		assertTrue(seen(m, R.id.engineer_lv));
		assertFalse(seen(m, R.id.btn_try_again));
		assertEquals("服务地址:朝阳区建国路88号SOHO现代城A座1201", text(m, R.id.location_text));
		// From u1's first address (建国路88号): 张伟 0.8 km, 赵敏 and 刘洋 further, 王强 in 海淀 15 km.
		assertEquals("李娜|技师|约过|距离:4.3km|主治：擅长肩颈理疗和小儿推拿|\n"
				+ "张伟|技师|距离:843m|主治：十年推拿经验，擅长腰背调理|\n"
				+ "赵敏|技师|距离:4.3km|主治：新晋技师，手法轻柔|\n"
				+ "刘洋|技师|距离:10.0km|主治：休假中|\n"
				+ "王强|技师|距离:15.0km|主治：足疗、全身推拿|\n", rows(m, R.id.engineer_lv));
		// Row 0 is the booked engineer, whose grade badge must be visible with the gaoji
		// background.
		ListView lv = (ListView) m.findViewById(R.id.engineer_lv);
		View first = lv.getAdapter().getView(0, null, lv);
		View badge = first.findViewById(R.id.grade_text_layout);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(R.drawable.gaoji, shadowOf(badge.getBackground()).getCreatedFromResId());
	}

	@Test
	public void locationBarPicksAnotherAddressAndRecentresTheList() {
		MainActivity m = openTab();
		click(m, R.id.location_layout_edi);
		// The bar starts the address picker for a result. The mask keeps the low 16 bits because a
		// request sent through a support fragment carries the fragment's index in the upper bits.
		ShadowActivity.IntentForResult set = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(UserAddressSetActivity.class.getName(), set.intent.getComponent().getClassName());
		assertEquals(27, set.requestCode & 0xffff);
		assertTrue(set.intent.getBooleanExtra("fromLocation", false));

		Map<String, Object> a2 = Backend.row("UserAddress", "a2");
		// The result mirrors the picker's extras and is built from row a2, so the expected
		// distances follow from a2's coordinates.
		Intent back = new Intent().putExtra("id", "a2").putExtra("address", (String) a2.get("name"))
				.putExtra("addressDetail", (String) a2.get("detail"))
				.putExtra("latitude", (Double) a2.get("latitude")).putExtra("longitude", (Double) a2.get("longitude"));
		// Delivering the result and idling makes the tab query again around the new centre, and
		// the label's prefix changes to the booking-address wording.
		shadowOf(m).receiveResult(set.intent, Activity.RESULT_OK, back);
		idle();
		assertEquals("预约地址:海淀区中关村大街27号中关大厦502", text(m, R.id.location_text));
		String rows = rows(m, R.id.engineer_lv);
		assertTrue(rows, rows.contains("王强|技师|约过|距离:811m|") && rows.contains("刘洋|技师|距离:5.6km|"));

		// Without saved addresses the bar leads to adding one.
		Backend.set("UserAddress", "a1", "user", "u2");
		Backend.set("UserAddress", "a2", "user", "u2");
		click(m, R.id.location_layout_edi);
		ShadowActivity.IntentForResult add = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(UserAddressAddActivity.class.getName(), add.intent.getComponent().getClassName());
		assertEquals(27, add.requestCode & 0xffff);
	}

	@Test
	public void withoutAnAddressTheTabCentresOnTheDeviceFix() {
		Backend.set("UserAddress", "a1", "user", "u2");
		Backend.set("UserAddress", "a2", "user", "u2");
		Application app = RuntimeEnvironment.getApplication();
		// Permissions are granted before the tab opens, because with no saved address the tab
		// centres on the device's location.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MainActivity m = openTab();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(39.978);
		fix.setLongitude(116.31);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated after the tab has started. After idle() the list is recentred on
		// it, and the engineer at that point reads 0m.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertTrue(text(m, R.id.location_text), text(m, R.id.location_text).startsWith("当前位置:"));
		String rows = rows(m, R.id.engineer_lv);
		assertTrue(rows, rows.contains("王强|技师|约过|距离:0m|"));
	}

	@Test
	public void rowOpensTheProfileWithProductsAndTheTextFolds() {
		MainActivity m = openTab();
		ListView lv = (ListView) m.findViewById(R.id.engineer_lv);
		// Row 0 must pass e1's id under the extra key that the detail screen reads.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent open = next(m);
		assertEquals(EngineerDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("e1", open.getStringExtra("toengnnerinfo"));

		EngineerDetailActivity d = start(EngineerDetailActivity.class, open);
		assertEquals("张伟", text(d, R.id.name));
		assertEquals(d.getString(R.string.boy), text(d, R.id.gender));
		assertEquals("326单", text(d, R.id.orderCount));
		assertEquals("好评率 100%", text(d, R.id.like_rate));
		assertEquals("朝阳区、东城区", text(d, R.id.service_zone));
		assertEquals("朝阳区国贸", text(d, R.id.location));
		assertEquals("（1）条", text(d, R.id.comment_count));
		assertFalse(shown(d, R.id.new_flag));
		assertEquals(R.drawable.three_star, resId((ImageView) d.findViewById(R.id.level)));
		String products = rows(d, R.id.lv);
		assertTrue(products, products.startsWith("全身推拿|60分钟|(1人起)|¥199|\n肩颈理疗|"));
		// The first product row is checked in full, and the count of 4 pins the list to four
		// products.
		assertEquals(4, products.split("\n").length);

		TextView zone = (TextView) d.findViewById(R.id.service_zone);
		// The service-zone text starts folded to one line. The arrow unfolds it and swaps its
		// icon, and a tap on the info block folds it again.
		assertTrue(zone.isSingleLine());
		click(d, R.id.arrow_down);
		assertFalse(zone.isSingleLine());
		assertEquals(R.drawable.arrow_up, resId((ImageView) d.findViewById(R.id.arrow_down)));
		click(d, R.id.engineer_info);
		assertTrue(zone.isSingleLine());
		assertEquals(R.drawable.arrow_down, resId((ImageView) d.findViewById(R.id.arrow_down)));

		// A new engineer of the lowest grades: her badge and the "new" mark.
		EngineerDetailActivity e4 = openDetail("e4");
		assertEquals(e4.getString(R.string.girl), text(e4, R.id.gender));
		assertTrue(shown(e4, R.id.new_flag));
		assertEquals(R.drawable.one_star, resId((ImageView) e4.findViewById(R.id.level)));
		assertEquals("好评率 0%", text(e4, R.id.like_rate));
	}

	@Test
	public void qualificationsOpenWithAUrlOrAreUnderReview() {
		EngineerDetailActivity d = openDetail("e1");
		click(d, R.id.qualification);
		Intent open = next(d);
		// The URL travels as an extra, and the qualification screen loads it into its WebView
		// unchanged.
		assertEquals("http://w.app.example/cert/e1", open.getStringExtra("certificationUrl"));
		EngineerQualificationActivity q = start(EngineerQualificationActivity.class, open);
		WebView web = (WebView) q.findViewById(R.id.qualification_web);
		assertEquals("http://w.app.example/cert/e1", shadowOf(web).getLastLoadedUrl());

		// With no certificate URL the tap only shows a toast and starts nothing.
		Backend.set("Engineer", "e2", "certificationUrl", null);
		EngineerDetailActivity e2 = openDetail("e2");
		click(e2, R.id.qualification);
		assertEquals("资料正在审核中", toast());
		assertNull(next(e2));
	}

	@Test
	public void commentsListMaskedNamesGradesAndTimesOrTheRetryBlock() {
		EngineerDetailActivity d = openDetail("e2");
		click(d, R.id.detail_comment);
		Intent open = next(d);
		assertEquals("e2", open.getStringExtra("engineerId"));
		EngineerCommentActivity c = start(EngineerCommentActivity.class, open);
		// The expected time is formatted from the stored createdAt with the app's own formatter,
		// so the row must match that formatter exactly.
		Date at = (Date) Backend.row("EngineerComment", "cm2").get("createdAt");
		String rows = rows(c, R.id.comment_lv);
		// The user's name and phone appear masked, followed by the middle grade text, the time and
		// the comment.
		assertEquals("1**(138****0001)|" + c.getString(R.string.grade_middel) + "|"
				+ Utils.Date2StringHaveTime(at) + "|整体不错，就是来得稍晚。|\n", rows);
		assertEquals(1, c.<ListView>findViewById(R.id.comment_lv).getAdapter().getCount());

		// 王强 has none: the list stays empty.
		EngineerCommentActivity none = start(EngineerCommentActivity.class, new Intent().putExtra("engineerId", "e3"));
		assertEquals("", rows(none, R.id.comment_lv));

		network(false);
		EngineerCommentActivity off = start(EngineerCommentActivity.class, new Intent().putExtra("engineerId", "e2"));
		assertTrue(seen(off, R.id.btn_try_again));
		assertFalse(seen(off, R.id.comment_lv));
		network(true);
		click(off, R.id.btn_try_again);
		assertTrue(seen(off, R.id.comment_lv));
		assertFalse(seen(off, R.id.btn_try_again));
		assertEquals(1, off.<ListView>findViewById(R.id.comment_lv).getAdapter().getCount());
	}

	@Test
	public void bookFromTheDetailChecksFreeTimeAndOpensTheOrderForm() {
		EngineerDetailActivity d = openDetail("e2");
		// Product 0 is selected first, so the later booking uses that product.
		pick(d, 0);
		// The row image opens the product with the engineer's star (李娜: 2, 全身推拿 159).
		ListView products = (ListView) d.findViewById(R.id.lv);
		// The row's image part opens the product page instead of selecting the row; it passes the
		// engineer's star, and the page shows that star's price.
		products.getAdapter().getView(0, null, products).findViewById(R.id.left_info).performClick();
		Intent info = next(d);
		assertEquals(ProductDetailActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(2, info.getIntExtra("engineerStar", -1));
		assertEquals("e2", info.getStringExtra("engineerId"));
		ProductDetailActivity p = start(ProductDetailActivity.class, info);
		assertEquals("159元", text(p, R.id.sumPrice));

		// While signed out, the booking button only opens registration; after signing in, the same
		// button opens the popup.
		click(d, R.id.commit);
		assertEquals(RegisterActivity.class.getName(), next(d).getComponent().getClassName());
		Backend.signIn(U1);
		click(d, R.id.commit);
		// The popup is the latest one the shadowed application recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View pop = popup.getContentView();
		assertTrue(popup.isShowing());
		TextView count = (TextView) pop.findViewById(R.id.order_multiplier);
		TextView price = (TextView) pop.findViewById(R.id.price);
		assertEquals("1", count.getText().toString());
		// Removing at 1 keeps 1, and three adds from 1 end at 3, so the count stays between 1 and
		// 3. The period then reads 3 × 60 = 180 minutes.
		pop.findViewById(R.id.order_multiplier_remove).performClick();
		assertEquals("1", count.getText().toString());
		for (int i = 0; i < 3; i++) {
			pop.findViewById(R.id.order_multiplier_add).performClick();
		}
		assertEquals("3", count.getText().toString());
		assertEquals("180分钟", ((TextView) pop.findViewById(R.id.period)).getText().toString());
		ListView options = (ListView) pop.findViewById(R.id.optionList);
		// Choosing option 1 moves the price from 3 × 159 = 477 to 507.
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		assertEquals("507元", price.getText().toString());

		// Submitting closes the popup and starts the order form with the product, engineer,
		// multiplier, star, price list and options, with only option 1 selected.
		pop.findViewById(R.id.commitOrder).performClick();
		idle();
		Intent order = next(d);
		assertEquals(OrderInfoActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("p1", order.getStringExtra("productId"));
		assertEquals("e2", order.getStringExtra("engineerId"));
		assertEquals(3, order.getIntExtra("multiplier", 0));
		assertEquals(2, order.getIntExtra("engineerStar", -1));
		// Index 2 matches engineerStar 2 and holds the 159 that the product page showed.
		assertEquals(159, (int) order.getIntegerArrayListExtra("productPrice").get(2));
		List<Option> chosen = (List<Option>) order.getSerializableExtra("options");
		assertFalse(chosen.get(0).getSelected());
		assertTrue(chosen.get(1).getSelected());
		assertFalse(popup.isShowing());
		String form = screenText(start(OrderInfoActivity.class, order));
		assertTrue(form, form.contains("李娜") && form.contains("全身推拿"));

		// 李娜 booked for the next 100 hours: the check answers from her orders.
		Map<String, Object> busy = new HashMap<String, Object>();
		busy.put("user", "u2");
		busy.put("engineer", "e2");
		busy.put("product", "p1");
		busy.put("state", 2);
		busy.put("multiplier", 100);
		// The booking starts an hour ago and runs 100 hours, so it reaches 99 hours ahead, past
		// the 96 hours of the four days that the toast names.
		busy.put("appointTime", new Date(System.currentTimeMillis() - 3600000L));
		Backend.insert("Order", busy);
		click(d, R.id.commit);
		// The popup is found again as the latest and submitted; this time the busy check shows a
		// toast and starts no activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.commitOrder).performClick();
		idle();
		assertEquals("该技师4天内已约满", toast());
		assertNull(next(d));
	}

	/** The profile opens when the answer's status comes as a numeric string, as its parser allows. */
	@Test
	@SuppressWarnings("unchecked")
	public void profileOpensWithATextStatus() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("city", "北京");
		params.put("engineerId", "e1");
		// The real function runs first to get a valid answer. Only status is then replaced with
		// the string "0", and the function is redefined to return that map, so a textual status is
		// the single difference.
		HashMap<String, Object> answer = (HashMap<String, Object>) Backend.call("getEngineerInfo", params);
		answer.put("status", "0");
		Backend.define("getEngineerInfo", p -> answer);
		assertEquals("张伟", text(openDetail("e1"), R.id.name));
	}

	@Test
	public void aFailedOrMissedDetailEndsTheLoadingAndLeavesQualificationsSafe() {
		// Every getEngineerInfo call throws, yet the loading dialog must be dismissed and the
		// network error shown as a toast.
		Backend.define("getEngineerInfo", params -> { throw new AVException(1, "down"); });
		EngineerDetailActivity d = openDetail("e1");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(d.getString(R.string.error_network), toast());
		// With no detail loaded, the qualification tap shows the empty-data toast and starts
		// nothing.
		click(d, R.id.qualification);
		assertEquals("技师详情数据为空", toast());
		assertNull(next(d));

		// Reset restores the stock functions. The offline open never loads, and turning the
		// network back on does not load it either, so the tap still finds no data and the screen
		// stays open.
		Backend.reset();
		network(false);
		EngineerDetailActivity off = openDetail("e1");
		network(true);
		click(off, R.id.qualification);
		assertEquals("技师详情数据为空", toast());
		assertFalse(off.isFinishing());

		// A deleted engineer makes the server refuse, and this ends like a failure: no dialog, and
		// the empty-data toast.
		Backend.set("Engineer", "e2", "isDelete", true); // no longer serves: the server refuses
		openDetail("e2");
		assertFalse(dialogShowing());
		assertEquals("技师详情数据为空", toast());
	}

	private static boolean dialogShowing() {
		// The null check covers tests in which no dialog has been shown yet.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** The older engineers tab (EngineerListFragment) in a host of its own, u1 signed in. */
	private static EngineerListFragment olderTab() {
		Backend.signIn(U1);
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		EngineerListFragment tab = new EngineerListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		// Executing the pending transactions attaches the fragment at once, so its view exists
		// when the caller uses it.
		host.getSupportFragmentManager().executePendingTransactions();
		return tab;
	}

	/** Binds the row of name into the view of another row that shows a loaded photo; gives that view's head. */
	private static ImageView rebound(ListView lv, String name) {
		// The target is the row whose text contains the name followed by "|". The name must be
		// listed and the list needs two rows, or the search runs past the end.
		List<String> names = Arrays.asList(rows(lv).split("\n"));
		int target = 0;
		while (!names.get(target).contains(name + "|")) {
			target++;
		}
		// A different row's view serves as the recycled one: its head gets a 2×2 bitmap like a
		// loaded photo and the target row is bound into it, so only a reset by the adapter yields
		// the default head.
		View row = lv.getAdapter().getView(target == 0 ? 1 : 0, null, lv);
		ImageView head = (ImageView) row.findViewById(R.id.head);
		head.setImageBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		lv.getAdapter().getView(target, row, lv);
		return head;
	}

	/** The cloud function answers with an error. */
	private static void down(String function) {
		// Code 1 and a fixed message; only the throw matters to the screens.
		Backend.define(function, params -> { throw new AVException(1, "down"); });
	}

	/** The loading ended on the retry block. */
	private static void assertRetryBlock(Activity a) {
		assertFalse(dialogShowing());
		assertTrue(seen(a, R.id.btn_try_again));
	}

	/** With the address list failing, the location bar's loading ends with a message. */
	private static void assertAddressFailureEndsTheLoading(Activity a) {
		// The function fails only from here on, after the screen's list request has already run,
		// so only the bar's address request fails.
		down("getUserAddressList");
		click(a, R.id.location_layout_edi);
		assertFalse(dialogShowing());
		assertEquals("获取地址失败", toast());
	}

	@Test
	public void failedListOrAddressRequestsEndTheLoading() {
		down("getEngineerList");
		MainActivity m = openTab();
		assertRetryBlock(m);
		assertAddressFailureEndsTheLoading(m);
	}

	@Test
	public void olderTabEndsTheLoadingOnFailuresAndRetries() {
		down("getEngineerList");
		EngineerListFragment tab = olderTab();
		// The fragment loads only when refrenshData is called, and idle() lets the failure settle
		// before the assertions.
		tab.refrenshData();
		idle();
		Activity host = tab.getActivity();
		assertRetryBlock(host);

		// Reset brings back a working list, so a retry on the same host shows the list again
		// before the address failure is checked.
		Backend.reset(); // the list answers again
		Backend.signIn(U1);
		click(host, R.id.btn_try_again);
		assertTrue(seen(host, R.id.engineer_lv));
		assertAddressFailureEndsTheLoading(host);
	}

	@Test
	public void addressPickedBeforeAnyLoadInACityWithoutEngineers() {
		// With no engineers and the first load skipped while offline, the address result becomes
		// the tab's first load; the list must then be seen even though it is empty.
		Backend.rows("Engineer").clear();
		network(false);
		MainActivity m = openTab();
		network(true);
		click(m, R.id.location_layout_edi);
		ShadowActivity.IntentForResult set = shadowOf(m).getNextStartedActivityForResult();
		shadowOf(m).receiveResult(set.intent, Activity.RESULT_OK, new Intent().putExtra("id", "a2")
				.putExtra("address", "海淀区中关村大街27号").putExtra("addressDetail", "中关大厦502")
				.putExtra("latitude", 39.9834).putExtra("longitude", 116.3164));
		idle();
		assertTrue(seen(m, R.id.engineer_lv));
		assertEquals("", rows(m, R.id.engineer_lv));
	}

	@Test
	public void rowsReboundForAnEngineerWithoutAHeadUrlShowTheDefaultHead() {
		// The head record has a null URL, so each of the three lists must reset a recycled row's
		// photo to the default head.
		Backend.set("Engineer", "e1", "head", new AVFile(null)); // 张伟's head record has no URL
		MainActivity m = openTab();
		assertEquals(R.drawable.defult_head, resId(rebound((ListView) m.findViewById(R.id.engineer_lv), "张伟")));

		EngineerListFragment tab = olderTab();
		tab.refrenshData();
		idle();
		ListView older = (ListView) tab.getView().findViewById(R.id.engineer_lv);
		assertEquals(R.drawable.defult_head, resId(rebound(older, "张伟")));

		// The other-engineers screen takes the current engineer, the candidate ids and the booking
		// coordinates as extras.
		Activity other = start(OrderInfoOtherEngineerActivity.class, new Intent().putExtra("engineerId", "e2")
				.putStringArrayListExtra("id", new ArrayList<String>(Arrays.asList("e1", "e2")))
				.putExtra("latitude", 39.9087).putExtra("longitude", 116.4605));
		assertEquals(R.drawable.defult_head, resId(rebound((ListView) other.findViewById(R.id.engineer_list), "张伟")));
	}
}
