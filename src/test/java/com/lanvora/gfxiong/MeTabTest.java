/*
 * Drives the app's "me" tab and the balance, charge, code-redeem, coupon and update screens it
 * leads to under Robolectric, with user u1 signed in before each test. Each test starts a screen,
 * clicks its views, then reads back the next intent the screen started, the latest toast, or rows
 * in the Backend store. Payment tests follow a fixed order: click pay, wait for the background
 * request to start WXPayEntryActivity for a result, optionally mark the Recharge row paid, then
 * run that screen and hand its result back to the charge screen.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.ui.DeclareActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.UpdateActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.ui.charge.AccountBalanceActivity;
import com.lanvora.gfxiong.ui.charge.ActivateCodeActivity;
import com.lanvora.gfxiong.ui.charge.ChargeActivity;
import com.lanvora.gfxiong.ui.coupon.MyCouponActivity;
import com.lanvora.gfxiong.util.Common;
import com.lanvora.gfxiong.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** Issue 10: the "me" tab and the screens it opens (user u1: balance 200, coupons c1-c4). */
public class MeTabTest extends AppTestCase {

	/**
	 * Runs before every test so each screen has a signed-in user; the balances checked below are
	 * read from the _User row u1.
	 */
	@Before
	public void signIn() {
		Backend.signIn("13800000001");
	}

	private static String opened(Activity a) {
		// Class name of the next intent the activity started, as returned by next().
		return next(a).getComponent().getClassName();
	}

	private static View row(ListView list, int i) {
		// Builds row i fresh from the adapter with no recycled view, so the result reflects
		// position i alone and does not depend on what the list has laid out.
		return list.getAdapter().getView(i, null, list);
	}

	private static String rowText(ListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	private static Object balance() {
		// Reads u1's balance straight from the Backend store, so tests check what was written, not
		// what a screen displays.
		return Backend.row("_User", "u1").get("balance");
	}

	/** Waits for the payment task (its POST fails off the main thread) to start the next screen. */
	private static IntentForResult awaitStartForResult(Activity a) throws InterruptedException {
		// Up to 300 rounds of draining the main looper and sleeping 20 ms, six seconds of sleep at
		// most; the request's answer reaches the main thread only when idle() runs, and only then
		// is the payment screen started.
		for (int i = 0; i < 300; i++) {
			idle();
			IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
			if (started != null) {
				return started;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("nothing started");
	}

	/** Runs the payment stand-in on the intent and hands its answer back to the payer. */
	private static void pay(Activity payer, IntentForResult payment) {
		// The charge screen must start the payment screen with request code 10; receiveResult
		// below answers that same intent.
		assertEquals(10, payment.requestCode);
		// create() alone runs the payment screen far enough to set its result from the answer it
		// was given.
		Activity screen = Robolectric.buildActivity(WXPayEntryActivity.class, payment.intent).create().get();
		// Delivers the payment screen's result code and intent to the charge screen as if it had
		// returned; idle() then lets the result handling and any follow-up request finish.
		shadowOf(payer).receiveResult(payment.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	@Test
	public void meTabRowsOpenTheirScreens() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.bottom_me);
		String screen = screenText(main);
		// Each row label must appear somewhere in the flattened screen text; the label is the
		// failure message, so a failure names the missing row.
		for (String row : new String[]{"会员卡余额", "我的优惠券", "服务地址", "检查更新"}) {
			assertTrue(row, screen.contains(row));
		}
		assertEquals("我的", text(main, R.id.title));
		click(main, R.id.vip);
		assertEquals(AccountBalanceActivity.class.getName(), opened(main));
		click(main, R.id.my_coupon);
		assertEquals(MyCouponActivity.class.getName(), opened(main));
		click(main, R.id.my_address);
		// The address screen is checked apart from the others because it must also carry
		// fromMe=true.
		Intent address = next(main);
		assertEquals(UserAddressSetActivity.class.getName(), address.getComponent().getClassName());
		assertTrue(address.getBooleanExtra("fromMe", false));
		click(main, R.id.update);
		assertEquals(UpdateActivity.class.getName(), opened(main));
	}

	@Test
	public void balanceShowsPackagesExplanationAndPhone() {
		AccountBalanceActivity a = start(AccountBalanceActivity.class);
		// 200 is u1's seeded balance, shown with a 元 suffix.
		assertEquals("200元", text(a, R.id.balance_price));
		ListView list = (ListView) a.findViewById(R.id.list);
		// Three charge packages are listed; row 0 shows the first one's price and its bonus.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("充500元", rowText(list, 0, R.id.charge_price_name));
		assertEquals("送50元", rowText(list, 0, R.id.charge_extra_price_name));
		click(a, R.id.btn_vip_explanation);
		Intent declare = next(a);
		assertEquals(DeclareActivity.class.getName(), declare.getComponent().getClassName());
		// The explanation screen receives its page address in the "id" extra, together with its
		// title.
		assertEquals("http://w.shop.example/wx/vip_intro", declare.getStringExtra("id"));
		assertEquals("会员卡说明", declare.getStringExtra("title"));
		click(a, R.id.btn_phone);
		Intent dial = next(a);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void rechargeUnpaidThenPaid() throws Exception {
		AccountBalanceActivity balance = start(AccountBalanceActivity.class);
		ListView list = (ListView) balance.findViewById(R.id.list);
		// Tapping package row 0 starts ChargeActivity for a result with request code 25 and the
		// package's objectId cp1.
		list.performItemClick(row(list, 0), 0, 0);
		IntentForResult charge = shadowOf(balance).getNextStartedActivityForResult();
		assertEquals(25, charge.requestCode);
		assertEquals("cp1", charge.intent.getStringExtra("objectId"));

		ChargeActivity c = start(ChargeActivity.class, charge.intent);
		assertEquals("500", text(c, R.id.cost));
		assertEquals("50", text(c, R.id.extra_money));
		// 750 is the balance the screen expects after paying: 200 current + 500 cost + 50 extra.
		assertEquals("750", text(c, R.id.balance));
		// The two channels are exclusive: choosing wx_info selects it and leaves alipay_info
		// unselected.
		click(c, R.id.wx_info);
		assertTrue(c.findViewById(R.id.wx_info).isSelected());
		assertFalse(c.findViewById(R.id.alipay_info).isSelected());

		// The first payment has no queued answer and ends in the cancel toast; the screen stays
		// open and the stored balance is still 200.
		click(c, R.id.btn_pay);
		pay(c, awaitStartForResult(c));
		assertEquals("取消支付", toast());
		assertFalse(c.isFinishing());
		assertEquals(200, balance());

		// Second payment: success is queued, and the newest Recharge row is marked paid before the
		// result is handed back, so the Backend already shows it paid when the charge screen
		// handles the result.
		WXPayEntryActivity.answerNextWith("success");
		click(c, R.id.btn_pay);
		IntentForResult payment = awaitStartForResult(c);
		List<Map<String, Object>> recharges = Backend.rows("Recharge");
		// The row just created by this click is last in the Recharge list, so size() - 1 picks it;
		// it must belong to u1.
		Map<String, Object> recharge = recharges.get(recharges.size() - 1);
		assertEquals("u1", recharge.get("user"));
		Backend.markRechargePaid((String) recharge.get("objectId"));
		pay(c, payment);
		assertEquals("支付成功", toast());
		// On success the charge screen sets result code 25, equal to its request code, and the
		// stored balance becomes 750.
		assertEquals(25, shadowOf(c).getResultCode());
		assertEquals(750, balance());

		// Passes that result back to the balance screen, which must then show 750.
		shadowOf(balance).receiveResult(charge.intent, 25, shadowOf(c).getResultIntent());
		idle();
		assertEquals("750", text(balance, R.id.balance_price));
	}

	@Test
	public void redeemBalanceCode() {
		AccountBalanceActivity balance = start(AccountBalanceActivity.class);
		click(balance, R.id.exchangeCode);
		// exchangeCode opens ActivateCodeActivity for a result with request code 27.
		IntentForResult activate = shadowOf(balance).getNextStartedActivityForResult();
		assertEquals(27, activate.requestCode);

		ActivateCodeActivity a = start(ActivateCodeActivity.class, activate.intent);
		((EditText) a.findViewById(R.id.code)).setText("CARD050");
		// Three codes in turn: an already used one, an unknown one after which the screen stays
		// open, then a valid one that finishes with RESULT_OK and moves the balance from 200 to
		// 300.
		click(a, R.id.commit);
		assertEquals("该兑换码已被使用", toast());
		((EditText) a.findViewById(R.id.code)).setText("NOSUCH");
		click(a, R.id.commit);
		assertEquals("兑换码无效", toast());
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.code)).setText("CARD100");
		click(a, R.id.commit);
		assertEquals("兑换成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(300, balance());

		shadowOf(balance).receiveResult(activate.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		idle();
		assertEquals("300元", text(balance, R.id.balance_price));
	}

	@Test
	public void myCouponsListRedeemAndUse() {
		MyCouponActivity a = start(MyCouponActivity.class);
		ListView list = (ListView) a.findViewById(R.id.my_coupon_lv);
		// u1 has four coupons; row 0 is c2, row 2 is used and row 3 expired.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("会员回馈券", rowText(list, 0, R.id.coupon_title));
		long left = ((Date) Backend.row("Coupon", "c2").get("expireAt")).getTime() - System.currentTimeMillis();
		// Days left are derived as the time until c2's expireAt divided by Common.ONEDAY_TIMES and
		// rounded up, so 1.2 of those units left shows as "2天".
		assertEquals((long) Math.ceil((double) left / Common.ONEDAY_TIMES) + "天", rowText(list, 0, R.id.coupon_peroid_date));
		assertEquals("新用户专享券", rowText(list, 1, R.id.coupon_title));
		assertEquals("已使用", rowText(list, 2, R.id.coupon_peroid));
		assertEquals("已过期", rowText(list, 3, R.id.coupon_peroid));
		// A used coupon's row has no coupon_use button at all.
		assertEquals(null, row(list, 2).findViewById(R.id.coupon_use));

		((EditText) a.findViewById(R.id.coupon_code)).setText("NOSUCH");
		click(a, R.id.coupon_commit);
		assertEquals("优惠码无效", toast());
		((EditText) a.findViewById(R.id.coupon_code)).setText("WELCOME20");
		click(a, R.id.coupon_commit);
		assertEquals(5, list.getAdapter().getCount());
		// Redeeming WELCOME20 must add a fifth row and assign coupon c6 to u1 in the store.
		assertEquals("u1", Backend.row("Coupon", "c6").get("user"));

		// Using coupon row 0 returns to MainActivity and closes the coupon screen.
		row(list, 0).findViewById(R.id.coupon_use).performClick();
		assertEquals(MainActivity.class.getName(), opened(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateCheckSaysNoUpdate() {
		UpdateActivity a = start(UpdateActivity.class);
		a.findViewById(R.id.update).performClick();
		assertEquals("正在检测新版本", toast());
		// The first toast appears at click time; idle() lets the version check finish before the
		// second.
		idle();
		assertEquals("你的版本已是最新", toast());
	}

	/** Leaving the payment page with back (no result) keeps the pay button working. */
	@Test
	public void payButtonWorksAgainAfterBackFromThePaymentPage() throws Exception {
		// Started directly with package cp1 and cost 500 rather than through the balance screen.
		ChargeActivity c = start(ChargeActivity.class, new Intent().putExtra("objectId", "cp1").putExtra("cost", 500));
		click(c, R.id.wx_info);
		click(c, R.id.btn_pay);
		IntentForResult payment = awaitStartForResult(c);
		// RESULT_CANCELED with no intent is what leaving the payment page with back delivers.
		shadowOf(c).receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
		idle();
		int recharges = Backend.rows("Recharge").size();
		click(c, R.id.btn_pay);
		// A working pay click adds a Recharge row, so the count rising by one proves the button
		// sent a new request.
		assertEquals(recharges + 1, Backend.rows("Recharge").size());
	}
}
