/*
 * Drives the booking flow against the seeded backend. It starts from the two entry forms,
 * OrderInfoActivity with the engineer chosen first and OrderInfoActivityNew with the product
 * chosen first. From there it runs through the time picker, the other-engineer list and the coupon
 * chooser to the commit screens and the order detail screens. Screens chain through helpers:
 * answer runs the screen a form started for a result with that same intent, lets the test act on
 * it, and then hands its result back. toCommit and submit build on answer to reach and finish the
 * commit screen. The totals asserted are traced from the seed: p1's grade prices, option o1 at 20,
 * the 30 night fee and u1's balance of 200.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.model.Option;
import com.lanvora.gfxiong.model.OrderPriceInfo;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.coupon.ChooseCouponActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivityNew;
import com.lanvora.gfxiong.ui.order.OrderInfoCommitActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoCommitActivityNew;
import com.lanvora.gfxiong.ui.order.OrderInfoOtherEngineerActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoTimeActivityNew;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCreatedActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailFailActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailPaidActivity;
import com.lanvora.gfxiong.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Issue 8: the booking forms, time slots, other engineer, coupons, confirm and pay. */
public class BookingTest extends AppTestCase {
	/**
	 * The sign-in name of the seeded user u1, whose balance and coupons the price checks rely on.
	 */
	private static final String USER = "13800000001";

	// ---- helpers ----

	/** Runs the main looper on past delayed work (the time grid fills after 180 ms). */
	private static void later() {
		// idleFor moves the fake clock 500 ms ahead and runs every task that falls due on the way.
		// The plain idle() would leave the 180 ms grid fill pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The screen the caller started for a result: runs it, lets act work on it, hands its result back. */
	private static <T extends Activity> T answer(Activity caller, Class<T> cls, Consumer<T> act) {
		// next consumes the started intent, so each answer call uses up exactly one start. The
		// class check catches a form that opened the wrong screen.
		Intent started = next(caller);
		assertEquals(cls.getName(), started.getComponent().getClassName());
		T screen = start(cls, started);
		act.accept(screen);
		// A screen that never set a result hands back RESULT_CANCELED with a null intent, which is
		// Robolectric's default. That lets the tests cover backing out as well.
		shadowOf(caller).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		return screen;
	}

	/** The time cell "HH:mm" of day tab day in the time picker, after that tab was tapped. */
	private static TextView slot(Activity picker, int day, String time) {
		((RadioGroup) picker.findViewById(R.id.tab_content)).getChildAt(day).performClick();
		// The grid for the tapped day fills only after a delay.
		later();
		ViewPager pager = (ViewPager) picker.findViewById(R.id.month_Pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			ViewGroup grid = (ViewGroup) page.findViewById(R.id.time_gv);
			// The pager also keeps neighbouring pages as children. Only the page whose left edge
			// equals currentItem × width is the one shown, so for item 1 on a 1080-pixel pager
			// only the page at 1080 is searched. Because the check sits in the loop condition,
			// other pages are skipped at once.
			for (int k = 0; page.getLeft() == pager.getCurrentItem() * pager.getWidth() && k < grid.getChildCount(); k++) {
				TextView cell = (TextView) grid.getChildAt(k).findViewById(R.id.freetime_time);
				if (cell.getText().toString().equals(time)) {
					return cell;
				}
			}
		}
		// fail throws, so the return after it only satisfies the compiler.
		fail("no slot " + time);
		return null;
	}

	/** Scrolls the list until its last row (the footer) shows, as a fling would. */
	private static void toEnd(ListView list) {
		// The loop ends once the last adapter position, the loading footer, is on screen. Each
		// half-page scroll is followed by later() so that layout and any delayed loads run.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
			later();
		}
	}

	/** Opens the time row of a booking form and picks day/time in the real picker. */
	private static OrderInfoTimeActivityNew pickTime(Activity form, int day, String time) {
		// The form refuses to open the picker without an address. Callers reach this point with an
		// address already chosen by default or by hand.
		click(form, R.id.layout_appoint_time);
		return answer(form, OrderInfoTimeActivityNew.class, picker -> {
			slot(picker, day, time).performClick();
			click(picker, R.id.submit);
		});
	}

	/** The options of product p1 as the product screens send them, o1 (热敷加强, 20) chosen. */
	private static ArrayList<Option> options() {
		// Each Option is built from a map holding only its id. Only o1 is marked selected, which
		// adds 20 to the engineer-first totals.
		ArrayList<Option> options = new ArrayList<Option>();
		for (String id : new String[] {"o1", "o2"}) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", id);
			Option option = new Option(map);
			option.setSelected(id.equals("o1"));
			options.add(option);
		}
		return options;
	}

	private static ArrayList<Integer> prices() {
		// Index i holds the price of grade i. With this list the default grade costs 129, gaoji
		// 159 and teji 199, as the product-first tests assert.
		return new ArrayList<Integer>(Arrays.asList(99, 129, 159, 199));
	}

	/** What EngineerDetailActivity sends to OrderInfoActivity: e1 (特级, star 3), p1 × 1. */
	private static Intent engineerFirst() {
		// engineerStar 3 selects the 199 price and multiplier 1 books one person, so one order of
		// p1 with o1 costs 219 before fees and balance.
		Intent intent = new Intent();
		intent.putExtra("options", options());
		intent.putExtra("productId", "p1");
		intent.putIntegerArrayListExtra("productPrice", prices());
		intent.putExtra("engineerId", "e1");
		intent.putExtra("multiplier", 1);
		intent.putExtra("engineerStar", 3);
		return intent;
	}

	/** What ProductDetailActivityNew sends to OrderInfoActivityNew for p1. */
	private static Intent productFirst() {
		Intent intent = new Intent();
		intent.putExtra("options", new ArrayList<Option>());
		intent.putExtra("productId", "p1");
		intent.putIntegerArrayListExtra("productPrice", prices());
		// productFlag marks the product-first path. The options list is empty, so no option is
		// added to these prices.
		intent.putExtra("productFlag", true);
		return intent;
	}

	/** The engineer-first form for e1 (p1 + 热敷加强) tomorrow at time, up to the commit screen. */
	private static OrderInfoCommitActivityNew toCommit(String time) {
		// Signs in here because callers may reach this point right after resetApp. Day tab 1 is
		// tomorrow, and a 10:00 slot ends before the night fee starts, giving 199 + 20 − 200 = 19.
		Backend.signIn(USER);
		OrderInfoActivity form = start(OrderInfoActivity.class, engineerFirst());
		pickTime(form, 1, time);
		((EditText) form.findViewById(R.id.contact)).setText("王先生");
		click(form, R.id.btn_next);
		Intent commit = next(form);
		assertEquals(OrderInfoCommitActivityNew.class.getName(), commit.getComponent().getClassName());
		return start(OrderInfoCommitActivityNew.class, commit);
	}

	/**
	 * Submits the commit screen. When it opens the payment stand-in, that answers payResult (for
	 * "success" the test marks the new order paid, as the provider would). The next screen's intent.
	 */
	private static Intent submit(OrderInfoCommitActivityNew commit, String payResult) {
		// Runs AsyncTask work on the calling thread, so the order creation finishes inside the
		// click and next() sees the following screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(commit, R.id.commit_and_pay);
		Intent started = next(commit);
		// started is null when the commit is blocked. It is the detail screen directly when the
		// balance pays everything, which is why paymentOutcomes passes null as the pay result.
		if (started != null && WXPayEntryActivity.class.getName().equals(started.getComponent().getClassName())) {
			// The answer is set before the payment screen starts, because that screen reads it as
			// it runs.
			WXPayEntryActivity.answerNextWith(payResult);
			if ("success".equals(payResult)) {
				// The order is marked paid before the result comes back, so the commit screen's
				// check on the order already sees it paid.
				Backend.markOrderPaid(lastOrderId());
			}
			shadowOf(commit).receiveResult(started, Activity.RESULT_OK,
					shadowOf(start(WXPayEntryActivity.class, started)).getResultIntent());
			idle();
			// After the payment result, the commit screen starts the order detail screen that
			// matches the outcome.
			started = next(commit);
		}
		return started;
	}

	private static String lastOrderId() {
		List<Map<String, Object>> orders = Backend.rows("Order");
		// Takes the newest row as the one just created, as the callers use it right after a single
		// commit.
		return (String) orders.get(orders.size() - 1).get("objectId");
	}

	/** Stands in for the contacts app: every phone row is 李四, 13500000005. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are the contacts provider's display name and its data1 column, which
			// holds the phone number for phone rows. The query ignores its uri, projection and
			// selection, so any lookup gets this single row.
			MatrixCursor cursor = new MatrixCursor(new String[] {"display_name", "data1"});
			cursor.addRow(new Object[] {"李四", "13500000005"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---- jobs ----

	/** Job 1: the order form, engineer first, from an empty address to the commit screen. */
	@Test
	public void orderForm() {
		Backend.signIn(USER);
		// The copy is kept because clearing the list Backend.rows returns empties the table
		// itself. The user therefore has no address when the form opens.
		List<Map<String, Object>> addresses = new ArrayList<Map<String, Object>>(Backend.rows("UserAddress"));
		Backend.rows("UserAddress").clear();
		OrderInfoActivity form = start(OrderInfoActivity.class, engineerFirst());
		assertEquals("13800000001", text(form, R.id.phone));
		assertFalse(form.findViewById(R.id.phone).isEnabled());

		// Without an address the time row only warns, animates the address row and starts nothing.
		click(form, R.id.layout_appoint_time);
		assertEquals("请先选择服务地址", toast());
		assertNotNull(form.findViewById(R.id.address).getAnimation());
		assertNull(next(form));

		Backend.rows("UserAddress").addAll(addresses);
		click(form, R.id.layout_address);
		UserAddressSetActivity set = answer(form, UserAddressSetActivity.class, screen -> {
			((ListView) screen.findViewById(R.id.addressList)).performItemClick(null, 0, 0);
			idle();
		});
		assertTrue(set.getIntent().getBooleanExtra("fromLocation", false));
		assertEquals("地址：朝阳区建国路88号SOHO现代城A座1201", text(form, R.id.address));

		// The slot 21:30 with a 60-minute service ends at 22:30, which is past 22:00, so the night
		// fee applies.
		OrderInfoTimeActivityNew picker = pickTime(form, 1, "21:30");
		assertEquals("e1", picker.getIntent().getStringExtra("engineerId"));
		assertEquals("服务时间：明天21:30-22:30", text(form, R.id.appoint_time));

		// Booking for someone else unlocks the phone field and offers the address book.
		click(form, R.id.btn_appoint_others);
		assertTrue(form.findViewById(R.id.phone).isEnabled());
		assertEquals(View.VISIBLE, form.findViewById(R.id.btn_address_book).getVisibility());
		click(form, R.id.btn_address_book);
		Intent pick = next(form);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("vnd.android.cursor.dir/phone_v2", pick.getType());
		// The provider is registered before the pick result arrives, so the form's query on the
		// returned data URI finds it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		assertEquals("13500000005", text(form, R.id.phone));
		assertEquals("李四", text(form, R.id.contact));

		((EditText) form.findViewById(R.id.contact)).setText("");
		click(form, R.id.btn_next);
		assertEquals("请输入联系人", toast());
		((EditText) form.findViewById(R.id.contact)).setText("李四");
		((EditText) form.findViewById(R.id.remark)).setText("带按摩床");
		click(form, R.id.btn_next);
		// The night-fee confirmation appears instead of the next screen. Its negative button is
		// the one that goes on to the commit screen.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("30元夜间服务费"));
		assertNull(next(form));
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent commit = next(form);
		assertEquals(OrderInfoCommitActivityNew.class.getName(), commit.getComponent().getClassName());
		assertTrue(commit.getBooleanExtra("otherOrder", false));
		OrderPriceInfo price = (OrderPriceInfo) commit.getSerializableExtra("orderPriceInfo");
		// 199 (特级) + 20 (热敷加强) + 30 (night fee) − 200 balance
		assertEquals(49d, price.getResult(), 0.001);
	}

	/** Job 2: OrderInfoActivityNew's grades and people count set the price and clear the time; a time brings the engineer. */
	@Test
	public void productFirstForm() {
		Backend.signIn(USER);
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, productFirst());
		// With one person at the default grade the price is 129. Choosing gaoji with three people
		// gives 3 × 159 = 477.
		assertEquals("129元", text(form, R.id.price));
		click(form, R.id.gaoji_text);
		click(form, R.id.order_multiplier_add);
		click(form, R.id.order_multiplier_add);
		click(form, R.id.order_multiplier_add);
		assertEquals("3", text(form, R.id.order_multiplier));
		assertEquals("477元", text(form, R.id.price));

		OrderInfoTimeActivityNew picker = pickTime(form, 1, "10:00");
		// The picker receives the gaoji grade as star 2 and the count of 3. The engineer it brings
		// back is shown with its distance.
		assertEquals(2, picker.getIntent().getIntExtra("engineerStar", 0));
		assertEquals(3, picker.getIntent().getIntExtra("multiplier", 0));
		assertEquals(View.VISIBLE, form.findViewById(R.id.layout_engineers).getVisibility());
		assertEquals("李娜", text(form, R.id.engineer_name));
		assertEquals("4.3km", text(form, R.id.engineer_distance));

		// Changing the grade gives 3 × 199 = 597 and drops the chosen time and engineer, since
		// they were for the old grade.
		click(form, R.id.teji_text);
		assertEquals("597元", text(form, R.id.price));
		assertEquals("请选择服务时间", text(form, R.id.appoint_time));
		assertEquals(View.GONE, form.findViewById(R.id.layout_engineers).getVisibility());
		click(form, R.id.order_multiplier_remove);
		click(form, R.id.order_multiplier_remove);
		click(form, R.id.order_multiplier_remove);
		// After three removes from 3, the price equals one teji share, so the count stops at one
		// person.
		assertEquals("199元", text(form, R.id.price));
	}

	/** Job 3: the time picker's day tabs, free slots only, the night-fee notice and its result. */
	@Test
	public void timePicker() {
		Backend.signIn(USER);
		Intent intent = new Intent();
		intent.putExtra("productId", "p1");
		intent.putExtra("period", 60);
		intent.putExtra("engineerStar", 2);
		intent.putExtra("multiplier", 1);
		intent.putExtra("productFlag", true);
		intent.putExtra("latitude", 39.9087);
		intent.putExtra("longitude", 116.4605);
		// These are the extras the forms send. later lets the first day's grid fill.
		OrderInfoTimeActivityNew picker = start(OrderInfoTimeActivityNew.class, intent);
		later();
		RadioGroup tabs = (RadioGroup) picker.findViewById(R.id.tab_content);
		assertEquals(8, tabs.getChildCount());
		String labels = screenText(picker);
		assertTrue(labels, labels.contains("今天\n") && labels.contains("明天\n") && labels.contains("后天\n"));

		slot(picker, 1, "14:00").performClick(); // e2, the only 高级 engineer near, has an order then
		click(picker, R.id.submit);
		assertEquals("请选择时间", toast());
		// The night-fee notice lives in the page that holds the grid. Three getParent steps lead
		// from the cell through its item and the grid to that page.
		View notice = slot(picker, 1, "21:30");
		notice.performClick();
		TextView taxi = (TextView) ((View) notice.getParent().getParent().getParent()).findViewById(R.id.taxi);
		assertEquals("服务结束时间超过晚上10点,需加收30元夜间服务费", taxi.getText().toString());
		slot(picker, 1, "10:00").performClick();
		// A slot that ends before 22:00 hides the notice again.
		assertEquals(View.GONE, ((View) taxi.getParent()).getVisibility());
		click(picker, R.id.submit);

		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 10);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		tomorrow.set(Calendar.MILLISECOND, 0);
		// appointTime is tomorrow at 10:00 local time with zero seconds. The end time is the start
		// plus the 60-minute period.
		assertEquals(tomorrow.getTimeInMillis(), result.getLongExtra("appointTime", 0));
		assertEquals("10:00", result.getStringExtra("appointStartTime"));
		assertEquals("11:00", result.getStringExtra("appointEndTime"));
		assertEquals("明天", result.getStringExtra("appointDay"));
		assertEquals(Arrays.asList("e2"), result.getStringArrayListExtra("id"));
	}

	/** Job 4: the other engineers free then, 10 a page; the head's preview chooses one. */
	@Test
	public void otherEngineer() {
		Backend.signIn(USER);
		for (int i = 1; i <= 11; i++) {
			// Each clone copies e2's row, so it shares e2's grade. It gets its own id, order
			// count, text and a point further north by 0.05 + 0.005 × i degrees, so the clones
			// sort after e2 by distance.
			Map<String, Object> engineer = new HashMap<String, Object>(Backend.row("Engineer", "e2"));
			engineer.put("objectId", "x" + i);
			engineer.put("name", "技师" + i);
			engineer.put("orderCount", i);
			engineer.put("desc", "简介" + i);
			engineer.put("location", new AVGeoPoint(39.9087 + 0.05 + 0.005 * i, 116.4605));
			Backend.insert("Engineer", engineer);
		}
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, productFirst());
		click(form, R.id.gaoji_text);
		pickTime(form, 1, "10:00");
		assertEquals("李娜", text(form, R.id.engineer_name));
		click(form, R.id.layout_other_engineer);
		answer(form, OrderInfoOtherEngineerActivity.class, other -> {
			ListView list = (ListView) other.findViewById(R.id.engineer_list);
			// The list of ids covers e2 plus the 11 clones.
			assertEquals(12, other.getIntent().getStringArrayListExtra("id").size());
			assertEquals(11, list.getCount()); // 10 engineers and the loading footer
			toEnd(list);
			// scrollListBy does not report scroll states to the listener, so the test sends the
			// idle state itself to trigger the next-page load.
			other.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			later();
			assertEquals(13, list.getCount()); // all 12 and the footer
			toEnd(list);
			View row = null;
			// The loop looks only at rows currently laid out, which is why the list was scrolled
			// to its end first.
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
				if (name != null && "技师10".equals(name.getText().toString())) {
					row = list.getChildAt(i);
				}
			}
			// Tapping the head opens a preview popup. Its commit button finishes the screen with
			// that engineer's id.
			row.findViewById(R.id.head).performClick();
			View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
			assertEquals("技师10", ((TextView) popup.findViewById(R.id.name)).getText().toString());
			assertEquals("已服务10单", ((TextView) popup.findViewById(R.id.orderCount)).getText().toString());
			assertEquals("简介10", ((TextView) popup.findViewById(R.id.service_address)).getText().toString());
			assertTrue(((TextView) popup.findViewById(R.id.location)).getText().toString().endsWith("km"));
			popup.findViewById(R.id.btn_commit).performClick();
			assertEquals("x10", shadowOf(other).getResultIntent().getStringExtra("engineerId"));
		});
		assertEquals("技师10", text(form, R.id.engineer_name));
	}

	/** Job 5: fees and totals, balance and coupon exclusive, a coupon recalculates, unpaid → Created. */
	@Test
	public void confirmAndPay() {
		OrderInfoCommitActivityNew commit = toCommit("10:00");
		// 199 (特级) + 20 (热敷加强) − 200 balance
		assertEquals("19.00元", text(commit, R.id.total_price));
		String shown = screenText(commit);
		assertTrue(shown, shown.contains("会员卡支付\n-¥200\n") && shown.contains("热敷加强\n¥20\n"));
		// The balance is applied by default, and a coupon cannot be combined with it, so the
		// coupon row only shows a dialog.
		assertTrue(commit.findViewById(R.id.mLayoutBalanceInfo).isSelected());
		click(commit, R.id.choose_coupon);
		assertEquals("使用会员卡不能同时使用优惠券哦",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(next(commit));

		click(commit, R.id.mLayoutBalanceInfo);
		assertFalse(commit.findViewById(R.id.mLayoutBalanceInfo).isSelected());
		// Dropping the balance gives the full 219. The first coupon, 50 off, then brings it to
		// 169.
		assertEquals("219.00元", text(commit, R.id.total_price));
		click(commit, R.id.choose_coupon);
		answer(commit, ChooseCouponActivity.class, chooser -> ((ListView) chooser.findViewById(R.id.coupon_lv))
				.performItemClick(null, 0, 0)); // 会员回馈券, 50 off from 200
		assertEquals("会员回馈券", text(commit, R.id.coupon_title));
		assertEquals("169.00元", text(commit, R.id.total_price));

		click(commit, R.id.wx_info);
		// A cancelled payment leaves the order created and unpaid (state 1) with coupon c2. The
		// contact is saved inside the order's address information.
		Intent created = submit(commit, "cancel");
		assertEquals(OrderDetailCreatedActivity.class.getName(), created.getComponent().getClassName());
		Map<String, Object> order = Backend.row("Order", created.getStringExtra("orderId"));
		assertEquals(1, order.get("state"));
		assertEquals("c2", order.get("coupon"));
		assertEquals("王先生", ((Map<?, ?>) order.get("addressInfomation")).get("contact"));
		assertTrue(screenText(start(OrderDetailCreatedActivity.class, created)).contains("待支付"));
	}

	/** Job 6: the order's usable coupons, the chosen one ticked; a redeemed code joins them; a pick returns 24. */
	@Test
	public void chooseCoupon() {
		// With the balance at zero, the form picks the coupon itself when it reaches the commit
		// screen.
		Backend.set("_User", "u1", "balance", 0);
		OrderInfoCommitActivityNew commit = toCommit("10:00"); // no balance: the form applies the best coupon
		assertEquals("会员回馈券", text(commit, R.id.coupon_title));
		click(commit, R.id.choose_coupon);
		ChooseCouponActivity chooser = answer(commit, ChooseCouponActivity.class, screen -> {
			ListView list = (ListView) screen.findViewById(R.id.coupon_lv);
			assertEquals(2, list.getCount());
			assertTrue(list.getChildAt(0).findViewById(R.id.coupon_radio).isSelected());
			assertFalse(list.getChildAt(1).findViewById(R.id.coupon_radio).isSelected());
			((EditText) screen.findViewById(R.id.coupon_code)).setText("NOPE");
			click(screen, R.id.coupon_commit);
			assertEquals("优惠码无效", toast());
			((EditText) screen.findViewById(R.id.coupon_code)).setText("KFX2015");
			click(screen, R.id.coupon_commit);
			later();
			assertEquals(3, list.getCount());
			assertEquals("活动兑换券", ((TextView) list.getChildAt(1).findViewById(R.id.coupon_title)).getText().toString());
			list.performItemClick(null, 1, 1);
		});
		assertEquals(24, shadowOf(chooser).getResultCode());
		assertEquals("c5", shadowOf(chooser).getResultIntent().getStringExtra("couponId"));
		assertEquals("活动兑换券", text(commit, R.id.coupon_title));
		assertEquals("189.00元", text(commit, R.id.total_price));
	}

	/** Job 5's other ends: paid in full by balance, paid through the provider, failed, blocked. */
	@Test
	public void paymentOutcomes() {
		// Crediting 100 on top of the balance of 200 covers 219 in full. No payment screen opens,
		// so submit goes straight to the paid detail.
		Backend.creditBalance("u1", 100);
		OrderInfoCommitActivityNew commit = toCommit("10:00");
		assertEquals("0.00元", text(commit, R.id.total_price));
		Intent paid = submit(commit, null);
		assertEquals(OrderDetailPaidActivity.class.getName(), paid.getComponent().getClassName());
		assertEquals(2, Backend.row("Order", paid.getStringExtra("orderId")).get("state"));
		assertEquals(81, Backend.row("_User", "u1").get("balance")); // 300 − 219
		assertTrue(screenText(start(OrderDetailPaidActivity.class, paid)).contains("已支付"));

		// The remaining 81 of balance covers part of this order, and the provider pays the rest,
		// so the balance ends at 0.
		commit = toCommit("12:00"); // 219 − 81 left to pay
		click(commit, R.id.alipay_info);
		paid = submit(commit, "success");
		assertEquals(OrderDetailPaidActivity.class.getName(), paid.getComponent().getClassName());
		assertEquals(0, Backend.row("_User", "u1").get("balance"));

		commit = toCommit("14:00");
		// The block is set after the commit screen is reached, so the check happens at submit
		// time. No order row may be added and no screen may start.
		Backend.set("_User", "u1", "isBlock", true);
		int orders = Backend.rows("Order").size();
		click(commit, R.id.wx_info);
		assertNull(submit(commit, "fail"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("限制下单"));
		assertEquals(orders, Backend.rows("Order").size());
		Backend.set("_User", "u1", "isBlock", false);
		Intent failed = submit(commit, "fail");
		assertEquals(OrderDetailFailActivity.class.getName(), failed.getComponent().getClassName());
		assertEquals(1, Backend.row("Order", failed.getStringExtra("orderId")).get("state"));
		assertTrue(screenText(start(OrderDetailFailActivity.class, failed)).contains("支付失败"));
	}

	/** The grade buttons show the product's levels (p4: 高级, 特级); the time and the engineer follow the level shown. */
	@Test
	public void gradeButtonsFollowTheLevels() {
		Backend.signIn(USER);
		Intent intent = productFirst();
		intent.putExtra("productId", "p4");
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, intent);
		// p4 has two levels, so the buttons show the product's own level names and prices instead
		// of a fixed set. The engineer that is found matches the level shown.
		assertEquals("高级", text(form, R.id.zhongji_text));
		assertEquals("109元", text(form, R.id.price));
		pickTime(form, 1, "10:00");
		assertEquals("李娜", text(form, R.id.engineer_name)); // e2, 高级
		click(form, R.id.gaoji_text);
		assertEquals("特级", text(form, R.id.gaoji_text));
		assertEquals("129元", text(form, R.id.price));
		pickTime(form, 1, "10:00");
		assertEquals("张伟", text(form, R.id.engineer_name)); // e1, 特级
	}

	/** Prices parse where the device writes decimals with a comma. */
	@Test
	public void pricesUnderACommaLocale() {
		Locale locale = Locale.getDefault();
		// Under this locale decimals are written with a comma. The finally block restores the
		// default so that later tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			OrderPriceInfo price = (OrderPriceInfo) toCommit("10:00").getIntent().getSerializableExtra("orderPriceInfo");
			assertEquals(19d, price.getResult(), 0.001); // 199 + 20 − 200 balance
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Job 6: coupons that arrive after the empty or the offline block hide that block. */
	@Test
	public void couponsArrivingHideTheEmptyAndOfflineBlocks() {
		Backend.set("_User", "u1", "balance", 0);
		// Marking both coupons as state 2 leaves none usable, so the chooser opens on its empty
		// block.
		Backend.set("Coupon", "c1", "state", 2);
		Backend.set("Coupon", "c2", "state", 2);
		OrderInfoCommitActivityNew commit = toCommit("10:00");
		click(commit, R.id.choose_coupon);
		Intent choose = next(commit);
		ChooseCouponActivity chooser = start(ChooseCouponActivity.class, choose);
		assertTrue(chooser.findViewById(R.id.my_coupon_no_coupon).isShown());
		((EditText) chooser.findViewById(R.id.coupon_code)).setText("KFX2015");
		click(chooser, R.id.coupon_commit);
		assertEquals(1, ((ListView) chooser.findViewById(R.id.coupon_lv)).getCount());
		assertFalse(chooser.findViewById(R.id.my_coupon_no_coupon).isShown());

		// Clearing the active network makes a new chooser open on its offline block. Restoring it
		// and pressing try again loads the coupon redeemed above.
		ConnectivityManager cm = (ConnectivityManager) commit.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// start does not consume the intent, so the same one can open a second chooser.
		chooser = start(ChooseCouponActivity.class, choose);
		assertTrue(chooser.findViewById(R.id.no_network).isShown());
		shadowOf(cm).setActiveNetworkInfo(online);
		click(chooser, R.id.btn_try_again);
		assertFalse(chooser.findViewById(R.id.no_network).isShown());
		assertEquals(1, ((ListView) chooser.findViewById(R.id.coupon_lv)).getCount());
	}

	/** A picked slot keeps its picked look when the grid binds its cell again. */
	@Test
	public void pickedSlotKeepsItsLookWhenTheGridRebindsIt() {
		Backend.signIn(USER);
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, productFirst());
		click(form, R.id.layout_appoint_time);
		answer(form, OrderInfoTimeActivityNew.class, picker -> {
			TextView cell = slot(picker, 1, "10:00");
			cell.performClick();
			View item = (View) cell.getParent();
			GridView grid = (GridView) item.getParent();
			// Passing the cell's own item as the convert view rebinds that same view, as the grid
			// does when it recycles. The picked colour must survive the rebind.
			grid.getAdapter().getView(grid.getPositionForView(item), item, grid);
			assertEquals(picker.getResources().getColor(R.color.lignt_green), cell.getCurrentTextColor());
		});
	}

	/** Issue 22: a failed price or failed or empty engineer fetch closes the loading dialog; an empty one keeps no engineer. */
	@Test
	public void failedOrEmptyAnswersCloseTheDialog() {
		Backend.signIn(USER);
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, productFirst());
		pickTime(form, 1, "10:00");
		((EditText) form.findViewById(R.id.contact)).setText("王先生");
		// A thrown exception and a failure answer from Backend.fail reach different callbacks, and
		// both must close the dialog.
		Backend.define("createOrderDryRun", params -> { throw new AVException(1, "down"); });
		click(form, R.id.btn_next);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Backend.define("getEngineerInfoList", params -> Backend.fail(1, "暂无技师"));
		pickTime(form, 1, "11:00");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, form.findViewById(R.id.layout_engineers).getVisibility());
		click(form, R.id.btn_next);
		assertEquals("没有符合的技师，请重新选择时间", toast());
		// The older form is fed the product-first extras plus a grade and count, so it takes the
		// same engineer fetch.
		Activity old = start(OrderInfoActivity.class, productFirst().putExtra("engineerStar", 2).putExtra("multiplier", 1));
		pickTime(old, 1, "10:00");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Backend.define("getEngineerInfoList", params -> { throw new AVException(1, "down"); });
		pickTime(form, 1, "12:00");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		pickTime(old, 1, "12:00");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		start(OrderInfoOtherEngineerActivity.class, new Intent().putStringArrayListExtra("id", new ArrayList<String>(Arrays.asList("e2")))
				.putExtra("engineerId", "e2"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// reset also signs the user out, hence the new sign-in. A deleted e1 makes the server
		// refuse the engineer-first form's price request.
		Backend.reset();
		Backend.signIn(USER);
		Backend.set("Engineer", "e1", "isDelete", true); // the server refuses the engineer
		start(OrderInfoActivity.class, engineerFirst());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Issue 22: a slot picked on one day is dropped when another day is shown; a failed load leaves the picker open. */
	@Test
	public void timePickerDropsTheSlotOfAnotherDayAndSurvivesAFailedLoad() {
		Backend.signIn(USER);
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, productFirst());
		click(form, R.id.layout_appoint_time);
		answer(form, OrderInfoTimeActivityNew.class, picker -> {
			// Switching to another day after picking must drop the pick, so submit refuses and
			// sets no result.
			slot(picker, 1, "10:00").performClick();
			((RadioGroup) picker.findViewById(R.id.tab_content)).getChildAt(2).performClick();
			later();
			click(picker, R.id.submit);
			assertEquals("请选择时间", toast());
			assertNull(shadowOf(picker).getResultIntent());
		});
		Backend.define("getFreeTime", params -> { throw new AVException(1, "down"); });
		click(form, R.id.layout_appoint_time);
		answer(form, OrderInfoTimeActivityNew.class, picker -> assertFalse(ShadowDialog.getLatestDialog().isShowing()));
	}

	/**
	 * Issues 22, 28: backing out of the payment screen leaves the commit button working, on both
	 * confirm screens; it pays the order already made, with the balance choice changed since.
	 */
	@Test
	public void backingOutOfPaymentLetsTheUserPayTheSameOrder() {
		OrderInfoCommitActivityNew twin = toCommit("12:00");
		// Both confirm screens get the same intent, retargeted with setClass.
		Activity old = start(OrderInfoCommitActivity.class, new Intent(twin.getIntent()).setClass(twin, OrderInfoCommitActivity.class));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity[] screens = {toCommit("10:00"), old};
		// The two screens use different ids for their balance rows.
		int[] balanceRows = {R.id.mLayoutBalanceInfo, R.id.choose_balance};
		for (int i = 0; i < screens.length; i++) {
			click(screens[i], R.id.wx_info);
			click(screens[i], R.id.commit_and_pay);
			Intent pay = next(screens[i]);
			assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
			String orderId = lastOrderId();
			int orders = Backend.rows("Order").size();
			// The first commit creates the order with part paid by balance, because balance is on
			// by default.
			assertTrue(Backend.number(Backend.row("Order", orderId).get("balancePay")) > 0);
			shadowOf(screens[i]).receiveResult(pay, Activity.RESULT_CANCELED, null);
			idle();
			// After backing out, the balance is turned off and the commit repeated. The same order
			// is reused, with no new row, and its balance share drops to zero.
			click(screens[i], balanceRows[i]);
			click(screens[i], R.id.commit_and_pay);
			assertEquals(WXPayEntryActivity.class.getName(), next(screens[i]).getComponent().getClassName());
			assertEquals(orders, Backend.rows("Order").size());
			assertEquals(0d, Backend.number(Backend.row("Order", orderId).get("balancePay")), 0);
		}
	}

	/** Issue 22: each grade shows its own price when the product's prices are not in ascending order. */
	@Test
	@SuppressWarnings("unchecked")
	public void gradePricesStayWithTheirGrades() {
		Backend.signIn(USER);
		((Map<String, Object>) Backend.row("Product", "p1").get("displayConfig")).put("price", new ArrayList<Integer>(Arrays.asList(99, 159, 129, 199)));
		OrderInfoActivityNew form = start(OrderInfoActivityNew.class, productFirst());
		assertEquals("159元", text(form, R.id.price));
		click(form, R.id.gaoji_text);
		assertEquals("129元", text(form, R.id.price));
	}
}
