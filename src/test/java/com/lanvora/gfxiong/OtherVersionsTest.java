/*
 * Drives the ui.order detail screens, the engineer-first time picker and confirm screen, and
 * OrderControl's slot rules under Robolectric, against the Backend rows the tests read and change.
 * Each test starts a screen with an order id extra and clicks its views. It then checks the intent
 * the screen starts next, the toast it shows, or the Order row's state afterwards. Payment is a
 * two-step handoff: await polls until the screen starts WXPayEntryActivity, then pay runs that
 * activity and feeds its result back to the waiting screen. signIn runs before every test, so each
 * screen starts with a signed-in Backend session.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.model.FreeTime;
import com.lanvora.gfxiong.model.FreeTimeItem;
import com.lanvora.gfxiong.model.Product;
import com.lanvora.gfxiong.ui.CommentActivity;
import com.lanvora.gfxiong.ui.order.AddOrderActivity;
import com.lanvora.gfxiong.ui.order.OrderControl;
import com.lanvora.gfxiong.ui.order.OrderDetailCancelActivity;
import com.lanvora.gfxiong.ui.order.OrderDetailCreatedActivity;
import com.lanvora.gfxiong.ui.order.OrderDetailFailActivity;
import com.lanvora.gfxiong.ui.order.OrderDetailLeaveActivity;
import com.lanvora.gfxiong.ui.order.OrderDetailPaidActivity;
import com.lanvora.gfxiong.ui.order.OrderDetailServiceActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoCommitActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoCommitActivityNew;
import com.lanvora.gfxiong.ui.order.OrderInfoTimeActivity;
import com.lanvora.gfxiong.ui.order.OrderInfoTimeActivityNew;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The screens of other versions (issue 12): the old order screens of package ui.order, the old
 * time picker and the old confirm screen.
 */
public class OtherVersionsTest extends AppTestCase {

	/**
	 * Runs before each test, so every screen and every Order row written below belong to a
	 * signed-in session.
	 */
	@Before
	public void signIn() {
		Backend.signIn("13800000001");
	}

	/**
	 * Only the orderId extra is set; the detail screens look their order up by it.
	 */
	private static Intent order(String orderId) {
		return new Intent().putExtra("orderId", orderId);
	}

	/** Waits for the next started activity (AsyncTasks run off the main thread). */
	private static Intent await(Activity a) throws InterruptedException {
		// Returns null if nothing was started within the whole wait.
		Intent next = null;
		// Polls up to 400 times at 50 ms, about 20 seconds. Each round runs the main looper so
		// work posted back from the background task gets delivered.
		for (int i = 0; i < 400 && next == null; i++) {
			Thread.sleep(50);
			idle();
			next = next(a);
		}
		return next;
	}

	/** Runs the payment stand-in on the request and hands its answer back to the caller. */
	private static void pay(Activity a, Intent request) {
		// setup drives WXPayEntryActivity through create, start and resume. The result it set is
		// then delivered to the requesting screen under the same request intent, so the screen's
		// result handling matches it.
		ActivityController<WXPayEntryActivity> c = Robolectric.buildActivity(WXPayEntryActivity.class, request).setup();
		shadowOf(a).receiveResult(request, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		// Flushes the main looper so the screen's reaction, such as a toast, a poll or a dialog,
		// has run before the caller asserts.
		idle();
	}

	private static int state(String orderId) {
		// Going through Number accepts whichever numeric type the row stores. The tests read 1 for
		// an order still awaiting payment and -1 after a cancel.
		return ((Number) Backend.row("Order", orderId).get("state")).intValue();
	}

	@Test
	public void oldCreatedShowsPaysUnpaidAndCancels() throws Exception {
		OrderDetailCreatedActivity a = start(OrderDetailCreatedActivity.class, order("o1"));
		assertTrue(text(a, R.id.orderDetail_id).endsWith("o1"));
		assertEquals("朝阳区建国路88号SOHO现代城A座1201", text(a, R.id.orderDetail_adress));
		assertEquals("(1人)", text(a, R.id.orderDetail_multiplier));

		// A payment method is picked before pay is pressed. The pay request is started from a
		// background task, hence await rather than next.
		a.findViewById(R.id.order_pay_wx).performClick();
		a.findViewById(R.id.btn_pay).performClick();
		Intent request = await(a);
		assertEquals(WXPayEntryActivity.class.getName(), request.getComponent().getClassName());
		// The charge extra arrives empty and the payment run answers with a cancel, so the toast
		// reports it and the order keeps state 1.
		assertEquals("", request.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
		pay(a, request);
		assertEquals("取消支付", toast());
		assertEquals(1, state("o1"));

		// Cancel asks for confirmation first. Here the dialog's negative button is the one that
		// carries it out: the row moves to -1 and the cancelled screen opens for the same id.
		click(a, R.id.btn_cancel);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(-1, state("o1"));
		Intent cancelled = next(a);
		assertEquals(OrderDetailCancelActivity.class.getName(), cancelled.getComponent().getClassName());
		assertEquals("o1", cancelled.getStringExtra("orderId"));
	}

	@Test
	public void oldCancelPaidLeaveServiceShowTheirOrdersAndRenew() {
		Activity cancel = start(OrderDetailCancelActivity.class, order("o6"));
		assertTrue(text(cancel, R.id.orderDetail_id).endsWith("o6"));
		Activity leave = start(OrderDetailLeaveActivity.class, order("o3"));
		assertEquals("海淀区中关村大街27号中关大厦502", text(leave, R.id.orderDetail_adress));

		OrderDetailServiceActivity service = start(OrderDetailServiceActivity.class, order("o4"));
		assertTrue(text(service, R.id.orderDetail_id).endsWith("o4"));
		click(service, R.id.btn_comment);
		Intent comment = next(service);
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("o4", comment.getStringExtra("orderId"));

		// A whole total shows with the yuan sign and no fraction. The phone button dials, and
		// btn_addOrder opens the renewal form.
		OrderDetailPaidActivity paid = start(OrderDetailPaidActivity.class, order("o2"));
		assertEquals("¥298", text(paid, R.id.orderDetail_pay));
		click(paid, R.id.btn_phone);
		assertEquals(Intent.ACTION_DIAL, next(paid).getAction());
		click(paid, R.id.btn_addOrder);
		Intent renew = next(paid);
		assertEquals(AddOrderActivity.class.getName(), renew.getComponent().getClassName());

		// The renewal form started with the paid screen's intent shows o2's people count, 2.
		AddOrderActivity add = start(AddOrderActivity.class, renew);
		assertEquals("2", text(add, R.id.order_multiplier));
		// Counting rows around the commit proves exactly one Order row is added. The new row has
		// state 1 and opens in the created screen under its new id.
		int orders = Backend.rows("Order").size();
		click(add, R.id.order_commit);
		Intent created = next(add);
		assertEquals(OrderDetailCreatedActivity.class.getName(), created.getComponent().getClassName());
		String newId = created.getStringExtra("orderId");
		assertEquals(orders + 1, Backend.rows("Order").size());
		assertEquals(1, state(newId));
		Activity shown = start(OrderDetailCreatedActivity.class, created);
		assertTrue(text(shown, R.id.orderDetail_id).endsWith(newId));
	}

	@Test
	public void oldFailPaysAgainInOldCreated() {
		// pay_again reopens the created screen for the same order so it can be paid once more.
		Activity fail = start(OrderDetailFailActivity.class, order("o1"));
		click(fail, R.id.pay_again);
		Intent again = next(fail);
		assertEquals(OrderDetailCreatedActivity.class.getName(), again.getComponent().getClassName());
		Activity created = start(OrderDetailCreatedActivity.class, again);
		assertTrue(text(created, R.id.orderDetail_id).endsWith("o1"));
	}

	@Test
	public void oldRenewalOfARenewedOrderOnlyWarns() {
		// The first renewal of o2 commits a new order. A second renewal attempt of o2 only shows
		// the add_order_warn toast and starts nothing.
		Activity add = start(AddOrderActivity.class, next(startPaidAndRenew()));
		click(add, R.id.order_commit);
		assertEquals(OrderDetailCreatedActivity.class.getName(), next(add).getComponent().getClassName());
		Activity paid = startPaidAndRenew();
		assertEquals(paid.getString(R.string.add_order_warn), toast());
		assertNull(next(paid));
	}

	/**
	 * Returns the paid screen so the caller can read either the intent it started or the toast it
	 * showed.
	 */
	private static Activity startPaidAndRenew() {
		Activity paid = start(OrderDetailPaidActivity.class, order("o2"));
		click(paid, R.id.btn_addOrder);
		return paid;
	}

	/**
	 * The engineer-first booking form starts the old time picker and the old confirm screen with the
	 * intents it builds for their newer twins.
	 */
	@Test
	public void oldTimePickerAndOldConfirmBookAsTheirTwins() {
		// The extras match what the engineer product screen sends: product, engineer, one person,
		// star 2 and the product's four prices.
		Intent i = new Intent().putExtra("productId", "p1").putExtra("engineerId", "e2").putExtra("multiplier", 1)
				.putExtra("engineerStar", 2).putIntegerArrayListExtra("productPrice", new ArrayList<Integer>(Arrays.asList(99, 129, 159, 199)));
		OrderInfoActivity form = start(OrderInfoActivity.class, i);
		click(form, R.id.layout_appoint_time);
		Intent toTime = next(form);
		assertEquals(OrderInfoTimeActivityNew.class.getName(), toTime.getComponent().getClassName());

		// The form targets the New twins. Retargeting the very same intent at the older classes
		// checks that they accept identical extras.
		Activity time = start(OrderInfoTimeActivity.class, new Intent(toTime).setClass(form, OrderInfoTimeActivity.class));
		// time_two_info selects the second day, which comes back as the appointDay 明天.
		click(time, R.id.time_two_info);
		GridView grid = (GridView) time.findViewById(R.id.time_gv);
		int slot = 0;
		// Scans for the first slot in state 1, the bookable state in the slot rules test below.
		// The loop relies on at least one such slot existing; otherwise getItem runs past the
		// adapter.
		while (((FreeTimeItem) grid.getAdapter().getItem(slot)).getState() != 1) {
			slot++;
		}
		grid.performItemClick(null, slot, slot);
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
		assertEquals("明天", shadowOf(time).getResultIntent().getStringExtra("appointDay"));
		// Delivers the picker's result to the form under the form's original request, as the
		// system would on return.
		shadowOf(form).receiveResult(toTime, Activity.RESULT_OK, shadowOf(time).getResultIntent());
		idle();

		((EditText) form.findViewById(R.id.contact)).setText("王先生");
		click(form, R.id.btn_next);
		Intent toCommit = next(form);
		assertEquals(OrderInfoCommitActivityNew.class.getName(), toCommit.getComponent().getClassName());
		// The confirm screen is opened the same way, from the form's intent retargeted at the
		// older class.
		Activity commit = start(OrderInfoCommitActivity.class, new Intent(toCommit).setClass(form, OrderInfoCommitActivity.class));
		int orders = Backend.rows("Order").size();
		// commit_and_pay stores one new Order row and opens detail.OrderDetailPaidActivity. That
		// is a different class from the ui.order one imported above.
		click(commit, R.id.commit_and_pay);
		assertEquals(orders + 1, Backend.rows("Order").size());
		Intent paid = next(commit);
		assertEquals(com.lanvora.gfxiong.ui.order.detail.OrderDetailPaidActivity.class.getName(), paid.getComponent().getClassName());
		// The stored appointTime must equal, to the millisecond, the appointTime long the picker
		// returned.
		Object appointTime = Backend.row("Order", paid.getStringExtra("orderId")).get("appointTime");
		assertEquals(shadowOf(time).getResultIntent().getLongExtra("appointTime", 0), ((Date) appointTime).getTime());
	}

	/**
	 * True only while the latest dialog exists and is still showing; a dismissed dialog counts as
	 * not shown.
	 */
	private static boolean dialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** Started without network, the screens' buttons act on the order id they were given. */
	@Test
	public void oldDetailButtonsWorkBeforeTheOrderLoaded() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info the screens never fetch their orders, so each button has
		// only the id from its intent to act on.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity cancel = start(OrderDetailCancelActivity.class, order("o6"));
		// While offline, btn_again on the cancelled screen starts nothing.
		click(cancel, R.id.btn_again);
		assertNull(next(cancel));

		// Index i pairs an order id with the screen that shows it. On each screen, renew must open
		// the renewal form directly, with no dialog in between.
		String[] renewed = { "o3", "o2", "o4" };
		Class<?>[] screens = { OrderDetailLeaveActivity.class, OrderDetailPaidActivity.class, OrderDetailServiceActivity.class };
		for (int i = 0; i < screens.length; i++) {
			Activity a = start(screens[i].asSubclass(Activity.class), order(renewed[i]));
			click(a, R.id.btn_addOrder);
			assertFalse(dialogShown());
			assertEquals(AddOrderActivity.class.getName(), next(a).getComponent().getClassName());
		}
		Activity service = start(OrderDetailServiceActivity.class, order("o4"));
		click(service, R.id.btn_comment);
		assertEquals("o4", next(service).getStringExtra("orderId"));

		// Pay shows no dialog while the order is unloaded, but cancel still confirms, updates the
		// row and moves to the cancelled screen.
		Activity created = start(OrderDetailCreatedActivity.class, order("o1"));
		click(created, R.id.btn_pay);
		assertFalse(dialogShown());
		click(created, R.id.btn_cancel);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(-1, state("o1"));
		assertEquals(OrderDetailCancelActivity.class.getName(), next(created).getComponent().getClassName());
	}

	@Test
	public void oldCreatedPayWithoutAMethodAsksForOne() {
		// Storing -1 as the last pay type leaves no method chosen, so pay stops at a toast instead
		// of a dialog.
		PSConfig.getInstance(RuntimeEnvironment.getApplication()).setLastPayType(-1);
		Activity a = start(OrderDetailCreatedActivity.class, order("o1"));
		click(a, R.id.btn_pay);
		assertFalse(dialogShown());
		assertEquals("请选择支付方式", toast());
	}

	/** The payment screen reports success but the server never marks the order paid. */
	@Test
	public void oldCreatedStopsPollingAnOrderLeftUnpaid() throws Exception {
		// Built through a controller so the screen can later be paused, stopped and destroyed in
		// order.
		ActivityController<OrderDetailCreatedActivity> c = Robolectric.buildActivity(OrderDetailCreatedActivity.class, order("o1")).setup();
		idle();
		OrderDetailCreatedActivity a = c.get();
		// The next payment run reports success while the row stays unpaid, so the screen keeps
		// polling the order.
		WXPayEntryActivity.answerNextWith("success");
		a.findViewById(R.id.btn_pay).performClick();
		pay(a, await(a));
		// Advancing the main looper by a minute lets every scheduled poll run out. The screen then
		// gives up with the failure toast and leaves no dialog open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(dialogShown());
		assertEquals("支付失败", toast());

		WXPayEntryActivity.answerNextWith("success");
		a.findViewById(R.id.btn_pay).performClick();
		pay(a, await(a));
		shadowOf(Looper.getMainLooper()).runOneTask(); // a poll, whose answer comes after the screen closed
		a.finish();
		// Destroying the screen while a poll answer is pending must not leave work behind.
		c.pause().stop().destroy();
		idle();
		// Zero means no task is left queued on the main looper, so the late answer scheduled no
		// further poll.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	/** An order total of 298.5 yuan shows its fraction. */
	@Test
	public void oldDetailsShowTheTotalsFraction() {
		// A whole 298 shows as ¥298 in an earlier test; writing 298.5 checks that the fraction is
		// kept, not rounded away.
		Backend.set("Order", "o2", "pay", 298.5);
		assertEquals("¥298.5", text(start(OrderDetailPaidActivity.class, order("o2")), R.id.orderDetail_pay));
	}

	/** Issue 22: the renewal's payable is price × people less the coupon, before and after a coupon is picked. */
	@Test
	public void oldRenewalPayableCountsThePeople() {
		AddOrderActivity add = start(AddOrderActivity.class, next(startPaidAndRenew()));
		// 149 per person times 2 people gives 298.
		assertEquals("¥149*2=298", text(add, R.id.order_price));
		assertEquals("¥248", text(add, R.id.order_pay)); // 会员回馈券, 50 off
		click(add, R.id.order_choose_coupon);
		// Returns coupon c1 at position 1 with result code 24, as the coupon list would on return.
		shadowOf(add).receiveResult(next(add), 24, new Intent().putExtra("couponId", "c1").putExtra("position", 1));
		idle();
		assertEquals("¥278", text(add, R.id.order_pay)); // 新用户专享券, 20 off
	}

	/** Issue 22: the old slot rules: a booking may not run past the day's last slot nor over a booked one. */
	@Test
	public void oldSlotRulesStopAtTheDayEndAndBookedSlots() {
		// A 60-minute service plus 30 minutes reserve needs 90 minutes from its start.
		Product product = new Product();
		product.setPeriod(60);
		product.setReserveTime(30);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		day.set(Calendar.HOUR_OF_DAY, 21);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		FreeTime late = new FreeTime();
		late.setStartTime(day.getTime());
		late.put("interval", 30);
		late.put("slice", new ArrayList<Integer>(Arrays.asList(1, 1, 1, 1, 1))); // 21:00 .. 23:00
		// getFreeTimeItem yields one slot list per FreeTime day; get(0) is tomorrow's list for one
		// person.
		List<FreeTimeItem> slots = OrderControl.getInstance().getFreeTimeItem(Arrays.asList(late), product, 1).get(0);
		// Starting at 21:00, 21:30 or 22:00 leaves room for 90 minutes within the five slices.
		// Starting at 22:30 or 23:00 would overrun the day's end, so those slots come back as
		// state 4.
		assertEquals(Arrays.asList(1, 1, 1, 4, 4), Arrays.asList(slots.get(0).getState(), slots.get(1).getState(),
				slots.get(2).getState(), slots.get(3).getState(), slots.get(4).getState()));

		// Reuses tomorrow's date, moved to 10:00, for hand-built slots that are 30 minutes apart.
		day.set(Calendar.HOUR_OF_DAY, 10);
		List<FreeTimeItem> items = new ArrayList<FreeTimeItem>();
		for (int state : new int[] {1, 1, 1, 1, 0, 1, 1}) { // 10:00 .. 13:00, booked at 12:00
			FreeTimeItem item = new FreeTimeItem();
			item.setDate(day.getTime());
			item.setState(state);
			items.add(item);
			day.add(Calendar.MINUTE, 30);
		}
		// free from 10:00 until the booking at 12:00: one person (60 + 30 reserve), not the evening's long run
		assertEquals(1, OrderControl.getInstance().getMaxMultiplier(30, items, items.get(0).getDate(), product));
	}
}
