/*
 * Exercises the message polling service, the messages tab, the crash dump and the row adapter
 * against the local server that the base class starts. serve swaps that server for one that holds
 * only the given messages. notes reads the notifications posted so far, and check runs one poll
 * and waits until the cached list changes. The tests read private service fields and call the
 * private poll through reflection, so renaming those members breaks them.
 */
package com.prisalor.api;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prisalor.AppTestCase;
import com.prisalor.layout.App;
import com.prisalor.layout.R;
import com.prisalor.layout.adapters.InfoItemAdapter;
import com.prisalor.layout.views.MessageView;
import com.prisalor.model.InfoItem;
import com.prisalor.model.MessageItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MessagesTest extends AppTestCase {

	/**
	 * Gives each test its own files for serve, which are removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static List<Notification> notes() {
		// Reads Robolectric's record of the notifications posted so far.
		return shadowOf((NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(String key) {
		// Looks only at the first notification, so every caller assumes one has been posted.
		return String.valueOf(notes().get(0).extras.getCharSequence(key));
	}

	private void serve(String messages) throws Exception {
		// The old server is stopped first, and startServer points the app's proxy settings at the
		// new server's port.
		server.stop();
		final File file = folder.newFile();
		// An empty string gives an empty messages array.
		Files.write(file.toPath(), ("{\"messages\":[" + messages + "]}").getBytes());
		server = startServer(file);
	}

	private static void check() throws Exception {
		// The reference is kept so the wait below can tell, by identity, when the poll has stored
		// a new list object.
		final List<MessageItem> cached = CachingManager.instance().getMessagesList();
		// The service is only created, with no start command, and its poll is called directly.
		ReflectionHelpers.callInstanceMethod(Robolectric.buildService(MessagesService.class).create().get(), "checkMessages");
		waitUntil(() -> CachingManager.instance().getMessagesList() != cached);
	}

	/** The launcher's service notifies of the two new messages after its delay; the notification opens the tab. */
	@Test
	public void notifiesOfNewMessages() throws Exception {
		launch();
		final long start = System.currentTimeMillis();
		// The service is built from the intent the launcher started it with, and the start command
		// sets off its polling timer.
		final MessagesService service = Robolectric.buildService(MessagesService.class,
				shadowOf(getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
		// Waits in steps of 8 s up to 40 s in total, so each call stays within the roughly 10 s
		// that waitUntil allows; every step ends early once a notification appears.
		for (int i = 1; i < 6; i++) {
			final long until = start + 8000 * i;
			waitUntil(() -> !notes().isEmpty() || System.currentTimeMillis() > until);
		}
		((Timer) ReflectionHelpers.getField(service, "pushNotificationTimer")).cancel();
		// Fails if the notification arrived before 30 s, because the loop would then have ended
		// early.
		assertTrue(System.currentTimeMillis() - start >= 30000);
		assertEquals(1, notes().size());
		assertEquals(getApplication().getString(R.string.push_notification_coming), text(Notification.EXTRA_TITLE));
		// With two new messages the text is empty, unlike the single-message case below.
		assertEquals("", text(Notification.EXTRA_TEXT));
		final Intent open = shadowOf(notes().get(0).contentIntent).getSavedIntent();
		assertEquals(MessageView.class.getName(), open.getComponent().getClassName());
		assertEquals(6, open.getLongExtra(AppConstants.TAB_ID, -1));
		assertEquals("Messages", open.getStringExtra(AppConstants.TAB_LABEL));
	}

	/** The messages tab lists the messages and caches them, so the service finds nothing new. */
	@Test
	public void listsAndCachesMessages() throws Exception {
		final ListView list = ((MessageView) openTab("Messages")).findViewById(R.id.list_view);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			final TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.info_item_text);
			assertEquals(new String[] {"Welcome to the app!", "Jazz night this Friday"}[i], title.getText().toString());
		}
		// The tab has already cached both messages, so this poll finds nothing new.
		check();
		assertTrue(notes().isEmpty());
	}

	/** A second start replaces the polling timer, and stopping the service cancels it. */
	@Test
	public void restartAndStopCancelPolling() throws Exception {
		final ServiceController<MessagesService> service = Robolectric.buildService(MessagesService.class, new Intent()).create().startCommand(0, 1);
		final Timer first = ReflectionHelpers.getField(service.get(), "pushNotificationTimer");
		// The timer is read again after a second start command and before destroy, so both the
		// replaced timer and the current one are checked.
		final Timer second = ReflectionHelpers.getField(service.startCommand(0, 2).get(), "pushNotificationTimer");
		service.destroy();
		for (Timer timer : new Timer[] {first, second}) {
			// Timer.schedule throws IllegalStateException once a timer has been cancelled, so this
			// proves both timers were cancelled.
			assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1));
		}
	}

	/** The "No messages" placeholder gives no notification. */
	@Test
	public void placeholderNotNotified() throws Exception {
		serve("");
		check();
		assertTrue(notes().isEmpty());
	}

	/** One message on the first fetch, then exactly one new message: each shows its title. */
	@Test
	public void oneNewMessageShowsTitle() throws Exception {
		// This is the only message served, so its title becomes the notification text.
		serve("{\"app_code\":\"appserver\",\"id\":\"m1\",\"title\":\"Hi\"}");
		check();
		assertEquals("Hi", text(Notification.EXTRA_TEXT));
		server.stop();
		// Switches back to the sample data for the second poll.
		server = startServer(new File("stubs/appserver/sample/app.json"));
		check();
		assertEquals("Jazz night this Friday", text(Notification.EXTRA_TEXT));
	}

	/** An uncaught exception's stack trace goes to App-<date>.crash.info, then to the handler there before. */
	@Test
	public void dumpsCrash() throws Exception {
		final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] seen = new Throwable[1];
		// The recording handler is set before the app installs its own, so the test can see
		// whether the app passes the exception on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
		try {
			((App) getApplication()).onCreate();
			final RuntimeException crash = new RuntimeException("crash");
			final Thread thread = new Thread(() -> {
				throw crash;
			});
			thread.start();
			// Joining makes sure both handlers have run before the checks.
			thread.join();
			assertSame(crash, seen[0]);
			final File[] dumps = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.matches("App-.+\\.crash\\.info"));
			assertEquals(1, dumps.length);
			// The trace's first frame is the lambda inside this class, so the dump starts with the
			// exception line followed by that frame.
			assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).startsWith("java.lang.RuntimeException: crash\n\tat " + getClass().getName()));
		} finally {
			// Restored so that later tests run under the usual handler.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	/** Info rows show the HTML title, the image only while it is held, and the row's colours when it has them. */
	@Test
	public void bindsInfoRows() throws Exception {
		final ColorDrawable image = new ColorDrawable(Color.BLUE);
		final InfoItem held = new InfoItem();
		held.setTitle("<b>Held</b>");
		held.setImage(image);
		held.setColors(Color.RED, Color.WHITE);
		final InfoItem lost = new InfoItem();
		lost.setTitle("Lost");
		lost.setImage(image);
		// Clearing the reference acts as if the drawable had been reclaimed.
		lost.getImage().clear();
		final InfoItemAdapter adapter = new InfoItemAdapter(getApplication(), Arrays.asList(held, lost), R.layout.info_item_row);
		View row = adapter.getView(0, null, null);
		final TextView title = row.findViewById(R.id.info_item_text);
		assertEquals("Held", title.getText().toString());
		assertSame(image, row.findViewById(R.id.info_item_image).getBackground());
		assertEquals(Color.RED, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		// Binding the lost item into the held item's row must replace the old image rather than
		// leave it in place.
		assertNotSame(image, adapter.getView(1, row, null).findViewById(R.id.info_item_image).getBackground());
		row = adapter.getView(1, null, null);
		// A cleared image still leaves some background on the image view.
		assertNotNull(row.findViewById(R.id.info_item_image).getBackground());
		// Without setColors the adapter gives the row no background.
		assertNull(row.getBackground());
	}
}
