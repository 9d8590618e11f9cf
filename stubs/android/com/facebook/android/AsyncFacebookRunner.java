// Stand-in for the Facebook SDK: answers only "/me", from the signed-in account.
package com.facebook.android;

import org.json.JSONObject;

public class AsyncFacebookRunner {

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				String account = fb.getAccessToken();
				// Unlike the SDK, which queries the Graph API, this answers only "/me".
				if (!fb.isSessionValid() || !"/me".equals(graphPath)) {
					listener.onError(new Exception("Cannot answer " + graphPath));
				} else {
					String id = Integer.toString(account.hashCode() & Integer.MAX_VALUE);
					listener.onComplete("{\"id\":\"" + id + "\",\"name\":" + JSONObject.quote(account) + "}");
				}
			}
		}).start();
	}

	public interface RequestListener {
		void onComplete(String response);

		void onError(Exception e);
	}
}
