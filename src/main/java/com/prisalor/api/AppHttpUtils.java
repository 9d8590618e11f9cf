/*
 * Fetches a URL's body over HTTP GET, either blocking the caller or on a new thread whose outcome
 * is posted to the main thread. download reads the whole response into memory. Both request
 * methods decode it as UTF-8, ignoring any charset the server sends.
 */
package com.prisalor.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET requests; asynchronous results are handed to the main thread.
 */
public class AppHttpUtils {

	/**
	 * Bound to the main looper so callbacks run on the UI thread and may touch views.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public static void executeGetRequest(final String url, final AsyncCallback<String> callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final String result = new String(download(url), "UTF-8");
					handler.post(new Runnable() {
						public void run() {
							callback.onResult(result);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						public void run() {
							callback.onError("Request failed: " + url, e);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Blocks the calling thread until the body is read; any IOException, including an HTTP error
	 * status, becomes null.
	 */
	public static String executeGetSyncRequest(String url) {
		try {
			return new String(download(url), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] download(String url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
