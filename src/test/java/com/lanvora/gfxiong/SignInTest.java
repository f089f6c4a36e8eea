/*
 * Runs RegisterActivity against Backend by filling the phone and code fields and clicking its
 * buttons. It covers the code request, the countdown and the voice code, sign-up of a new phone,
 * sign-in of the known user u1, and failures. Results are read from toasts, Backend rows,
 * AVUser.getCurrentUser(), the push alias and the analytics identify id, which a successful
 * sign-in sets to the user's object id.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.ui.DeclareActivity;
import com.lanvora.gfxiong.ui.MainActivity;
import com.lanvora.gfxiong.ui.user.RegisterActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zhuge.analysis.stat.ZhugeSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** Issue 4: RegisterActivity requests codes, signs up a new phone or signs in a known one. */
public class SignInTest extends AppTestCase {

	/**
	 * No _User row exists for this phone, so submitting its code takes the sign-up path;
	 * 13800000001 is the existing user u1.
	 */
	private static final String NEW_PHONE = "13700000003";

	/**
	 * Starts a fresh screen and requests a code; tests read the sent code back with
	 * Backend.lastSmsCode.
	 */
	private static RegisterActivity requestCode(String phone) {
		RegisterActivity a = start(RegisterActivity.class);
		((EditText) a.findViewById(R.id.register_username)).setText(phone);
		click(a, R.id.btn_send_verification);
		return a;
	}

	private static void submit(RegisterActivity a, String code) {
		((EditText) a.findViewById(R.id.register_validation)).setText(code);
		click(a, R.id.btn_register);
	}

	@Test
	public void requestCodeSendsItAndStartsTheCountdownOnlyForAValidPhone() {
		// This number is rejected: no VerifyCode row is written and the button keeps its label, so
		// no countdown started.
		RegisterActivity bad = requestCode("12700000003");
		assertEquals("请输入正确的手机号", toast());
		assertTrue(Backend.rows("VerifyCode").isEmpty());
		assertEquals("获取验证码", text(bad, R.id.btn_send_verification));

		RegisterActivity a = requestCode(NEW_PHONE);
		assertNotNull(Backend.lastSmsCode(NEW_PHONE));
		assertEquals("sms", Backend.find("VerifyCode", "phone", NEW_PHONE).get("type"));
		assertTrue(text(a, R.id.btn_send_verification).endsWith("秒后重新发送"));
		assertFalse(a.findViewById(R.id.btn_send_verification).isClickable());
		assertEquals(View.VISIBLE, a.findViewById(R.id.register_voice_verify).getVisibility());
	}

	@Test
	public void voiceCodeRestartsTheCountdownAndTheScreenStaysUsable() {
		RegisterActivity a = requestCode(NEW_PHONE);
		// Thirty seconds into the countdown, the voice code resets it to the full 60 and keeps the
		// button disabled; the sent code still signs the user up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		click(a, R.id.register_voice_verify);
		assertEquals("语音验证码已发送，请留意来电", toast());
		assertEquals("60秒后重新发送", text(a, R.id.btn_send_verification));
		assertFalse(a.findViewById(R.id.btn_send_verification).isClickable());
		submit(a, Backend.lastSmsCode(NEW_PHONE));
		assertNotNull(AVUser.getCurrentUser());
	}

	@Test
	public void signUpMakesTheNewUserCurrentOnlyWithTheRightCode() {
		RegisterActivity a = requestCode(NEW_PHONE);
		// Always a code that differs from the one sent: 000000, or 111111 when 000000 was the code
		// sent.
		submit(a, "000000".equals(Backend.lastSmsCode(NEW_PHONE)) ? "111111" : "000000");
		assertEquals("验证码错误", toast());
		assertNull(AVUser.getCurrentUser());
		assertNull(Backend.find("_User", "username", NEW_PHONE));

		submit(a, Backend.lastSmsCode(NEW_PHONE));
		Map<String, Object> user = Backend.find("_User", "username", NEW_PHONE);
		assertEquals(NEW_PHONE, user.get("mobilePhoneNumber"));
		assertEquals("北京市", user.get("city"));
		assertEquals(1, user.get("source"));
		// The new account's password is the configured defaultPassword, not anything the user
		// typed.
		assertEquals(Backend.config("defaultPassword"), user.get("password"));
		assertEquals(user.get("objectId"), AVUser.getCurrentUser().getObjectId());
		assertEquals(user.get("objectId"), MiPushClient.getAlias());
		assertEquals(user.get("objectId"), ZhugeSDK.getInstance().getLastIdentifyId());
		assertEquals("注册成功", toast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void signInThroughTheEngineerTabGateThenTheTabOpens() {
		// Signed out, the engineer tab starts RegisterActivity and stays unselected. That intent
		// is then used to start RegisterActivity, so the screen runs as the tab opened it.
		MainActivity main = start(MainActivity.class);
		click(main, R.id.bottom_engineer_list);
		Intent gate = next(main);
		assertEquals(RegisterActivity.class.getName(), gate.getComponent().getClassName());
		assertFalse(main.findViewById(R.id.bottom_engineer_list).isSelected());

		RegisterActivity a = start(RegisterActivity.class, gate);
		((EditText) a.findViewById(R.id.register_username)).setText("13800000001");
		click(a, R.id.btn_send_verification);
		submit(a, Backend.lastSmsCode("13800000001"));
		assertEquals("欢迎回来", toast());
		assertEquals("u1", AVUser.getCurrentUser().getObjectId());
		assertEquals("u1", MiPushClient.getAlias());
		assertEquals("u1", ZhugeSDK.getInstance().getLastIdentifyId());
		assertTrue(a.isFinishing());

		// Once signed in, the same tap selects the tab in place and starts nothing.
		click(main, R.id.bottom_engineer_list);
		assertNull(next(main));
		assertTrue(main.findViewById(R.id.bottom_engineer_list).isSelected());
		assertEquals("技师列表", text(main, R.id.title));
	}

	@Test
	public void signInWithAChangedPasswordShowsTheLoginErrorAndSignsNobodyIn() {
		// With u1's stored password changed, the login is refused: the mismatch toast shows,
		// nobody becomes current, and the screen stays open.
		Backend.set("_User", "u1", "password", "other");
		RegisterActivity a = requestCode("13800000001");
		submit(a, Backend.lastSmsCode("13800000001"));
		assertEquals("用户名和密码不匹配", toast());
		assertNull(AVUser.getCurrentUser());
		assertFalse(a.isFinishing());
	}

	@Test
	public void declareOpensDeclareActivityWithItsUrlAndTitle() {
		RegisterActivity a = start(RegisterActivity.class);
		click(a, R.id.declare);
		Intent intent = next(a);
		assertEquals(DeclareActivity.class.getName(), intent.getComponent().getClassName());
		DeclareActivity d = start(DeclareActivity.class, intent);
		assertEquals("免责声明", text(d, R.id.title));
		WebView web = (WebView) d.findViewById(R.id.web);
		assertEquals("http://w.app.example/wx/relief/relief_declaration", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aFailedCodeCheckClosesTheLoadingDialog() {
		// Making the code-check function throw drives the error path. The loading dialog must
		// still be dismissed and no user set.
		Backend.define("mobilePhoneVerify::Verify", params -> { throw new AVException(1, "down"); });
		RegisterActivity a = requestCode(NEW_PHONE);
		submit(a, Backend.lastSmsCode(NEW_PHONE));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(AVUser.getCurrentUser());
	}
}
