/*
 * Robolectric tests for the events list and the event detail screen. list waits for the adapter,
 * and rows joins every row's text with a trailing bar. tap clicks a row and returns the intent it
 * started, or null when nothing started. The detail tests read the HTML given to the shadow
 * WebView and check how Back behaves; the failure test swaps the server for one serving a
 * temporary JSON file.
 */
package com.prisalor.layout.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalor.AppTestCase;
import com.prisalor.layout.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

public class EventsTest extends AppTestCase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An adapter is set only when loading ends, so this blocks until the rows exist.
	 */
	private static ListView list(Activity events) throws Exception {
		final ListView list = events.findViewById(R.id.list_view);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	/**
	 * Headers and events come in one sequence with | after each, so an empty row shows as a lone
	 * bar.
	 */
	private static String rows(ListView list) {
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows += ((TextView) list.getAdapter().getView(i, null, list)).getText() + "|";
		}
		return rows;
	}

	/**
	 * A null result shows the click started nothing, which is how disabled rows are checked.
	 */
	private static Intent tap(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	/** The events tab lists its events under their sections, cached per tab; a tap opens the detail. */
	@Test
	public void eventListOpensDetail() throws Exception {
		final Activity events = openTab("Events");
		final ListView list = list(events);
		// Section headers sit at positions 0 and 3, each followed by its events.
		assertEquals("Concerts|Jazz night|Open-air rock|Talks|Coffee origins|", rows(list));
		// Position 2, the second concert, must carry id e2.
		final Intent detail = tap(list, 2);
		assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("e2", detail.getStringExtra("EVENTID"));
		// With the server stopped, a new visit can show the same rows only from the per-tab cache.
		server.stop();
		assertEquals(rows(list), rows(list(start(events.getIntent()))));
	}

	/** Header rows can't be clicked; a tab without events shows a lone "no events" row that does nothing. */
	@Test
	public void headersAndNoEventsRowDoNothing() throws Exception {
		final Activity events = openTab("Events");
		final ListView list = list(events);
		assertFalse(list.getAdapter().isEnabled(0) || list.getAdapter().isEnabled(3));
		assertNull(tap(list, 0));
		// A copy of the intent points at tab 4, which has no events. Its first row is empty and
		// its second reads no events.
		final ListView none = list(start(new Intent(events.getIntent()).putExtra("TAB_SPECIAL_ID", "4")));
		assertEquals("|no events|", rows(none));
		assertNull(tap(none, 1));
	}

	/** The detail shows the event's HTML; Back steps back in the WebView first, then closes. */
	@Test
	public void detailShowsEventAndGoesBack() throws Exception {
		final Activity detail = start(tap(list(openTab("Events")), 1));
		final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.webview));
		waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
		// The ampersand arrives HTML-escaped in the loaded data.
		assertEquals("<h1>Jazz night</h1><p>Friday, 8 pm &amp; late.</p>", web.getLastLoadDataWithBaseURL().data);
		// Faking a history makes Back go back inside the WebView instead of closing the screen.
		web.setCanGoBack(true);
		detail.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(detail.isFinishing());
		web.setCanGoBack(false);
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	/** An event without description, or a failed request, shows the failure message and closes. */
	@Test
	public void detailFailureCloses() throws Exception {
		final File data = tmp.newFile();
		// Keys and values are unquoted, and the only event, e9, has a title but no description.
		Files.writeString(data.toPath(), "{tabs:[{app_code:appserver,id:3,label:Events,kind:events}],events:[{app_code:appserver,tab_id:3,id:e9,title:Empty}]}");
		server.stop();
		server = startServer(data);
		// Position 1 is e9, right under the tab's header row.
		final Intent intent = tap(list(openTab("Events")), 1);
		// e9 lacks a description and zz is not in the data, so both must end with the failure
		// toast and a finished screen.
		for (String id : new String[] {"e9", "zz"}) {
			// Toasts are cleared each round so the check sees only this round's toast.
			ShadowToast.reset();
			// putExtra changes the shared intent before each start.
			final Activity detail = start(intent.putExtra("EVENTID", id));
			waitUntil(detail::isFinishing);
			assertEquals(detail.getString(R.string.webview_failure_data), ShadowToast.getTextOfLatestToast());
		}
	}
}
