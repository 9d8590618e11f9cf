/*
 * Turns a plain button into a Facebook login and logout toggle. init installs a click handler that
 * checks the session and either logs out and wipes the stored token, or starts authorization and
 * saves the token on success. Each step is announced through SessionEvents.
 */
package com.prisalor.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.Facebook;

/**
 * Button that logs in to Facebook, or logs out when the session is valid.
 */
public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before the button does anything. The hosting context must be an Activity
	 * because it is cast to one for authorize.
	 */
	public void init(final Facebook fb, final String[] permissions) {
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (fb.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					fb.logout(getContext());
					SessionStore.clear(getContext());
					SessionEvents.onLogoutFinish();
				} else {
					fb.authorize((Activity) getContext(), permissions, new Facebook.DialogListener() {

						public void onComplete(Bundle values) {
							SessionStore.save(fb, getContext());
							SessionEvents.onLoginSuccess();
						}

						public void onCancel() {
							SessionEvents.onLoginError("Action Canceled");
						}
					});
				}
			}
		});
	}
}
