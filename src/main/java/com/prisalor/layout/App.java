package com.prisalor.layout;

import android.app.Application;

import com.prisalor.debug.DebugTools;
import com.prisalor.storage.StorageKeeper;

/**
 * The application: crash dumps and the coupon storage are set up at start.
 */
public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Constructed only for what its constructor does; the object is dropped.
		new DebugTools();
		// Runs before any activity starts, so screens can rely on the storage.
		StorageKeeper.instance().init(this);
	}
}
