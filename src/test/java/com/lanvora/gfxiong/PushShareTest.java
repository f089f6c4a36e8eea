/*
 * Sends push intents to the app's declared receiver and checks which screen each message starts,
 * whether a sign-in is needed first, and what alias the register result sets. It also checks the
 * toasts that WXEntryActivity shows for share outcomes. Every push is idled so the receiver runs
 * before the next started intent is read.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.model.ShareInfo;
import com.lanvora.gfxiong.ui.WebActivity;
import com.lanvora.gfxiong.ui.user.RegisterActivity;
import com.lanvora.gfxiong.wxapi.WXEntryActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Issue 11: the push receiver (MiPushMessageReceiver, as the manifest declares it) and WXEntryActivity. */
public class PushShareTest extends AppTestCase {

	/**
	 * Broadcasts go out requiring this permission, so a receiver that does not hold it gets
	 * nothing.
	 */
	private static final String PERMISSION = "com.lanvora.gfxiong.permission.MIPUSH_RECEIVE";

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sends the intent the push service sends to the app's declared receiver. */
	private static void push(Intent intent) {
		// setPackage keeps the intent inside the app, and idle() lets the receiver run before the
		// caller asserts.
		app().sendBroadcast(intent.setPackage(app().getPackageName()), PERMISSION);
		idle();
	}

	/**
	 * The url is pasted into the JSON unescaped, so it must contain no quote; the share block's
	 * type "2" is read back as the int 2.
	 */
	private static Intent message(String url) {
		return new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("payload", "{\"url\":\"" + url
				+ "\",\"nativeTitle\":\"春季养生\",\"shareInfo\":{\"content\":\"推拿\",\"icon\":\"http://img.example/i.png\","
				+ "\"title\":\"春季\",\"url\":\"http://w.app.example/s\",\"type\":\"2\"}}");
	}

	/**
	 * Each call pops one started intent, so a second call returning null proves nothing else was
	 * started.
	 */
	private static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void messageOpensWebActivityAfterSignInWhenTheUrlAsksForTheUser() {
		String url = "http://w.app.example/activity/spring";
		push(message(url));
		Intent web = nextStarted();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(web.getBooleanExtra("fromBanner", false));
		assertEquals("春季养生", web.getStringExtra("nativetitle"));
		assertEquals(url, web.getStringExtra("url"));
		ShareInfo share = (ShareInfo) web.getSerializableExtra("shareinfo");
		assertEquals("春季", share.getTitle());
		assertEquals(2, share.getType());

		// A url with $userId needs a user. Signed out, only RegisterActivity starts. After
		// Backend.signIn, the same message opens the page with the url unchanged.
		String userUrl = "http://w.app.example/activity/gift?userId=$userId";
		push(message(userUrl));
		assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertNull(nextStarted());
		Backend.signIn("13800000001");
		push(message(userUrl));
		assertEquals(userUrl, nextStarted().getStringExtra("url"));

		// Without a payload extra, nothing starts and only the no-data toast shows.
		push(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("title", "x"));
		assertEquals("获取不到推送数据", toast());
		assertNull(nextStarted());
	}

	@Test
	public void registerResultSetsTheAliasToTheSignedInUser() {
		Backend.signIn("13800000001");
		push(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("command", "register")
				.putStringArrayListExtra("command_arguments", new ArrayList<String>(Arrays.asList("regid"))));
		assertEquals("u1", MiPushClient.getAlias());
	}

	@Test
	public void shareOutcomeShowsItsToast() {
		WXEntryActivity a = start(WXEntryActivity.class);
		// The code picks the toast: 200 gives success, -101 gives the not-authorised failure, and
		// 40000 gives the plain failure.
		a.onComplete(null, 200, null);
		assertEquals("分享成功", toast());
		a.onComplete(null, -101, null);
		assertEquals("分享失败没有授权", toast());
		a.onComplete(null, 40000, null);
		assertEquals("分享失败", toast());
	}
}
