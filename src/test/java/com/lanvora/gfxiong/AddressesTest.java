/*
 * Tests the address screens against the seeded backend data. Each test drives
 * UserAddressAddActivity or UserAddressSetActivity by typing and tapping, and runs the main looper
 * after every step so that cloud answers are delivered before the next check. Results are read
 * back in three places: on screen, in the backend rows, and in the result intent a screen finishes
 * with. The set screen's behaviour depends on its intent extras. With fromLocation, a tap returns
 * the choice at once. With no extra, a tap only ticks a row and commit closes the screen. With
 * fromMe, the screen offers edit-and-delete instead of a choice.
 */
package com.lanvora.gfxiong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.backend.Backend;
import com.lanvora.gfxiong.model.CheckItem;
import com.lanvora.gfxiong.ui.address.UserAddressAddActivity;
import com.lanvora.gfxiong.ui.address.UserAddressSetActivity;
import com.lanvora.gfxiong.util.PSConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 7: choosing, adding and deleting service addresses (user u1 has a1, a2). */
public class AddressesTest extends AppTestCase {

	@Before
	public void signIn() {
		Backend.signIn("13800000001");
		// The PSConfig instance is a fresh one, because resetApp cleared the static that caches
		// it. The coordinates stored here become the add screen's map centre, which the first test
		// checks to four decimal places.
		PSConfig config = PSConfig.getInstance(RuntimeEnvironment.getApplication());
		config.setLatitude(39.9087f);
		config.setLongitude(116.459f);
	}

	/** Types into a field, which has the focus (Robolectric's activity reports it only when told). */
	private static void type(Activity a, int id, String s) {
		// Without the shadow call, getCurrentFocus would stay null even after requestFocus, so any
		// screen code that asks the activity which field is focused would not see this one.
		EditText field = (EditText) a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		field.setText(s);
		// Idling lets the text watchers' posted work and any cloud answer they trigger, such as
		// the tips lookup, finish before the caller asserts.
		idle();
	}

	/** Row i of a list, bound by its own adapter. */
	private static View row(ListView list, int i) {
		// Passing null as the convert view makes the adapter inflate and bind a new row from its
		// current data. This row is not one of the list's children, so whatever it shows (a
		// selected mark, for example) must come from the adapter's data, not from an earlier click
		// on another row view.
		return list.getAdapter().getView(i, null, list);
	}

	private static String rowText(ListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	private static void tapItem(ListView list, int i) {
		// The position is passed as both position and id, so the screen's item-click listener may
		// read either one.
		list.performItemClick(row(list, i), i, i);
		idle();
	}

	@Test
	public void addAddressOnTheMapWithTipsAndSave() {
		// fromLocation asks the screen for the nearby-places list. The camera target is expected
		// to equal the latitude signIn stored.
		UserAddressAddActivity a = start(UserAddressAddActivity.class, new Intent().putExtra("fromLocation", true));
		LatLng center = ((MapView) a.findViewById(R.id.map)).getMap().getCameraPosition().target;
		assertEquals(39.9087, center.latitude, 1e-4);
		ListView nearby = (ListView) a.findViewById(R.id.address_listview);
		assertEquals(6, nearby.getAdapter().getCount());
		assertEquals("国贸大厦", rowText(nearby, 0, R.id.text_name));

		// Tapping the row's inner layout, not the list item itself, is what fills the address
		// field. The detail block then shows, and a new row for index 1 carries the selected mark,
		// which proves the choice is kept in the adapter.
		row(nearby, 1).findViewById(R.id.location_address_layout).performClick();
		idle();
		assertEquals(rowText(nearby, 1, R.id.text_name), text(a, R.id.address));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_address_detail).getVisibility());
		assertEquals(View.VISIBLE, row(nearby, 1).findViewById(R.id.address_seleted).getVisibility());

		click(a, R.id.btn_address_delete);
		assertEquals("", text(a, R.id.address));
		type(a, R.id.address, "三里屯");
		// Typing opens the tips popup. Robolectric's application shadow records the most recently
		// shown PopupWindow, which is how the test gets at the popup's list.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView tips = (ListView) pop.getContentView().findViewById(R.id.lv);
		assertEquals("三里屯太古里", rowText(tips, 0, R.id.text_name));
		// Choosing a tip closes the popup, fills the field, moves the camera to that place
		// (latitude 39.9336 against the 39.9087 start) and reloads the nearby list around it, so
		// the tip becomes row 0.
		row(tips, 0).findViewById(R.id.order_address_layout).performClick();
		idle();
		assertFalse(pop.isShowing());
		assertEquals("三里屯太古里", text(a, R.id.address));
		center = ((MapView) a.findViewById(R.id.map)).getMap().getCameraPosition().target;
		assertEquals(39.9336, center.latitude, 1e-4);
		assertEquals("三里屯太古里", rowText(nearby, 0, R.id.text_name));

		// The detail field's delete button is checked on text typed here first, so that the clear
		// is visible.
		type(a, R.id.address_detail, "旧楼");
		click(a, R.id.btn_address_detail_delete);
		assertEquals("", text(a, R.id.address_detail));
		type(a, R.id.address_detail, "北区N4-30");
		// Saving inserts a row owned by u1. The result intent carries the new row's id together
		// with the tip's coordinates, not the starting location.
		click(a, R.id.submit);
		assertEquals("添加地址成功", toast());
		ShadowActivity sa = shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		Intent result = sa.getResultIntent();
		Map<String, Object> saved = Backend.row("UserAddress", result.getStringExtra("id"));
		assertEquals("u1", saved.get("user"));
		assertEquals("三里屯太古里", result.getStringExtra("address"));
		assertEquals("北区N4-30", result.getStringExtra("addressDetail"));
		assertEquals(39.9336, result.getDoubleExtra("latitude", 0), 1e-4);
		assertEquals(116.454, result.getDoubleExtra("longitude", 0), 1e-4);
	}

	@Test
	public void addRejectsEmptyDuplicateAndUnknownAddresses() {
		// The submit checks run in this order: empty address, missing detail, the same address and
		// detail as a saved one, and then no geocode result. Each rejection leaves its own toast.
		UserAddressAddActivity a = start(UserAddressAddActivity.class);
		click(a, R.id.submit);
		assertEquals("请输入地址", toast());
		type(a, R.id.address, "国贸大厦");
		click(a, R.id.submit);
		assertEquals("请输入详细地址", toast());
		type(a, R.id.address, "朝阳区建国路88号");
		type(a, R.id.address_detail, "SOHO现代城A座1201");
		click(a, R.id.submit);
		assertEquals("这个地址已经存在了", toast());
		type(a, R.id.address, "火星路1号");
		click(a, R.id.submit);
		assertEquals(a.getString(R.string.no_result), toast());
		// The UserAddress row count must still be three, the count before these submits, so none
		// of the four rejected submits inserted a row. The screen also stays open.
		assertEquals(3, Backend.rows("UserAddress").size());
		assertFalse(a.isFinishing());
	}

	@Test
	public void chooseAnAddress() {
		// In fromLocation mode a single tap finishes the screen with RESULT_OK and the whole
		// chosen address: id, address, detail and coordinates.
		UserAddressSetActivity s = start(UserAddressSetActivity.class, new Intent().putExtra("fromLocation", true));
		ListView list = (ListView) s.findViewById(R.id.addressList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("朝阳区建国路88号SOHO现代城A座1201", rowText(list, 0, R.id.addressInfo));
		tapItem(list, 1);
		Intent result = shadowOf(s).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals("a2", result.getStringExtra("id"));
		assertEquals("海淀区中关村大街27号", result.getStringExtra("address"));
		assertEquals("中关大厦502", result.getStringExtra("addressDetail"));
		assertEquals(39.9834, result.getDoubleExtra("latitude", 0), 1e-6);
		// After the choice, the cloud list for u1 starts with a2, which puts the chosen address at
		// the head of the user's list.
		assertEquals("a2", firstAddressId());

		// Without extras, a tap only ticks that row and unticks the others, and the commit button
		// closes the screen.
		s = start(UserAddressSetActivity.class);
		list = (ListView) s.findViewById(R.id.addressList);
		tapItem(list, 1);
		assertTrue(((CheckItem) list.getAdapter().getItem(1)).getCheck());
		assertFalse(((CheckItem) list.getAdapter().getItem(0)).getCheck());
		click(s, R.id.commit);
		assertTrue(s.isFinishing());
	}

	@SuppressWarnings("unchecked")
	private static String firstAddressId() {
		// Calls the same cloud function the screens use and reads the objectId of its first entry.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", "u1");
		try {
			List<Map<String, Object>> list = (List<Map<String, Object>>) ((Map<String, Object>) Backend.call("getUserAddressList", params)).get("list");
			return (String) list.get(0).get("objectId");
		} catch (Exception e) {
			// A backend exception is rethrown as AssertionError so that the test fails with the
			// cause attached instead of needing a checked throws clause.
			throw new AssertionError(e);
		}
	}

	@Test
	public void addFromTheList() {
		UserAddressSetActivity s = start(UserAddressSetActivity.class);
		click(s, R.id.addAddress);
		// getNextStartedActivityForResult also returns the request code, 26 here. The test then
		// runs the add screen with that same intent, as the system would.
		ShadowActivity.IntentForResult add = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(26, add.requestCode);
		assertEquals(UserAddressAddActivity.class.getName(), add.intent.getComponent().getClassName());

		UserAddressAddActivity a = start(UserAddressAddActivity.class, add.intent);
		type(a, R.id.address, "国贸大厦");
		type(a, R.id.address_detail, "12层");
		click(a, R.id.submit);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Handing the add screen's own result intent back to the set screen triggers its reload.
		// The new entry then leads a three-row list, and its text is the address followed directly
		// by the detail.
		shadowOf(s).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		idle();
		ListView list = (ListView) s.findViewById(R.id.addressList);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("国贸大厦12层", rowText(list, 0, R.id.addressInfo));
	}

	@Test
	public void deleteAddressesInTheMeMode() {
		// fromMe hides the commit button and the per-row selectors until edit is pressed.
		UserAddressSetActivity s = start(UserAddressSetActivity.class, new Intent().putExtra("fromMe", true));
		assertEquals(View.GONE, s.findViewById(R.id.commit).getVisibility());
		ListView list = (ListView) s.findViewById(R.id.addressList);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.addressSelector).getVisibility());
		click(s, R.id.edit);
		assertEquals(View.VISIBLE, s.findViewById(R.id.deleteLayout).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.addressSelector).getVisibility());
		assertEquals("已选择0个", text(s, R.id.selected));
		// Taps toggle selection: row 0 on, row 1 on, row 1 off, which leaves one selected.
		tapItem(list, 0);
		tapItem(list, 1);
		tapItem(list, 1);
		assertEquals("已选择1个", text(s, R.id.selected));
		// The delete removes only the selected row, a1, both from the list and from the backend,
		// while a2 stays.
		click(s, R.id.delete);
		assertEquals("已成功删除", toast());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(null, Backend.row("UserAddress", "a1"));
		assertNotNull(Backend.row("UserAddress", "a2"));
		// ok leaves edit mode: the delete bar hides, the title bar returns, and new rows carry no
		// selector.
		click(s, R.id.ok);
		assertEquals(View.GONE, s.findViewById(R.id.deleteLayout).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.titlebar).getVisibility());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.addressSelector).getVisibility());
	}

	@Test
	public void aFailedAddressListEndsTheLoadingAndStillLetsTheUserAdd() {
		// Backend.define replaces the cloud function for this test only; resetApp restores it.
		// Throwing AVException reaches the screen's failure path.
		Backend.define("getUserAddressList", params -> { throw new AVException(1, "down"); });
		UserAddressSetActivity s = start(UserAddressSetActivity.class);
		// Even on the failure path, the loading dialog must be dismissed and the list left empty.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((ListView) s.findViewById(R.id.addressList)).getAdapter().getCount());

		// The add screen loads the same failing list for its duplicate check, yet a valid submit
		// still saves and returns RESULT_OK.
		UserAddressAddActivity a = start(UserAddressAddActivity.class);
		type(a, R.id.address, "国贸大厦");
		type(a, R.id.address_detail, "12层");
		click(a, R.id.submit);
		assertEquals("添加地址成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void submitWaitsForTheAddressListAndAGeocodeErrorEndsTheLoading() {
		// The controller is built by hand without idling, so the address-list answer is still
		// queued on the main looper when submit is pressed. The fields are filled with setText
		// alone for the same reason.
		UserAddressAddActivity a = Robolectric.buildActivity(UserAddressAddActivity.class).create().start().resume().get();
		((EditText) a.findViewById(R.id.address)).setText("国贸大厦");
		((EditText) a.findViewById(R.id.address_detail)).setText("12层");
		a.findViewById(R.id.submit).performClick(); // the address list is still on its way
		// A submit made before the list arrives only shows the loading toast. It neither saves nor
		// leaves a dialog open.
		assertEquals(a.getString(R.string.loading), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		idle();

		// After idle the list has arrived, so this submit goes on to geocoding. The test then
		// calls the geocode callback itself with no result and the error code, which must close
		// the dialog and show the network hint.
		a.findViewById(R.id.submit).performClick();
		a.onGeocodeSearched(null, 32); // the map service refuses the key
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("加载失败，请检查是否开启GPS或者网络连接", toast());
	}
}
