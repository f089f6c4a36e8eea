/*
 * Exercises the orders tab of MainActivity, MyOrderActivity, the per-state order detail screens,
 * cancel, later payment and comment, against the Backend store seeded with u1's seven orders
 * listed in ROWS. Lists are driven through helpers: drag sends one synthetic touch gesture so a
 * list pages at its end or refreshes at its top, rows counts only data rows, and row opens data
 * row i while skipping the header at position 0. Failure paths swap a cloud function with
 * Backend.define and restore it with Backend.reset, after which the older orders and the sign-in
 * are set up again. Channel payments wait in payWithStandIn for WXPayEntryActivity and feed its
 * result back.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.ui.CommentActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.coupon.ChooseCouponActivity;
import com.lanvora.gfxiong.ui.engineer.EngineerDetailActivity;
import com.lanvora.gfxiong.ui.order.MyOrderActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCancelActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailCreatedActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailFailActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailLeaveActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailPaidActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailServiceActivity;
import com.lanvora.gfxiong.ui.order.detail.OrderDetailSuccessActivity;
import com.lanvora.gfxiong.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Issue 9: the orders tab, my orders, the order state screens, cancel, pay later and comment. */
public class OrdersTest extends AppTestCase {

	/** Seed rows of u1 as the list shows them, newest first: (orderId, state label). */
	private static final String[][] ROWS = {{"o1", "待支付"}, {"o3", "已出发"}, {"o2", "已支付"}, {"o4", "服务中"},
			{"o6", "已取消"}, {"o5", "已完成"}, {"o7", "已完成"}};

	@Test
	public void ordersTabListsNewestFirstPagesOnScrollAndRefreshesOnPull() {
		// Seven seeded orders plus five older copies make 12, more than the first page of 10.
		addOlderOrders(5);
		MainActivity main = ordersTab();
		ListView list = (ListView) main.findViewById(R.id.order_lv);
		assertEquals(10, rows(list));
		String screen = screenText(main);
		// o1 awaiting payment must come before o3 (departed), matching ROWS' newest-first order;
		// each row reads state, engineer, item and action.
		assertTrue(screen, screen.indexOf("待支付\n李娜\n全身推拿x1\n立即支付") < screen.indexOf("已出发\n王强\n足疗x1\n等待完成"));

		// A negative step moves the finger up, scrolling toward the end; the first drag reaches it
		// and the second passes it to load the next page, which brings the remaining 2.
		drag(list, -150); // to the end of the page
		drag(list, -150); // and on past it
		assertEquals(12, rows(list));
		// With all 12 loaded, a further page request finds nothing and only toasts, leaving 12
		// rows.
		drag(list, -150);
		assertEquals("没有更多数据了", toast());
		assertEquals(12, rows(list));

		// After o1 is set to state 2 in the store, scrolling to the top and pulling down with a
		// positive step must reload the first page of 10 with o1 now shown as paid.
		Backend.setOrderState("o1", 2);
		list.setSelection(0);
		idle();
		drag(list, 150);
		assertEquals(10, rows(list));
		assertTrue(screenText(main).startsWith("我的订单\n已支付\n李娜\n全身推拿x1\n等待完成"));
	}

	@Test
	public void ordersTabShowsItsOwnRetryBlockOfflineAndItsEmptyBlock() {
		Backend.signIn("13800000001");
		MainActivity main = start(MainActivity.class);
		// Opening the engineer tab first puts a second no_network block in the view tree; looking
		// up from the orders list's parent keeps these checks on the orders tab's own block.
		click(main, R.id.bottom_engineer_list); // a tab with its own no-network block, opened first
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the orders tab opens on its retry block; the saved NetworkInfo
		// restores the connection afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(main, R.id.bottom_order_list);
		View orders = (View) main.findViewById(R.id.order_lv).getParent(); // the tab's own view
		assertTrue(orders.findViewById(R.id.no_network).isShown());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Removes u1's orders so the retry returns nothing and the empty block with its text must
		// replace the retry block.
		for (Iterator<Map<String, Object>> it = Backend.rows("Order").iterator(); it.hasNext(); ) {
			if ("u1".equals(it.next().get("user"))) {
				it.remove();
			}
		}
		orders.findViewById(R.id.btn_try_again).performClick();
		idle();
		assertFalse(orders.findViewById(R.id.no_network).isShown());
		assertTrue(orders.findViewById(R.id.no_order).isShown());
		assertTrue(screenText(main).contains("暂无订单"));
	}

	@Test
	public void myOrdersListsOnItsOwnAndPagesOnScroll() {
		addOlderOrders(5);
		Backend.signIn("13800000001");
		MyOrderActivity a = start(MyOrderActivity.class);
		ListView list = (ListView) a.findViewById(R.id.myOrder_lv);
		// This list has no header, so only footers are subtracted; after a full page of 10 the
		// footer reads as still loading.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("正在加载…", footer(list)); // a full page: more may follow
		drag(list, -150);
		assertEquals(12, list.getAdapter().getCount() - list.getFooterViewsCount());
		drag(list, -150);
		// With 12 rows loaded, another drag switches the footer to the no-more text.
		assertEquals("没有更多了", footer(list));

		// Position 0 here is o1 itself, opening its created-state screen.
		list.performItemClick(null, 0, 0);
		Intent intent = next(a);
		assertEquals(OrderDetailCreatedActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("o1", intent.getStringExtra("orderId"));
	}

	@Test
	public void myOrdersAskAFailedPageAgain() {
		addOlderOrders(5);
		Backend.signIn("13800000001");
		MyOrderActivity a = start(MyOrderActivity.class);
		ListView list = (ListView) a.findViewById(R.id.myOrder_lv);
		// The page request made by the next drag throws; the later drag must ask for that page
		// again rather than treat the failure as the end.
		Backend.define("getOrderList", params -> { throw new AVException(1, "down"); });
		drag(list, -150);
		Backend.reset(); // the function answers again
		addOlderOrders(5);
		Backend.signIn("13800000001");
		drag(list, -150);
		// The retried page brings the 2 remaining older orders, giving 12.
		assertEquals(12, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	@Test
	public void rowOpensTheScreenOfItsStateWithTheOrder() {
		MainActivity main = ordersTab();
		// screens and shown run parallel to ROWS: the screen class and status line each row must
		// open; both done orders open the success screen.
		Class<?>[] screens = {OrderDetailCreatedActivity.class, OrderDetailLeaveActivity.class,
				OrderDetailPaidActivity.class, OrderDetailServiceActivity.class, OrderDetailCancelActivity.class,
				OrderDetailSuccessActivity.class, OrderDetailSuccessActivity.class};
		String[] shown = {"订单已提交，请尽快完成支付", "技师已出发，请耐心等待", "订单已支付，技师会按时上门",
				"服务进行中，本次服务120分钟", "订单已取消", "服务已完成，感谢您的信任", "服务已完成，感谢您的信任"};
		for (int i = 0; i < ROWS.length; i++) {
			Intent intent = row(main, i);
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(ROWS[i][0], intent.getStringExtra("orderId"));
			assertTrue(intent.getBooleanExtra("myOrder", false));
			// Every row's intent carries orderId, myOrder=true and appointTime as a Date.
			assertTrue(intent.getSerializableExtra("appointTime") instanceof Date);
			Activity detail = open(intent);
			String screen = screenText(detail);
			// Label and status line must be adjacent in the screen text, and order_id must show
			// the row's own id.
			assertTrue(screen, screen.contains(ROWS[i][1] + "\n" + shown[i]));
			assertEquals(ROWS[i][0], text(detail, R.id.order_id));
		}
		// Row 6 is o7, done and commented, so its comment block shows the grade label followed by
		// the text.
		Activity success = open(row(main, 6));
		assertTrue(success.findViewById(R.id.my_comment).isShown());
		assertEquals("中评 整体不错，就是来得稍晚。", text(success, R.id.order_comment));
		// Row 3 is o4, in service; its detail shows engineer, item and count, contact and address,
		// then 129.0x2=¥258.0, a ¥20 extra and the total ¥278.0.
		String service = screenText(open(row(main, 3)));
		assertTrue(service, service.contains("赵敏\n全身推拿\n2\n"));
		assertTrue(service, service.contains("李女士\n13600000003\n朝阳区建国路88号SOHO现代城A座1201"));
		assertTrue(service, service.contains("129.0x2=¥258.0\n热敷加强\n¥20\n¥278.0"));
	}

	@Test
	public void payNowWithTheCardSettlesInFullAndOpensPaid() {
		MainActivity main = ordersTab();
		((ListView) main.findViewById(R.id.order_lv)).getChildAt(1).findViewById(R.id.btn_action).performClick();
		Intent intent = next(main);
		assertEquals("o1", intent.getStringExtra("orderId"));
		Activity created = open(intent);
		// The card is in use here and covers the full 159, so 0.0 remains to pay.
		assertEquals("¥0.0", text(created, R.id.total_price)); // the card (balance 200) covers 159

		// While the card is in use, choosing a coupon only shows an alert and starts nothing.
		click(created, R.id.choose_coupon);
		assertEquals("使用会员卡不能同时使用优惠券哦", message());
		assertNull(next(created));

		// Paying by card needs no channel: o1 goes to state 2 and the balance drops from 200 by
		// 159 to 41.
		click(created, R.id.btn_pay);
		Intent paid = next(created);
		assertEquals(OrderDetailPaidActivity.class.getName(), paid.getComponent().getClassName());
		assertEquals(2, Backend.row("Order", "o1").get("state"));
		assertEquals(41, Backend.row("_User", "u1").get("balance"));
		assertTrue(screenText(open(paid)).contains("已支付\n订单已支付，技师会按时上门"));
	}

	@Test
	public void payByChannelUsesThePaymentStandInAndItsVerdict() throws Exception {
		Backend.signIn("13800000001");
		Activity created = created("o1");
		// With the card off the full 159.0 shows; picking the first coupon in ChooseCouponActivity
		// and passing its result back lowers it by 20 to 139.0.
		click(created, R.id.choose_balance); // card off: coupons may be chosen
		assertEquals("¥159.0", text(created, R.id.total_price));
		click(created, R.id.choose_coupon);
		Intent choose = next(created);
		ChooseCouponActivity chooser = start(ChooseCouponActivity.class, choose);
		ListView coupons = (ListView) chooser.findViewById(R.id.coupon_lv);
		coupons.performItemClick(null, 0, 0);
		shadowOf(created).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
		assertEquals("新用户专享券", text(created, R.id.coupon_title));
		assertEquals("¥139.0", text(created, R.id.total_price));

		// The first channel payment has no queued answer, ends in the cancel toast and leaves o1
		// at state 1 with the screen open.
		click(created, R.id.wx_info);
		click(created, R.id.btn_pay);
		payWithStandIn(created); // answers "cancel"
		assertEquals("取消支付", toast());
		assertFalse(created.isFinishing());
		assertEquals(1, Backend.row("Order", "o1").get("state"));

		// Here success is answered but o1 is never marked paid in the store, so the fail screen
		// opens instead of paid; its pay_again leads back to created with the same orderId.
		WXPayEntryActivity.answerNextWith("success"); // said, but the provider never marks it paid
		click(created, R.id.btn_pay);
		payWithStandIn(created);
		Intent fail = next(created);
		assertEquals(OrderDetailFailActivity.class.getName(), fail.getComponent().getClassName());
		Activity failed = open(fail);
		click(failed, R.id.pay_again);
		Intent again = next(failed);
		assertEquals(OrderDetailCreatedActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("o1", again.getStringExtra("orderId"));

		// On the reopened screen the card is turned off again before choosing the channel; this
		// time o1 is marked paid before the result arrives, so paid opens and the state is 2.
		created = open(again);
		click(created, R.id.choose_balance);
		click(created, R.id.wx_info);
		click(created, R.id.btn_pay);
		WXPayEntryActivity.answerNextWith("success");
		Backend.markOrderPaid("o1");
		payWithStandIn(created);
		assertEquals(OrderDetailPaidActivity.class.getName(), next(created).getComponent().getClassName());
		assertEquals(2, Backend.row("Order", "o1").get("state"));
	}

	@Test
	public void cancelAsksThenCancelsOnceAndBookAgainOpensTheEngineer() {
		Backend.signIn("13800000001");
		Activity created = created("o1");
		// Both screens load o1 before either cancels, so the second one later tries to cancel an
		// order already cancelled.
		Activity stale = created("o1");
		click(created, R.id.btn_top_operation);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否取消订单", message());
		// After confirming, o1 goes to state -1, a toast confirms, and the screen finishes after
		// starting the cancelled screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "确定"
		idle();
		assertEquals("您的订单已取消", toast());
		assertEquals(-1, Backend.row("Order", "o1").get("state"));
		Intent cancelled = next(created);
		assertTrue(created.isFinishing());

		click(stale, R.id.btn_top_operation); // the same order again, from a screen opened before
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The stale screen's cancel must fail with a retry toast and stay open.
		assertEquals("未能取消订单，请重试", toast());
		assertFalse(stale.isFinishing());

		Activity cancel = open(cancelled);
		assertTrue(screenText(cancel).contains("已取消\n订单已取消\n李娜\n全身推拿"));
		assertTrue(cancel.findViewById(R.id.btn_top_operation).isShown());
		assertEquals("再次预约", text(cancel, R.id.btn_top_operation));
		// The cancelled screen's top button reads rebook and opens EngineerDetailActivity for o1's
		// engineer e2, passed in the toengnnerinfo extra.
		click(cancel, R.id.btn_top_operation);
		Intent book = next(cancel);
		assertEquals(EngineerDetailActivity.class.getName(), book.getComponent().getClassName());
		assertEquals("e2", book.getStringExtra("toengnnerinfo"));
	}

	@Test
	public void commentSendsGradeAndTextCompletesTheOrderAndSuccessShowsIt() {
		MainActivity main = ordersTab();
		Activity service = open(row(main, 3));
		// The in-service screen's operation button opens CommentActivity for o4, filled with
		// engineer and item.
		click(service, R.id.btn_operation);
		Intent intent = next(service);
		assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("o4", intent.getStringExtra("orderId"));
		CommentActivity comment = start(CommentActivity.class, intent);
		assertEquals("赵敏", text(comment, R.id.comment_name));
		assertEquals("全身推拿", text(comment, R.id.comment_title));

		// An empty comment is refused and nothing is written to EngineerComment.
		click(comment, R.id.btn_send_comment);
		assertEquals("评论不能为空", toast());
		assertNull(Backend.find("EngineerComment", "order", "o4"));

		// Picking comment_middel yields grade 2; typing text must hide the hint.
		click(comment, R.id.comment_middel);
		((TextView) comment.findViewById(R.id.comment_content)).setText("准时，手法不错");
		assertFalse(comment.findViewById(R.id.comment_hint).isShown());
		click(comment, R.id.btn_send_comment);
		assertEquals("评价成功", toast());
		// Sending stores grade, engineer e4 and order, moves o4 to state 5 and opens the success
		// screen with status 5, which shows the new comment after its grade label.
		Map<String, Object> stored = Backend.find("EngineerComment", "order", "o4");
		assertEquals(2, stored.get("grade"));
		assertEquals("e4", stored.get("engineer"));
		assertEquals(5, Backend.row("Order", "o4").get("state"));
		Intent success = next(comment);
		assertEquals(OrderDetailSuccessActivity.class.getName(), success.getComponent().getClassName());
		assertEquals(5, success.getIntExtra("status", 0));
		Activity shown = open(success);
		String done = screenText(shown);
		assertTrue(done, done.contains("已完成\n服务已完成，感谢您的信任"));
		assertTrue(shown.findViewById(R.id.my_comment).isShown());
		assertEquals("中评 准时，手法不错", text(shown, R.id.order_comment));
	}

	@Test
	public void phoneButtonsStartTheDialerWithTheServiceNumber() {
		MainActivity main = ordersTab();
		// Every state screen's phone button dials the same service number.
		for (int i = 0; i < ROWS.length; i++) {
			Activity screen = open(row(main, i));
			click(screen, R.id.btn_phone);
			Intent dial = next(screen);
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:4000000000", dial.getDataString());
		}
		// The fail screen is started directly, since no seed row lists it.
		Activity fail = start(OrderDetailFailActivity.class, new Intent().putExtra("orderId", "o1"));
		click(fail, R.id.btn_phone);
		assertEquals("tel:4000000000", next(fail).getDataString()); // the servicePhoneNumber config
	}

	@Test
	public void backGoesToMyOrdersFromPushToMainFromElsewhereAndJustClosesFromTheList() {
		MainActivity main = ordersTab();
		Intent paid = row(main, 2);
		// Three copies of o2's paid intent: i=0 comes from a push, i=1 has neither flag and is
		// left with the back key, i=2 comes from the list with myOrder set.
		for (int i = 0; i < 3; i++) {
			Intent intent = new Intent(paid);
			intent.putExtra("myOrder", i == 2).putExtra("from_push", i == 0);
			Activity screen = open(intent);
			if (i == 1) {
				screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				click(screen, R.id.back);
			}
			// Back finishes the screen every time; from a push it opens MyOrderActivity keeping
			// from_push, otherwise MainActivity, and from the list nothing new.
			Intent back = next(screen);
			assertTrue(screen.isFinishing());
			if (i == 0) {
				assertEquals(MyOrderActivity.class.getName(), back.getComponent().getClassName());
				assertTrue(back.getBooleanExtra("from_push", false));
			} else if (i == 1) {
				assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
			} else {
				assertNull(back);
			}
		}
		// My orders opened from a push returns to MainActivity on back, still carrying from_push.
		MyOrderActivity list = start(MyOrderActivity.class, new Intent().putExtra("from_push", true));
		click(list, R.id.back);
		Intent back = next(list);
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("from_push", false));
	}

	@Test
	public void pullKeepsTheTabsStateAndAnEmptyAnswerEndsTheRefreshWithNoRows() {
		Backend.signIn("13800000001");
		MainActivity main = start(MainActivity.class);
		// The toorderfragment broadcast with state "5" switches the tab to its 2 done orders, o5
		// and o7.
		main.sendBroadcast(new Intent("toorderfragment").putExtra("state", "5"));
		idle();
		ListView list = (ListView) main.findViewById(R.id.order_lv);
		assertEquals(2, rows(list));
		// A pull to refresh must keep that filter rather than reload every state.
		drag(list, 150);
		assertEquals(2, rows(list)); // still the done orders only

		MainActivity all = ordersTab();
		ListView full = (ListView) all.findViewById(R.id.order_lv);
		// With every order gone the refresh comes back empty: no rows, the empty block shown, and
		// the header's progress bar hidden so the refresh has ended.
		Backend.rows("Order").clear();
		drag(full, 150);
		assertEquals(0, rows(full));
		assertTrue(all.findViewById(R.id.no_order).isShown());
		assertEquals(View.INVISIBLE, full.findViewById(R.id.xlistview_header_progressbar).getVisibility());
	}

	@Test
	public void aFailedPageStopsItsIndicatorAndIsAskedAgain() {
		addOlderOrders(5);
		MainActivity main = ordersTab();
		ListView list = (ListView) main.findViewById(R.id.order_lv);
		// With the page request failing, two drags leave 10 rows and the footer's progress bar
		// must be GONE, not left spinning.
		Backend.define("getOrderList", params -> { throw new AVException(1, "down"); });
		drag(list, -150);
		drag(list, -150);
		assertEquals(10, rows(list));
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());

		Backend.reset(); // the function answers again
		addOlderOrders(5);
		Backend.signIn("13800000001");
		// After the reset and new setup, the same two drags must ask for the page again and reach
		// 12.
		drag(list, -150);
		drag(list, -150);
		assertEquals(12, rows(list));
	}

	@Test
	public void rowButtonsActByTheirOwnOrderAfterRecycling() {
		MainActivity main = ordersTab();
		ListView list = (ListView) main.findViewById(R.id.order_lv);
		// Builds o1's row view, then reuses it for position 3, o2 (paid); the button must act for
		// o2 and start nothing, not as o1's pay button.
		View row = list.getAdapter().getView(1, null, list); // o1, waiting for payment
		list.getAdapter().getView(3, row, list).findViewById(R.id.btn_action).performClick(); // o2, paid
		assertNull(next(main));

		// A fresh view for position 5, o6 (cancelled), whose button rebooks with engineer e2.
		list.getAdapter().getView(5, null, list).findViewById(R.id.btn_action).performClick(); // o6, cancelled
		Intent again = next(main);
		assertEquals(EngineerDetailActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("e2", again.getStringExtra("toengnnerinfo"));
	}

	// ---- helpers ----

	/** u1 signed in, the main screen on its orders tab. */
	private static MainActivity ordersTab() {
		// Signs in on every call so the main screen loads u1's orders.
		Backend.signIn("13800000001");
		MainActivity main = start(MainActivity.class);
		click(main, R.id.bottom_order_list);
		return main;
	}

	/** Intent the orders tab starts for data row i (the list's header takes position 0). */
	private static Intent row(MainActivity main, int i) {
		((ListView) main.findViewById(R.id.order_lv)).performItemClick(null, i + 1, i + 1);
		return next(main);
	}

	private static int rows(ListView list) {
		// Data rows only: an adapter count of 12 with one header and one footer gives 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) {
		try {
			// Starts whatever activity class the intent names, so a test can follow an intent
			// without naming its target.
			return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Activity created(String orderId) {
		// myOrder=true marks the screen as opened from the list, where back just closes it.
		return start(OrderDetailCreatedActivity.class, new Intent().putExtra("orderId", orderId).putExtra("myOrder", true));
	}

	/** Copies of o7 (done), older than the seed's orders, so the list has more than a page. */
	private static void addOlderOrders(int n) {
		for (int k = 0; k < n; k++) {
			// Each copy drops o7's objectId so it is stored as a new row; createdAt goes back 30 +
			// k days, so k = 0 gives 30 days and k = 4 gives 34.
			Map<String, Object> order = new HashMap<String, Object>(Backend.row("Order", "o7"));
			order.remove("objectId");
			order.put("createdAt", new Date(System.currentTimeMillis() - (30 + k) * 86400000L));
			Backend.insert("Order", order);
		}
	}

	/** A finger drag on the view: down, five moves of step pixels, up. */
	private static void drag(View v, int step) {
		// Moves start at y = 400 in 5 steps, all with one downTime so the list reads one gesture;
		// with step -150 the finger ends at -350, 750 pixels up, and with 150 at 1150, pulling
		// down.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 400 + i * step, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 400 + 5 * step, 0));
		idle();
	}

	/** The text of the list's footer row. */
	private static String footer(ListView list) {
		// The footer is the adapter's last item, and its text is its last child.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		return ((TextView) footer.getChildAt(footer.getChildCount() - 1)).getText().toString();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Waits for the pay screen's background request to end and the payment stand-in to be started,
	 * runs the stand-in and hands its answer back.
	 */
	private static void payWithStandIn(Activity screen) throws InterruptedException {
		Intent pay = null;
		// Polls every 20 ms for up to 30 seconds, draining the main looper each time so the
		// background request's answer can start WXPayEntryActivity.
		for (long end = System.currentTimeMillis() + 30000; pay == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			idle();
			pay = next(screen);
		}
		assertEquals(WXPayEntryActivity.class.getName(), pay.getComponent().getClassName());
		// setup() runs the payment screen's full lifecycle; its result code and intent are then
		// handed back to the pay screen.
		WXPayEntryActivity provider = Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get();
		shadowOf(screen).receiveResult(pay, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
		idle();
	}

	@Test
	public void stateScreensCloseTheirDialogWhenTheOrderCannotBeLoaded() {
		MainActivity main = ordersTab();
		// For rows 1 to 4 the intent is taken first; the detail screen's load then meets a thrown
		// error, then an error answer, and each time its loading dialog must be closed, the second
		// also showing the answer's message.
		for (int i = 1; i < 5; i++) { // left, paid, in service, cancelled
			Intent intent = row(main, i);
			Backend.define("getOrderInfo", params -> { throw new AVException(1, "down"); });
			open(intent);
			assertFalse(ROWS[i][1], ShadowDialog.getLatestDialog().isShowing());
			Backend.define("getOrderInfo", params -> Backend.fail(1, "订单不存在"));
			open(intent);
			assertFalse(ROWS[i][1], ShadowDialog.getLatestDialog().isShowing());
			assertEquals("订单不存在", toast());
		}
	}

	@Test
	public void stateScreensShowTheProductTotalWithItsFraction() {
		MainActivity main = ordersTab();
		for (int i = 1; i < 6; i++) { // left, paid, in service, cancelled, done
			// Price is set to 12.25 and pay to price times multiplier, so with multiplier 2 the
			// line must read 12.25x2=¥24.5, keeping the fraction.
			int multiplier = ((Number) Backend.row("Order", ROWS[i][0]).get("multiplier")).intValue();
			Backend.set("Order", ROWS[i][0], "price", 12.25);
			Backend.set("Order", ROWS[i][0], "pay", 12.25 * multiplier);
			Activity detail = open(row(main, i));
			assertEquals("12.25x" + multiplier + "=¥" + 12.25 * multiplier, text(detail, R.id.product_price));
		}
	}

	@Test
	public void payTellsTheUserWhenThereAreNoPricesOrTheUpdateFails() {
		Backend.signIn("13800000001");
		// The card update throws, so paying by card must close the dialog, toast a network error
		// and open nothing.
		Backend.define("updateOrder::BalanceAndCoupon", params -> { throw new AVException(1, "down"); });
		Activity created = created("o1");
		click(created, R.id.btn_pay); // the card covers it
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("网络错误，请稍后再试", toast());
		assertNull(next(created));

		// Offline, the new screen has no prices, so a channel payment is refused with a toast
		// asking to book again.
		ConnectivityManager cm = (ConnectivityManager) created.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = created("o1"); // no prices asked for
		click(offline, R.id.wx_info);
		click(offline, R.id.btn_pay);
		assertEquals("请返回预约页面，重新预约", toast());
		assertNull(next(offline));
	}

	@Test
	public void commentSentBeforeTheOrderLoadsIsNotSent() {
		Backend.signIn("13800000001");
		// create() without start or resume leaves the order unloaded, so sending is refused with a
		// network error toast and nothing is stored.
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("orderId", "o4")).create().get(); // the order's answer not yet run
		((TextView) comment.findViewById(R.id.comment_content)).setText("准时，手法不错");
		comment.findViewById(R.id.btn_send_comment).performClick();
		assertEquals("网络错误，请稍后再试", toast());
		assertNull(Backend.find("EngineerComment", "order", "o4"));
	}
}
