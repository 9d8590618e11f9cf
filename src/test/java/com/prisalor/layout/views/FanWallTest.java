/*
 * Robolectric tests for the fan wall: its comment list and reply screens, signing in through
 * Twitter or Facebook, and posting a comment that reloads the wall. Helpers start the child screen
 * the wall launched, fill in its fields and wait for it to finish. They then hand its result code
 * back to the wall with receiveResult. Tests work on the wall's fields commentsListView,
 * chooseAccountsButton, addViaTwitter, addViaFacebook and accountsContentView directly. Before
 * each test the static SessionEvents listener lists are emptied, so listeners left by earlier
 * tests' screens can't react.
 */
package com.prisalor.layout.views;

import static com.prisalor.api.AppConstants.ADD_COMMENT_VIA_FACEBOOK;
import static com.prisalor.api.AppConstants.FAN_WALL_COMMENT_PARENT_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prisalor.AppTestCase;
import com.prisalor.api.CachingManager;
import com.prisalor.facebook.SessionEvents;
import com.prisalor.layout.R;
import com.prisalor.model.FanWallComment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.List;

public class FanWallTest extends AppTestCase {

	@Before
	public void clearListeners() {
		ReflectionHelpers.<List<?>>getStaticField(SessionEvents.class, "authListeners").clear();
		ReflectionHelpers.<List<?>>getStaticField(SessionEvents.class, "logoutListeners").clear();
	}

	/** Root comments (marked as opening replies) and the background load; a root comment opens its replies, a reply row nothing. */
	@Test
	public void wallAndReplies() throws Exception {
		final FanWallView w = wall();
		assertEquals(1, w.commentsListView.getCount());
		assertEquals("Ann", name(w, 0));
		assertEquals(View.VISIBLE, replies(w));
		// The background is cached behind a WeakReference, and the wall's root layout must use
		// that very drawable.
		final WeakReference<?> bg = CachingManager.instance().getFanWallBackgroundRef();
		assertNotNull(bg);
		assertSame(bg.get(), w.findViewById(R.id.fan_wall_root_layout).getBackground());
		shadowOf(w.commentsListView).performItemClick(0);
		final Intent i = shadowOf(w).getNextStartedActivity();
		// Clicking a root comment starts the reply screen for parent f1.
		assertEquals("f1", i.getStringExtra(FAN_WALL_COMMENT_PARENT_ID));
		final FanWallView r = (FanWallView) start(i);
		waitUntil(() -> r.commentsListView.getAdapter() != null);
		assertEquals(1, r.commentsListView.getCount());
		assertEquals("Bob", name(r, 0));
		// Reply rows hide their replies indicator, and clicking one starts nothing.
		assertEquals(View.GONE, replies(r));
		shadowOf(r.commentsListView).performItemClick(0);
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	/** A reply screen whose load fails shows no comments, not the wall's. */
	@Test
	public void failedReplyLoad() throws Exception {
		final FanWallView w = wall();
		shadowOf(w.commentsListView).performItemClick(0);
		// Stopping the server before the reply screen starts makes its load fail.
		server.stop();
		final FanWallView r = (FanWallView) start(shadowOf(w).getNextStartedActivity());
		// A failed load never sets an adapter, so the test waits on the load task itself.
		waitUntil(() -> r.loadDataTask.getStatus() == AsyncTask.Status.FINISHED);
		// A null adapter shows the wall's comments weren't carried over to the reply screen.
		assertNull(r.commentsListView.getAdapter());
	}

	/** Twitter signs in, the post under that name reloads the wall with it; signed in, Twitter opens the comment screen. */
	@Test
	public void commentThroughTwitter() throws Exception {
		final FanWallView w = wall();
		twitter(w, "Zed");
		// The sign-in started the comment screen, and it must post with ADD_COMMENT_VIA_FACEBOOK
		// false; the default of true makes a missing extra fail.
		assertFalse(post(w, "Hi").getBooleanExtra(ADD_COMMENT_VIA_FACEBOOK, true));
		// The reloaded wall now holds a second comment by Zed.
		shows(w, "Zed");
		// Already signed in, Twitter skips the sign-in and opens FanAddCommentsView directly.
		w.chooseAccountsButton.performClick();
		w.addViaTwitter.performClick();
		assertEquals(FanAddCommentsView.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	/** Facebook signs in through LoginButton; /me opens the comment screen posting the Facebook name; a failed answer toasts. */
	@Test
	public void commentThroughFacebook() throws Exception {
		final FanWallView w = wall();
		w.chooseAccountsButton.performClick();
		w.addViaFacebook.performClick();
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Fay");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Peeking leaves the started comment screen in place for post, and the toast comes from
		// the failed answer.
		waitUntil(() -> shadowOf(w).peekNextStartedActivity() != null && ShadowToast.shownToastCount() > 0);
		assertEquals(w.getString(R.string.facebook_login_failure), ShadowToast.getTextOfLatestToast());
		// The default of false makes a missing extra fail.
		assertTrue(post(w, "Hi").getBooleanExtra(ADD_COMMENT_VIA_FACEBOOK, false));
		shows(w, "Fay");
	}

	/** An empty Twitter name gives twitter_login_failure; a failed post gives comment_adding_failure. */
	@Test
	public void failedSignInAndPost() throws Exception {
		final FanWallView w = wall();
		// An empty name toasts twitter_login_failure and opens no comment screen.
		twitter(w, "");
		assertEquals(w.getString(R.string.twitter_login_failure), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(w).getNextStartedActivity());
		twitter(w, "Zed");
		// An empty comment makes the post fail.
		post(w, "");
		assertEquals(w.getString(R.string.comment_adding_failure), ShadowToast.getTextOfLatestToast());
	}

	private FanWallView wall() throws Exception {
		final FanWallView w = openTab("Fan Wall");
		waitUntil(() -> w.commentsListView.getAdapter() != null);
		return w;
	}

	private static String name(FanWallView w, int position) {
		// Reads the FanWallComment behind a row, not its view.
		return ((FanWallComment) w.commentsListView.getItemAtPosition(position)).getName();
	}

	private static int replies(FanWallView w) {
		// Builds the first row's view and returns the visibility of its replies indicator.
		return w.commentsListView.getAdapter().getView(0, null, w.commentsListView).findViewById(R.id.fan_wall_item_replies).getVisibility();
	}

	/**
	 * Opens the accounts panel and checks it is shown, then starts the Twitter screen. It types
	 * the name into the first child of its content, submits with the second and returns the
	 * result.
	 */
	private static void twitter(FanWallView w, String name) throws Exception {
		w.chooseAccountsButton.performClick();
		assertEquals(View.VISIBLE, w.accountsContentView.getVisibility());
		w.addViaTwitter.performClick();
		final Intent i = shadowOf(w).getNextStartedActivity();
		final Activity t = start(i);
		final ViewGroup g = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) g.getChildAt(0)).setText(name);
		g.getChildAt(1).performClick();
		back(w, i, t);
	}

	/**
	 * Takes the screen the wall started most recently, so a sign-in must come first; the intent is
	 * returned so callers can check its extras.
	 */
	private static Intent post(FanWallView w, String comment) throws Exception {
		final Intent i = shadowOf(w).getNextStartedActivity();
		final Activity c = start(i);
		((EditText) c.findViewById(R.id.comment_text)).setText(comment);
		c.findViewById(R.id.send_comment_button).performClick();
		back(w, i, c);
		return i;
	}

	/**
	 * Robolectric doesn't return results itself, so the child's result code is delivered by hand
	 * with no data once it has finished.
	 */
	private static void back(FanWallView w, Intent i, Activity child) throws Exception {
		waitUntil(child::isFinishing);
		shadowOf(w).receiveResult(i, shadowOf(child).getResultCode(), null);
	}

	/**
	 * The wall reloads after a post; the new comment is the second of two.
	 */
	private static void shows(FanWallView w, String name) throws Exception {
		waitUntil(() -> w.commentsListView.getCount() == 2);
		assertEquals(name, name(w, 1));
	}
}
