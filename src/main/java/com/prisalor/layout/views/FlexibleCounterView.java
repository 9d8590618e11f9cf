/*
 * Turns a tab's list of named fields into rows of counters the user raises and lowers, and mails
 * the totals. loadData fetches the fields for the tab id in the background, caching an optional
 * Base64 background and custom button image. onPostExecute then builds one row per field or, when
 * nothing was parsed, closes the screen. Counts live in fieldsCounters by field position, which
 * the row buttons and the email body share.
 */
package com.prisalor.layout.views;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import android.util.Base64;
import com.prisalor.api.CachingManager;
import com.prisalor.layout.R;
import com.prisalor.model.StatFieldsItem;
import com.prisalor.utils.ImageUtils;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.ViewUtils;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FlexibleCounterView extends CommonView {

	private AsyncTask<Void, Void, Void> loadDataTask;

	/**
	 * Parsed reply. It is set on the background thread and read on the main thread after the task
	 * ends.
	 */
	private StatFieldsItem data;
	private ViewGroup fieldsContainer;
	// used to keep field counts' values
	private List<Integer> fieldsCounters;
	// extras
	private String tabLabel;

	// widgets
	private Button emailButton;

	@Override
	protected void onStop() {
		super.onStop();

		// Cancelling skips onPostExecute, so the progress bar is stopped here, and onRestart sees
		// the cancel and reloads.
		if (loadDataTask != null && loadDataTask.getStatus().equals(AsyncTask.Status.RUNNING)
				&& !loadDataTask.isCancelled()) {
			loadDataTask.cancel(true);
			stopProgressBar();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// loadDataTask is set in onCreate, so it exists here. A load that finished keeps its rows;
		// only a cancelled one is repeated.
		if (loadDataTask.isCancelled()) {
			loadData();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		initViews();
		initListeners();
		loadData();

		if (getIntent().getExtras() != null) {
			tabLabel = getIntent().getExtras().getString(AppConstants.TAB_LABEL);	
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.flexible_counter_layout;
	}

	private void initViews() {
		fieldsContainer = (ViewGroup) findViewById(R.id.stat_fields_container);
		emailButton = (Button) findViewById(R.id.email_counter);
	}

	private void initListeners() {
		emailButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final String lineEnd = "\n";
				final String space = "        ";

				// Before loading finishes there are no counters to send.
				if (data == null || fieldsCounters == null && !data.getFields().isEmpty()) {
					return;
				}
				// Also reached when data has no fields, since && binds tighter than ||; the mail
				// then holds just the message.
				final StringBuilder bodyText = new StringBuilder();
				bodyText.append(data.getMessage()).append(lineEnd).append(lineEnd);

				final List<String> fieldNames = data.getFields();
				for (int i = 0; i < fieldNames.size(); ++i) {
					String name = fieldNames.get(i);
					// Example: message "Totals" with fields Cups and Plates at 3 and -1 gives
					// "Totals", a blank line, "Cups        3", "Plates        -1", then a closing
					// blank line.
					bodyText.append(name).append(space).append(fieldsCounters.get(i)).append(lineEnd);
				}

				bodyText.append(lineEnd);
				ViewUtils.email(FlexibleCounterView.this, new String[]{data.getEmail()}, tabLabel, bodyText.toString());
			}
		});
	}

	private void loadData() {
		showProgressBar();
		// Read on the main thread before the task starts.
		final String tabId = getIntent().getExtras().getString(AppConstants.TAB_SPECIAL_ID);

		loadDataTask = new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... params) {
				final String strUrl = "http://www.appbuilder.example/iphone/stat_fields.php?app_code="
						+ cacher().getAppCode() + "&tab_id=" + tabId;
				final String response = AppHttpUtils.executeGetSyncRequest(strUrl);
				data = JsonParserUtils.parseStatFields(response);
				if (data == null) {
					return null;
				}

				// cache background image if it exists
				if (data.getImage() != null) {
					// Decoded from Base64 into a Drawable and cached behind a weak reference;
					// initFieldsCounters applies it if it still exists.
					byte[] content = Base64.decode(data.getImage(), Base64.DEFAULT);
					Drawable image = Drawable.createFromStream(new ByteArrayInputStream(content), "src");
					cacher().setStatFieldsBackgroundRef(new WeakReference<Drawable>(image));
				}
				
				// Parsed only when no live custom button is cached. The defineDrawableStructure
				// result goes to CachingManager. When it is null, the text is decoded as a Base64
				// image, and only a non-null Drawable is cached.
				if (cacher().getButtonCustomBgRef() == null
						|| cacher().getButtonCustomBgRef().get() == null) {
					if (data.getCustomButton() != null) {
						final ImageUtils.ButtonData buttonData = ImageUtils.defineDrawableStructure(data.getCustomButton());
						if (buttonData != null) {
							CachingManager.instance().setButtonData(buttonData);
						} else {
							byte[] cont = Base64.decode(data.getCustomButton(), Base64.DEFAULT);
							Drawable newImage = Drawable.createFromStream(new ByteArrayInputStream(cont), "src");
							if (newImage != null) {
								cacher().setButtonCustomBgRef(new WeakReference<Drawable>(newImage));
							}
						}
					}	
				}

				return null;
			}

			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				stopProgressBar();
				// An empty or unparsable reply shows a toast and closes the screen.
				if (data == null) {
					Toast.makeText(getApplicationContext(), R.string.tab_loading_failure, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				initFieldsCounters();
			}
		};

		loadDataTask.execute((Void) null);
	}

	private void initFieldsCounters() {
		final List<String> fields = data.getFields();
		// With no fields no rows are built, and fieldsCounters and the background stay as they
		// were.
		if (fields == null || fields.size() == 0) {
			return;
		}

		// Clearing first keeps a reload from stacking a second set of rows; counters restart at
		// zero.
		fieldsContainer.removeAllViews();
		fieldsCounters = new ArrayList<Integer>();
		final WeakReference<Drawable> bgRef = cacher().getStatFieldsBackgroundRef();
		if (bgRef != null && bgRef.get() != null) {
			findViewById(R.id.counter_root_layout).setBackgroundDrawable(bgRef.get());
		}

		final WeakReference<Drawable> buttonBgRef = cacher().getButtonCustomBgRef();
		for (String field : fields) {
			fieldsCounters.add(0);
			// Each row's listeners keep their own index: the third field gets 2.
			final int currentPos = fieldsCounters.size() - 1;

			final ViewGroup fieldView = (ViewGroup) ViewUtils.loadLayout(getApplicationContext(), 
					R.layout.flexible_counter_item);
			final TextView counterTextName = (TextView) fieldView.findViewById(R.id.counter_text_name);
			counterTextName.setText(field);

			final TextView counterView = (TextView) fieldView.findViewById(R.id.counter_text);
			counterView.setText(String.valueOf(fieldsCounters.get(currentPos)));

			// decrease button
			final Button counterDecButton = (Button) fieldView.findViewById(R.id.counter_decrease_button);
			final Button counterIncButton = (Button) fieldView.findViewById(R.id.counter_increase_button);

			counterIncButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					int currentValue = fieldsCounters.get(currentPos);
					fieldsCounters.set(currentPos, ++currentValue);
					counterView.setText(String.valueOf(fieldsCounters.get(currentPos)));
				}
			});

			counterDecButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					int currentValue = fieldsCounters.get(currentPos);
					// There is no lower bound, so one tap on decrease at 0 shows -1.
					fieldsCounters.set(currentPos, --currentValue);
					counterView.setText(String.valueOf(fieldsCounters.get(currentPos)));
				}
			});
			
			// A live cached custom drawable replaces the default style on both row buttons, and
			// likewise on the email button below.
			if (buttonBgRef != null && buttonBgRef.get() != null) {
				counterDecButton.setBackgroundDrawable(buttonBgRef.get());
				counterIncButton.setBackgroundDrawable(buttonBgRef.get());
			} else {
				setButtonStyle(counterIncButton);
				setButtonStyle(counterDecButton);
			}

			fieldsContainer.addView(fieldView);
		}
		
		if (buttonBgRef != null && buttonBgRef.get() != null) {
			emailButton.setBackgroundDrawable(buttonBgRef.get());
		} else {
			setButtonStyle(emailButton);
		}
	}
}
