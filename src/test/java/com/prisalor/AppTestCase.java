package com.prisalor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.prisalor.api.CachingManager;
import com.prisalor.layout.views.CouponActivity;
import com.prisalor.layout.views.CouponDetailActivity;
import com.prisalor.layout.views.MainView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import appserver.AppServer;

/**
 * Runs the app under Robolectric against the stand-in server on the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected AppServer server;

	@Before
	public void startServer() throws Exception {
		server = startServer(new File("stubs/appserver/sample/app.json"));
		// Static state survives from test to test, so the cached data and both screens'
		// lastChecking are reset here.
		ReflectionHelpers.setStaticField(CachingManager.class, "instance", null);
		ReflectionHelpers.setStaticField(CouponActivity.class, "lastChecking", 0L);
		ReflectionHelpers.setStaticField(CouponDetailActivity.class, "lastChecking", 0L);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the stand-in server and points the app's fixed hosts at it. */
	public static AppServer startServer(File data) throws Exception {
		final AppServer server = AppServer.start(data);
		// These properties send plain HTTP through the local server; HTTPS does not read them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the main looper until the condition holds, while background requests finish. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 1000 rounds of 10 ms, about 10 s of sleep, before the final check fails the
		// test.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			// Runs the tasks posted to the main thread, such as results handed back from
			// background requests.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}

	/** Starts the launcher and waits for the server's tabs to be listed. */
	public static ListView launch() throws Exception {
		final MainView main = Robolectric.buildActivity(MainView.class).setup().get();
		final ListView tabs = main.findViewById(com.prisalor.layout.R.id.list_view);
		// The adapter is set only once the tabs have arrived.
		waitUntil(() -> tabs.getAdapter() != null);
		return tabs;
	}

	/** Taps the launcher's tab of that label and starts the screen it opens. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openTab(String label) throws Exception {
		final ListView tabs = launch();
		int position = 0;
		// Items are compared as strings. A label that is not listed runs past the end and throws.
		while (!label.equals(tabs.getAdapter().getItem(position))) {
			position++;
		}
		shadowOf(tabs).performItemClick(position);
		final Activity main = (Activity) tabs.getContext();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The click only records the intent; the test has to start the activity itself.
		return (T) start(shadowOf(main).getNextStartedActivity());
	}

	/** Starts the activity an intent names, as the system would. */
	protected static Activity start(Intent intent) throws Exception {
		final Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Built with the intent, so the activity reads its extras from getIntent.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}
