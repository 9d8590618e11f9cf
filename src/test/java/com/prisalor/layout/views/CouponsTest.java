/*
 * Robolectric tests for the coupon list, the coupon detail, the map of coupon locations and the QR
 * check-in, each run against a server started from a JSON file. Each test opens a tab through the
 * inherited openTab and waits until the list has an adapter. It then clicks views and checks the
 * latest AlertDialog's message or the intent the screen started. Location fixes go through the
 * shadow LocationManager, and the main looper is drained so the screen sees each fix before the
 * next step. Where a test needs a fresh interval or a fresh load, it resets the static
 * CouponActivity.lastChecking or the CachingManager singleton by reflection; check-in targets are
 * read back from StorageKeeper.
 */
package com.prisalor.layout.views;

import static com.prisalor.layout.R.id.*;
import static com.prisalor.layout.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalor.AppTestCase;
import com.prisalor.api.CachingManager;
import com.prisalor.storage.StorageKeeper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CouponsTest extends AppTestCase {

	/**
	 * A new folder per test holds the JSON files that serve writes; JUnit deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Coupon list: rows, a tap opens the detail, a second visit reuses the cached list. */
	@Test
	public void couponList() throws Exception {
		final CouponActivity list = coupons();
		assertEquals(List.of("Free coffee", "Half-price lunch"), rows(list));
		// Position 1 is the second row, Half-price lunch, so the detail intent must carry its id
		// c2.
		shadowOf(lv(list)).performItemClick(1);
		final Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("c2", detail.getStringExtra("COUPONID"));
		// With the server now answering an empty object there are no coupons to fetch, so two rows
		// on the next visit can only come from the cached list.
		serve("{}");
		assertEquals(2, rows(start(list.getIntent())).size());
	}

	/** A lone real coupon opens its detail at once and the list closes; a lone "No coupons" row stays inert. */
	@Test
	public void loneRows() throws Exception {
		// A single tab and exactly one real coupon, c9, so the list screen should forward straight
		// to its detail.
		serve("{\"tabs\":[" + TAB + "],\"coupons\":[{\"app_code\":\"appserver\",\"id\":\"c9\",\"title\":\"Tea\"}]}");
		final Activity one = openTab("Coupons");
		// The forward comes after the load, so wait for the list to finish before reading the
		// intent it started.
		waitUntil(one::isFinishing);
		assertEquals("c9", shadowOf(one).getNextStartedActivity().getStringExtra("COUPONID"));
		serve("{\"tabs\":[" + TAB + "]}");
		// Dropping the CachingManager singleton forces a reload, so the empty data replaces the
		// cached single coupon.
		ReflectionHelpers.setStaticField(CachingManager.class, "instance", null);
		final Activity list = coupons();
		assertEquals(List.of("No coupons"), rows(list));
		// Clicking the placeholder row must start nothing and leave the screen open.
		shadowOf(lv(list)).performItemClick(0);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.isFinishing());
	}

	/** GPS check-in on the list: no fix, distance in feet, check-in stored, hourly limit, unlock. */
	@Test
	public void gpsCheckin() throws Exception {
		final CouponActivity list = coupons();
		checkin(list);
		// No fix has been simulated yet, so the check-in reports location_absent.
		assertEquals(list.getString(location_absent), message());
		// 0.0001 degrees of latitude from the coupon is about 11 metres. The expected text applies
		// the factor 3.28f to Location.distanceTo's metres and formats the result, roughly 36,
		// with n_feet_from_location.
		final Location here = fix(40.7129, -74.0060);
		assertEquals(String.format(list.getString(n_feet_from_location), here.distanceTo(at(40.7128, -74.0060)) * 3.28f), text(list, checkin_location_text));
		// The first counted check-in leaves one to go, so checking_more shows and c1's stored
		// target reads 1.
		checkin(list);
		assertEquals(list.getString(checking_more), message());
		assertEquals(1, StorageKeeper.instance().getCouponData("c1").getCheckinTarget());
		// A second check-in inside the interval is refused with checkin_interval formatted with 1.
		checkin(list);
		assertEquals(list.getString(checkin_interval, 1), message());
		// Zeroing the static time of the last check-in lifts the interval, so the next check-in
		// counts and reaches the target of 0.
		ReflectionHelpers.setStaticField(CouponActivity.class, "lastChecking", 0L);
		checkin(list);
		assertEquals(list.getString(have_unlocked_coupon), message());
		assertEquals(0, StorageKeeper.instance().getCouponData("c1").getCheckinTarget());
	}

	/** The hourly limit is restored from storage after the app restarts. */
	@Test
	public void hourlyLimitAfterRestart() throws Exception {
		final CouponActivity first = coupons();
		fix(40.7129, -74.0060);
		// This check-in stores its time both in the static field and through the app's storage.
		checkin(first);
		// Clearing the static time and the cache singleton mimics a restart; only what
		// StorageKeeper keeps survives.
		ReflectionHelpers.setStaticField(CouponActivity.class, "lastChecking", 0L);
		ReflectionHelpers.setStaticField(CachingManager.class, "instance", null);
		final CouponActivity list = coupons();
		// A slightly different fix, 0.0002 degrees from the coupon, still counts as close.
		fix(40.7131, -74.0060);
		checkin(list);
		// The refusal can only come from the stored check-in time, because the static one was
		// cleared.
		assertEquals(list.getString(checkin_interval, 1), message());
	}

	/** Out of range, on a visit from the cache: the text shows miles, the check-in fails and its OK lists the locations by name. */
	@Test
	public void outOfRangeOpensMap() throws Exception {
		// The list is opened once and its intent started again, so the screen under test is a
		// second visit served from the cache.
		final CouponActivity list = (CouponActivity) start(coupons().getIntent());
		// About 0.037 degrees north, roughly 4.1 km. The expected text divides metres times 3.28f
		// by 5280 and formats the result, near 2.6, with n_miles_from_location.
		final Location here = fix(40.75, -74.0060);
		assertEquals(String.format(list.getString(n_miles_from_location), here.distanceTo(at(40.7128, -74.0060)) * 3.28f / 5280), text(list, checkin_location_text));
		checkin(list);
		assertEquals(list.getString(checking_unsuccess), message());
		// Confirming the failure starts the map screen, which the test then starts itself to read
		// its rows.
		ok();
		final Activity map = start(shadowOf(list).getNextStartedActivity());
		// The user's row comes first and shows -74.006 without the trailing zero that the coupon
		// rows keep.
		assertEquals(List.of(list.getString(your_location) + ": 40.75, -74.006", "Free coffee: 40.7128, -74.0060",
				"Half-price lunch: 40.7306, -73.9352"), rows(map));
	}

	/** With GPS off, the list and the detail offer the location settings, whichever screen serves them. */
	@Test
	public void gpsOffOpensLocationSettings() throws Exception {
		// GPS is turned off before any screen opens, so both the list and the detail show the
		// gps_disabled_info dialog.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		final ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.LocationSettings");
		// The activity needs this action together with the default category, or resolveActivity on
		// the started intent returns null.
		final IntentFilter filter = new IntentFilter(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addActivityIfNotPresent(settings);
		shadowOf(pm).addIntentFilterForActivity(settings, filter);
		final CouponActivity list = coupons();
		shadowOf(lv(list)).performItemClick(0);
		// Starting the detail puts its dialog on screen after the list's, so screens lines up with
		// the filtered dialogs below.
		final Activity[] screens = {list, start(shadowOf(list).getNextStartedActivityForResult().intent)};
		// Only alert dialogs with the GPS message are kept, in the order they were shown.
		final List<Dialog> gps = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& list.getString(gps_disabled_info).equals(shadowOf((AlertDialog) d).getMessage().toString())).collect(Collectors.toList());
		assertEquals(2, gps.size());
		// Each positive button must start an activity for a result from its own screen, and that
		// intent must resolve to the registered settings activity.
		for (int i = 0; i < 2; i++) {
			((AlertDialog) gps.get(i)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(settings, shadowOf(screens[i]).getNextStartedActivityForResult().intent.resolveActivity(pm));
		}
	}

	/** Detail: check-ins left, GPS check-in unlocks, redeem, share; back resets and turns off a non-reusable coupon. */
	@Test
	public void couponDetail() throws Exception {
		final CouponActivity list = coupons();
		shadowOf(lv(list)).performItemClick(1);
		// The intent is kept so the detail's result can be handed back to the list later.
		final Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		final Activity detail = start(open);
		// The fields fill in after loading, so wait for the title first.
		waitUntil(() -> text(detail, coupon_title_label).equals("Half-price lunch"));
		// One check-in is left, shown through coupons_description_format, and the button offers a
		// check-in.
		assertEquals(detail.getString(coupons_description_format, 1), text(detail, coupon_description_label));
		assertEquals(detail.getString(checkin), text(detail, redeem_button));
		// 0.0001 degrees of longitude at this latitude is about 8 metres, close enough to unlock.
		fix(40.7306, -73.9353);
		detail.findViewById(redeem_button).performClick();
		assertEquals(detail.getString(have_unlocked_coupon), message());
		// Once unlocked, the description switches to the coupon's own text, the image gets a
		// background and the button turns into redeem.
		assertEquals("Check in once for lunch at half price.", text(detail, coupon_description_label));
		assertNotNull(detail.findViewById(coupon_image).getBackground());
		assertEquals(detail.getString(redeem), text(detail, redeem_button));
		// Redeem first asks for confirmation. Confirming shows redeem_textview and then a success
		// dialog.
		detail.findViewById(redeem_button).performClick();
		assertEquals(detail.getString(redeem_coupon), message());
		ok();
		assertEquals(View.VISIBLE, detail.findViewById(redeem_textview).getVisibility());
		assertEquals(detail.getString(successfull_coupon_redeem), message());
		detail.findViewById(coupon_share_button).performClick();
		// Share starts a chooser, and the mail itself is the intent wrapped in its EXTRA_INTENT.
		final Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(detail.getString(email_subject_format, detail.getString(app_name)), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://market.android.com/details?id=com.prisalor.layout"));
		detail.onBackPressed();
		// Robolectric doesn't pass results between activities, so the detail's result intent is
		// given to the list by hand with code 1.
		shadowOf(list).receiveResult(open, 1, shadowOf(detail).getResultIntent());
		// Back has reset c2 to one check-in. Its row, position 1, is disabled while c1 at position
		// 0 stays enabled.
		assertEquals(1, StorageKeeper.instance().getCouponData("c2").getCheckinTarget());
		assertTrue(lv(list).getAdapter().isEnabled(0));
		assertFalse(lv(list).getAdapter().isEnabled(1));
	}

	/** QR check-in: the QR list opens the detail; empty code does nothing, a wrong one fails, its own code unlocks. */
	@Test
	public void qrCheckin() throws Exception {
		final Activity qr = openTab("QR Coupons");
		// The QR tab has finished loading once its list has an adapter.
		waitUntil(() -> lv(qr).getAdapter() != null);
		shadowOf(lv(qr)).performItemClick(0);
		final Intent open = shadowOf(qr).getNextStartedActivity();
		// The detail is told through QR_COUPON_TYPE that this is a QR coupon.
		assertTrue(open.getBooleanExtra("QR_COUPON_TYPE", false));
		final Activity detail = start(open);
		waitUntil(() -> text(detail, coupon_title_label).equals("Free dessert"));
		// A QR coupon's button offers scan_qr instead of a check-in.
		assertEquals(detail.getString(scan_qr), text(detail, redeem_button));
		// A code that isn't this coupon's fails with checking_unsuccess.
		scan(detail, "LUNCH-50");
		assertEquals(detail.getString(checking_unsuccess), message());
		final AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
		// An empty code opens no new dialog, so the latest dialog is still the failure shown
		// before.
		scan(detail, "");
		assertSame(wrong, ShadowAlertDialog.getLatestAlertDialog());
		// The coupon's own code unlocks it and the button switches to redeem.
		scan(detail, "DESSERT-42");
		assertEquals(detail.getString(have_unlocked_coupon), message());
		assertEquals(detail.getString(redeem), text(detail, redeem_button));
	}

	/**
	 * A minimal coupons tab whose label matches what openTab looks up; loneRows builds its data
	 * around it.
	 */
	private static final String TAB = "{\"app_code\":\"appserver\",\"id\":\"1\",\"label\":\"Coupons\",\"kind\":\"coupons\"}";

	/**
	 * Writes the JSON to a new temporary file, stops the inherited server and replaces the field
	 * with one serving that file.
	 */
	private void serve(String json) throws Exception {
		final File file = tmp.newFile();
		Files.writeString(file.toPath(), json);
		server.stop();
		server = startServer(file);
	}

	/**
	 * An adapter on the list marks the end of the load, so callers can read rows at once.
	 */
	private CouponActivity coupons() throws Exception {
		final CouponActivity list = openTab("Coupons");
		waitUntil(() -> lv(list).getAdapter() != null);
		return list;
	}

	/**
	 * Screens without a list_view id must hold their ListView as the first child of the content
	 * frame, or the cast fails.
	 */
	private static ListView lv(Activity a) {
		final ListView l = a.findViewById(list_view);
		return l != null ? l : (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Builds each row's view through the adapter and reads its text, so every row view must be a
	 * TextView.
	 */
	private static List<String> rows(Activity a) {
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv(a).getAdapter().getCount(); i++) {
			rows.add(((TextView) lv(a).getAdapter().getView(i, null, lv(a))).getText().toString());
		}
		return rows;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void checkin(Activity list) {
		list.findViewById(checkin_button).performClick();
	}

	/**
	 * The message of the most recently shown alert dialog, which tests compare with string
	 * resources.
	 */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Clicks the positive button and drains the looper, so any dialog or activity start that was
	 * posted happens before the next check.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A point with provider "gps", used for expected distances and as the simulated fix.
	 */
	private static Location at(double lat, double lon) {
		final Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/**
	 * Feeds the point to the shadow LocationManager and drains the looper so the screen's listener
	 * gets it before the caller checks.
	 */
	private static Location fix(double lat, double lon) {
		final Location l = at(lat, lon);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		return l;
	}

	/**
	 * Starts the capture screen from the detail's button, types the code, submits it and hands the
	 * capture's result code and intent back to the detail by hand.
	 */
	private void scan(Activity detail, String code) throws Exception {
		detail.findViewById(redeem_button).performClick();
		final Intent intent = shadowOf(detail).getNextStartedActivityForResult().intent;
		final Activity capture = start(intent);
		// The capture layout is a ViewGroup whose first child is the code field and whose second
		// is the submit button.
		final ViewGroup form = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		shadowOf(detail).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}
}
