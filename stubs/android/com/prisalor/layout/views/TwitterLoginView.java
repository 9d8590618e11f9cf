// Stand-in for Twitter sign-in: the typed name is the signed-in account.
package com.prisalor.layout.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prisalor.api.AppConstants;
import com.prisalor.api.CachingManager;

public class TwitterLoginView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText name = new EditText(this);
		name.setHint("Twitter name");
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String text = name.getText().toString().trim();
				if (text.isEmpty()) {
					setResult(AppConstants.TWITTER_LOGIN_FAILURE);
				} else {
					CachingManager.instance().setTwitterUserName(text);
					setResult(AppConstants.TWITTER_LOGIN_SELECTED);
				}
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(name);
		layout.addView(ok);
		setContentView(layout);
	}
}
