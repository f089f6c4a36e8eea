/*
 * Shared base of the app's Robolectric tests. resetApp runs before every subclass's own @Before
 * methods and returns the backend, the application-wide statics and the SDK entry points to a
 * known start, so that tests never see each other's data. The helpers wrap Robolectric: start runs
 * an activity to resumed, and start, click and idle then run the main looper so that cloud answers
 * posted there are handled before the test reads state. The helpers text, toast and next read
 * state, and screenText flattens the visible texts of a whole window.
 */
package com.lanvora.gfxiong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.util.PSConfig;
import com.lanvora.gfxiong.wxapi.WXPayEntryActivity;
import com.umeng.update.UmengUpdateAgent;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zhuge.analysis.stat.ZhugeSDK;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: the backend stand-in back to its seed, nobody signed in, the process-wide
 * caches and the other stand-ins' kept state empty, and small helpers to drive screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void resetApp() throws Exception {
		// Restores the seeded tables and signs the user out, so each subclass must sign in again
		// if its screens need a user.
		Backend.reset();
		// PSConfig keeps the first test's preferences in a static; each test starts from a fresh one.
		Field config = PSConfig.class.getDeclaredField("mMEConfig");
		config.setAccessible(true);
		config.set(null, null);
		// These application statics cache the signed-in user and lists loaded by earlier screens.
		// Left set, they would let one test's data appear in the next.
		KFXiongApplication.appUser = null;
		KFXiongApplication.mAddressList = null;
		KFXiongApplication.mEngineerList = null;
		KFXiongApplication.mSupportCities = null;
		KFXiongApplication.mHashMap = null;
		// Calling these entry points with nulls clears what they remember from the previous test.
		MiPushClient.setAlias(null, null, null);
		ZhugeSDK.getInstance().identify(null, null, null);
		UmengUpdateAgent.setUpdateListener(null);
		// A test that reaches the payment screen without choosing an answer gets a cancelled
		// payment.
		WXPayEntryActivity.answerNextWith("cancel");
	}

	/** Runs everything queued on the main looper (cloud answers arrive there). */
	protected static void idle() {
		// Runs only the tasks due at the current fake time. Delayed posts wait until the clock is
		// advanced, for example with idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup drives create, start, postCreate, resume and visible, so the view tree exists and
		// has been laid out before idle delivers queued answers.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c.get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent());
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The next activity the given one started, or null. */
	protected static Intent next(Activity a) {
		// Robolectric removes the intent it returns from the activity's started queue, so a second
		// call yields the following start or null.
		return shadowOf(a).getNextStartedActivity();
	}

	/** All texts on screen, in order, for assertions on what a screen shows. */
	protected static String screenText(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb, "\n");
		return sb.toString();
	}

	/** Appends the visible texts under v, each followed by sep. */
	protected static void collect(View v, StringBuilder sb, String sep) {
		// A view that is not VISIBLE ends the walk for its whole subtree, so texts inside hidden
		// or gone containers never appear.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextView subclasses, so their texts are collected too. The
		// walk is depth-first in child order, which gives the screen's top-to-bottom order for
		// simple layouts.
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(sep);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb, sep);
			}
		}
	}
}
