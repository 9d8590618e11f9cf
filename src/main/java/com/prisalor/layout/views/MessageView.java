/*
 * Loads the messages, stores the full parsed list in the cache and shows the messages as title
 * rows with alternating colours. No tap listener is set, so the rows only display.
 */
package com.prisalor.layout.views;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;
import com.prisalor.layout.adapters.InfoItemAdapter;
import com.prisalor.model.InfoItem;
import com.prisalor.model.MessageItem;
import com.prisalor.utils.JsonParserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages tab, also opened from the new-message notification.
 */
public class MessageView extends CommonListView<MessageItem> {

	@Override
	protected void loadData() {
		showProgressBar();
		AppHttpUtils.executeGetRequest(AppConstants.MESSAGES + "?app_code=" + cacher().getAppCode(), new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				items = JsonParserUtils.parseMessages(result);
				cacher().setMessagesList(items);
				final List<MessageItem> rows = new ArrayList<MessageItem>();
				for (MessageItem item : items) {
					// Adding each item after colouring it alternates the colours row by row.
					rows.add(getWrappedItem(item, rows));
				}
				// Copied into a list typed by InfoItem because the adapter takes that type.
				listView.setAdapter(new InfoItemAdapter(getApplicationContext(), new ArrayList<InfoItem>(rows), R.layout.info_item_row));
				stopProgressBar();
			}
		});
	}
}
