/*
 * Posts a fan wall comment as a GET request carrying the poster's name, the text, the app code,
 * the tab id and the parent comment id. The name comes from the cached Facebook or Twitter user,
 * depending on an intent flag. The screen shows progress while sending and finishes with a result
 * code the caller can read.
 */
package com.prisalor.layout.views;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;

/**
 * Sends a fan wall comment under the Twitter or Facebook name.
 */
public class FanAddCommentsView extends CommonView {

	private EditText commentText;

	@Override
	protected int getLayoutId() {
		return R.layout.fan_add_comment_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentText = (EditText) findViewById(R.id.comment_text);
		final Button sendButton = (Button) findViewById(R.id.send_comment_button);
		setButtonStyle(sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	private void sendComment() {
		// Twitter is used unless the intent's flag is true.
		final String name = getIntent().getBooleanExtra(AppConstants.ADD_COMMENT_VIA_FACEBOOK, false)
				? cacher().getFacebookUserName() : cacher().getTwitterUserName();
		// The name, the text and the ids are URI-encoded so spaces or an ampersand can't break the
		// query; the app code is inserted as it is.
		final String url = AppConstants.FAN_WALL_POST + "?name=" + Uri.encode(name)
				+ "&comment=" + Uri.encode(commentText.getText().toString())
				+ "&app_code=" + cacher().getAppCode()
				+ "&tab_id=" + Uri.encode(getIntent().getStringExtra(AppConstants.TAB_SPECIAL_ID))
				+ "&parent_id=" + Uri.encode(getIntent().getStringExtra(AppConstants.FAN_WALL_COMMENT_PARENT_ID));
		showProgressBar();
		AppHttpUtils.executeGetRequest(url, new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				stopProgressBar();
				setResult(AppConstants.FAN_COMMENT_ADD_SUCCESSFULLY);
				finish();
			}

			@Override
			public void onError(String errorMessage, Throwable e) {
				// Logs through the default handler before reporting the failure.
				super.onError(errorMessage, e);
				stopProgressBar();
				setResult(AppConstants.FAN_COMMENT_ADD_FAILURE);
				finish();
			}
		});
	}
}
