// Stand-in for the Facebook SDK: the account name typed in a dialog is the session and its access token.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

public class Facebook {

	private String accessToken;

	/**
	 * Ignores permissions; the typed name becomes the token, not one Facebook issues.
	 */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		final EditText name = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle("Facebook account name")
				.setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String account = name.getText().toString().trim();
						if (account.isEmpty()) {
							listener.onCancel();
						} else {
							accessToken = account;
							Bundle values = new Bundle();
							values.putString("access_token", accessToken);
							listener.onComplete(values);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	public boolean isSessionValid() {
		// Unlike the SDK, this neither tracks nor checks token expiry.
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void logout(Context context) {
		accessToken = null;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onCancel();
	}
}
