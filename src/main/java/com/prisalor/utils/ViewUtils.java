/*
 * Gathers small UI helpers. The showDialog overloads each pass down to the three-argument form,
 * which shows a message with an OK button. The other helpers inflate a layout, send an email
 * through the system chooser, turn on JavaScript in a web view, show a short toast, and hide a
 * view when an animation ends.
 */
package com.prisalor.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Toast;

import com.prisalor.layout.R;

public class ViewUtils {

	public static void showDialog(Context context, int messageId) {
		showDialog(context, context.getString(messageId));
	}

	public static void showDialog(Context context, String message) {
		showDialog(context, message, null);
	}

	/**
	 * Shows a message with an OK button that runs the action, when one is given.
	 */
	public static void showDialog(Context context, String message, final Runnable onOk) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With a null action the button only closes the dialog.
						if (onOk != null) {
							onOk.run();
						}
					}
				})
				.show();
	}

	public static View loadLayout(Context context, int layoutId) {
		// With no parent, the root's layout parameters are not applied until the caller adds the
		// view to a parent.
		return LayoutInflater.from(context).inflate(layoutId, null);
	}

	public static void email(Context context, String[] to, String subject, String body) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		// With a null array the intent names no recipient, and the user fills one in.
		if (to != null) {
			intent.putExtra(Intent.EXTRA_EMAIL, to);
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)));
	}

	public static void plugWebView(WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
	}

	public static void showShortToast(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hides the view when the animation ends.
	 */
	public static class HideAnimationListener implements Animation.AnimationListener {
		private final View view;

		public HideAnimationListener(View view) {
			this.view = view;
		}

		public void onAnimationEnd(Animation animation) {
			// GONE also frees the view's space in the layout, unlike INVISIBLE.
			view.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}
}
