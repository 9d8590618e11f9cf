package com.prisalor;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import appserver.AppServer;

/**
 * The start example: runs the app's launcher against the stand-in server on the sample data and
 * prints the tabs it lists. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Not an AppTestCase, so it starts and stops its own server and resets no static state.
		final AppServer server = AppTestCase.startServer(new File("stubs/appserver/sample/app.json"));
		try {
			final ListView tabs = AppTestCase.launch();
			for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
				// Each tab prints as its adapter item's string.
				System.out.println(tabs.getAdapter().getItem(i));
			}
		} finally {
			server.stop();
		}
	}
}
