package com.prisalor.api;

import android.util.Log;

/**
 * Receives the result of a background request on the main thread.
 */
public abstract class AsyncCallback<T> {

	public abstract void onResult(T result);

	/**
	 * By default this only logs. Override it to react in the UI, for example to close a dialog.
	 */
	public void onError(String errorMessage, Throwable e) {
		Log.e("AsyncCallback", errorMessage, e);
	}
}
