/*
 * Persists the Facebook access token in a private SharedPreferences file and puts it back into a
 * session on restore.
 */
package com.prisalor.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token in SharedPreferences.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";

	public static boolean save(Facebook session, Context context) {
		return prefs(context).edit().putString(TOKEN, session.getAccessToken()).commit();
	}

	/**
	 * With no saved token the session gets null, and the return value is the session's own
	 * validity check.
	 */
	public static boolean restore(Facebook session, Context context) {
		session.setAccessToken(prefs(context).getString(TOKEN, null));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		// Clears the whole preferences file, not just the token key.
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
