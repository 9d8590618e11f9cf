/*
 * Robolectric tests for the tab launcher and for the options menu that screens share. check
 * asserts an intent's target screen and its tab special id and label extras, then returns its
 * TAB_ID. That lets two intents for the same tab be compared by id. Both the launcher list and the
 * menu must show LABELS in the server's order.
 */
package com.prisalor.layout.views;

import static com.prisalor.api.AppConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.prisalor.AppTestCase;
import com.prisalor.api.MessagesService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

public class MainViewTest extends AppTestCase {

	/**
	 * Tab labels in server order; an index here is the matching list row and menu item.
	 */
	private static final String[] LABELS = {"Coupons", "QR Coupons", "Events", "Fan Wall", "Email Photo", "Counter", "Messages", "Gallery"};

	private static long check(Intent intent, Class<?> screen, String id, String label) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra(TAB_SPECIAL_ID));
		assertEquals(label, intent.getStringExtra(TAB_LABEL));
		// -1 marks a missing TAB_ID, which the events check rules out.
		return intent.getLongExtra(TAB_ID, -1);
	}

	private static Intent tap(ListView tabs, int position) {
		shadowOf(tabs).performItemClick(position);
		return shadowOf((Activity) tabs.getContext()).getNextStartedActivity();
	}

	/** The launcher lists the server's tabs, starts MessagesService and opens a tab with its extras. */
	@Test
	public void launcherListsAndOpensTabs() throws Exception {
		final ListView tabs = launch();
		assertEquals(LABELS.length, tabs.getAdapter().getCount());
		for (int i = 0; i < LABELS.length; i++) {
			assertEquals(LABELS[i], tabs.getAdapter().getItem(i));
		}
		// Launching starts MessagesService for the Messages tab, and its TAB_ID must match the one
		// a tap on row 6 passes.
		final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		final long messages = check(service, MessagesService.class, "7", "Messages");
		assertEquals(messages, check(tap(tabs, 6), MessageView.class, "7", "Messages"));
		final long events = check(tap(tabs, 2), EventActivity.class, "3", "Events");
		assertTrue(events != messages && events != -1);
	}

	/** A screen's menu lists the tabs and opens one as the launcher does; GalleryPreview shows none. */
	@Test
	public void menuListsAndOpensTabs() throws Exception {
		final Activity events = openTab("Events");
		// RoboMenu lets onCreateOptionsMenu fill a menu with no real action bar.
		final Menu menu = new RoboMenu(events);
		assertTrue(events.onCreateOptionsMenu(menu));
		assertEquals(LABELS.length, menu.size());
		for (int i = 0; i < LABELS.length; i++) {
			assertEquals(LABELS[i], menu.getItem(i).getTitle());
		}
		// Item 5 is Counter, and the menu and the launcher must give it the same TAB_ID.
		shadowOf(events).clickMenuItem(menu.getItem(5).getItemId());
		final long counter = check(shadowOf(events).getNextStartedActivity(), FlexibleCounterView.class, "6", "Counter");
		assertEquals(counter, check(tap(launch(), 5), FlexibleCounterView.class, "6", "Counter"));
		final Activity gallery = openTab("Gallery");
		final Menu none = new RoboMenu(gallery);
		// Returning false means the gallery preview shows no menu.
		assertFalse(gallery.onCreateOptionsMenu(none));
		assertEquals(0, none.size());
	}
}
