/*
 * Robolectric tests for the email-photo, counter and gallery tabs. The email-photo flow opens the
 * option dialog, picks an option and answers the picker by hand, then checks the mail wrapped in
 * the chooser it started. The nested MediaProvider is registered under the media authority for
 * those picks. The counter tests click the + and - buttons on generated rows and check the counts
 * email, or the failure path of a tab with no fields. The gallery test sends touch sequences to
 * the preview's parent and compares the shown bitmap with the image files.
 */
package com.prisalor.layout.views;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.AppTestCase;
import com.prisalor.layout.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class MediaTest extends AppTestCase {

	/**
	 * query gives one row holding /sdcard/pic.jpg in the first projected column, unless the URI's
	 * last segment is 0. call answers with a file URI for the path it is given.
	 */
	public static class MediaProvider extends SearchRecentSuggestionsProvider {
		public boolean onCreate() {
			return true;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			final MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] {"/sdcard/pic.jpg"});
			// When the id is 0 the filled cursor is dropped, so a picture it can't locate yields
			// no rows.
			return u.getLastPathSegment().equals("0") ? new MatrixCursor(p) : c;
		}
		public Bundle call(String m, String path, Bundle b) {
			// The incoming bundle is ignored; only EXTRA_STREAM goes back.
			b = new Bundle();
			b.putParcelable(EXTRA_STREAM, Uri.fromFile(new File(path)));
			return b;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opens the option dialog, clicks one of its buttons and checks the click closed it.
	 */
	private Dialog dialog(Activity a, int button) {
		a.findViewById(R.id.email_photo_button).performClick();
		final Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(button).performClick();
		assertFalse(d.isShowing());
		return d;
	}

	/**
	 * After the picker's RESULT_OK with the given data, the screen starts a chooser whose
	 * EXTRA_INTENT is the mail.
	 */
	private Intent email(Activity a, int button, Intent data) {
		dialog(a, button);
		final Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data);
		final Intent mail = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableExtra(EXTRA_INTENT);
		assertArrayEquals(new String[] {"photos@appserver.example"}, mail.getStringArrayExtra(EXTRA_EMAIL));
		assertEquals("My photo", mail.getStringExtra(EXTRA_SUBJECT));
		assertEquals("Send us a photo of your visit.", mail.getStringExtra(EXTRA_TEXT));
		// The mail's first stream is added to the picker intent under file, so one object carries
		// both for the caller to compare.
		return pick.putExtra("file", mail.getParcelableArrayListExtra(EXTRA_STREAM).get(0));
	}

	/** Email photo: setup and button style, then take photo, choose from library (a picture it cannot locate sends nothing) and cancel. */
	@Test
	public void emailPhoto() throws Exception {
		final Activity a = openTab("Email Photo");
		final TextView text = a.findViewById(R.id.email_photo_description);
		waitUntil(() -> text.getText().length() > 0);
		assertEquals("Send us a photo of your visit.", text.getText().toString());
		assertTrue(a.findViewById(R.id.email_photo_root).getBackground() instanceof BitmapDrawable);
		final Button button = a.findViewById(R.id.email_photo_button);
		// The button must use button_blue_src as its background and opaque white, 0xffffffff, as
		// its text color.
		assertEquals(a.getDrawable(R.drawable.button_blue_src).getConstantState(), button.getBackground().getConstantState());
		assertEquals(0xffffffff, button.getCurrentTextColor());
		// Mounted storage and the media provider must be in place before either pick flow runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// The camera flow returns no data, so the photo is the file EXTRA_OUTPUT pointed at, and
		// that must be the mail's attachment.
		Intent pick = email(a, R.id.take_photo_button, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
		assertEquals(pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT), pick.getParcelableExtra("file"));
		// Picking image 3 goes through a chooser wrapping ACTION_GET_CONTENT, and the file comes
		// from the provider's /sdcard/pic.jpg row.
		pick = email(a, R.id.chose_from_library_button, new Intent().setData(Uri.parse("content://media/external/images/3")));
		assertEquals(ACTION_GET_CONTENT, ((Intent) pick.getParcelableExtra(EXTRA_INTENT)).getAction());
		assertEquals(Uri.parse("file:///sdcard/pic.jpg"), pick.getParcelableExtra("file"));
		dialog(a, R.id.chose_from_library_button);
		final Intent empty = shadowOf(a).getNextStartedActivityForResult().intent;
		// Image 0 finds no row, so nothing new may be started after this result.
		final Object last = shadowOf(a).peekNextStartedActivityForResult();
		shadowOf(a).receiveResult(empty, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/0")));
		assertSame(last, shadowOf(a).peekNextStartedActivityForResult());
		// Cancel only closes the dialog.
		dialog(a, R.id.email_photo_cancel);
	}

	/** Counter: a row per field, + and -, and the email of the counts. */
	@Test
	public void counter() throws Exception {
		final Activity a = openTab("Counter");
		final ViewGroup rows = a.findViewById(R.id.stat_fields_container);
		// The load is done once both field rows exist.
		waitUntil(() -> rows.getChildCount() == 2);
		// Row 0 goes up twice to 2 and row 1 down once to -1, as the mail body shows.
		rows.getChildAt(0).findViewById(R.id.counter_increase_button).performClick();
		rows.getChildAt(0).findViewById(R.id.counter_increase_button).performClick();
		rows.getChildAt(1).findViewById(R.id.counter_decrease_button).performClick();
		assertEquals("2", ((TextView) rows.getChildAt(0).findViewById(R.id.counter_text)).getText().toString());
		a.findViewById(R.id.email_counter).performClick();
		final Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(EXTRA_INTENT);
		assertArrayEquals(new String[] {"stats@appserver.example"}, mail.getStringArrayExtra(EXTRA_EMAIL));
		assertEquals("Counter", mail.getStringExtra(EXTRA_SUBJECT));
		assertEquals("Today's counts\n\nVisitors        2\nSales        -1\n\n", mail.getStringExtra(EXTRA_TEXT));
	}

	/** Email before the counter has loaded does nothing; a failed load shows tab_loading_failure and closes the screen. */
	@Test
	public void counterLoadFails() throws Exception {
		final File data = tmp.newFile();
		// The tab names no fields, so its load fails.
		Files.writeString(data.toPath(), "{\"tabs\":[{\"app_code\":\"appserver\",\"id\":\"6\",\"label\":\"C\",\"kind\":\"stat_fields\"}]}");
		server.stop();
		server = startServer(data);
		final Activity a = openTab("C");
		// Email is pressed before the load has ended.
		a.findViewById(R.id.email_counter).performClick();
		waitUntil(a::isFinishing);
		assertEquals(a.getString(R.string.tab_loading_failure), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sends down, move and up to the image's parent at y 9 over 99 ms, moving x from the first
	 * value to the second. It then waits until the shown bitmap matches the gallery file with that
	 * id.
	 */
	private void fling(ImageView image, float from, float to, String id) throws Exception {
		final View root = (View) image.getParent();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 9, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 9, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 99, MotionEvent.ACTION_UP, to, 9, 0));
		waitUntil(() -> BitmapFactory.decodeFile("stubs/appserver/sample/gallery_images/" + id + ".jpg")
				.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
	}

	/** Gallery: the first image, flings to the next and previous, not past the ends. */
	@Test
	public void gallery() throws Exception {
		final ImageView image = openTab("Gallery").findViewById(R.id.gallery_image_preview);
		// A fling that doesn't move stays on image 7, and left to right at the first image keeps
		// 7. Right to left moves to 8, a second one stays at the last image, and left to right
		// returns to 7.
		fling(image, 0, 0, "7");
		fling(image, 0, 300, "7");
		fling(image, 300, 0, "8");
		fling(image, 300, 0, "8");
		fling(image, 0, 300, "7");
	}
}
