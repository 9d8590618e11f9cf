package com.prisalor.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.android.AsyncFacebookRunner;

import org.json.JSONObject;

/**
 * Parses the answer of a request and hands it to onComplete on the main thread, null on failure.
 */
public abstract class AsyncRequestListener implements AsyncFacebookRunner.RequestListener {

	public abstract void onComplete(JSONObject obj);

	/**
	 * An unparseable response also gives null, the same as onError, so onComplete(JSONObject)
	 * can't tell the two apart.
	 */
	public void onComplete(String response) {
		JSONObject obj;
		try {
			obj = new JSONObject(response);
		} catch (Exception e) {
			obj = null;
		}
		post(obj);
	}

	public void onError(Exception e) {
		post(null);
	}

	/**
	 * Listener methods may be called off the main thread. Posting here lets onComplete touch
	 * views.
	 */
	private void post(final JSONObject obj) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				onComplete(obj);
			}
		});
	}
}
