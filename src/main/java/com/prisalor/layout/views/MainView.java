/*
 * Start screen. It fetches the tab list, caches it and fills a plain list with the tab labels in
 * server order, so a tapped position is also the tab's index for openTab. Tabs of kind messages
 * also start MessagesService with that tab's extras. The options menu is rebuilt once the tabs
 * exist. On failure the dialog closes and a toast is shown.
 */
package com.prisalor.layout.views;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.api.MessagesService;
import com.prisalor.layout.R;
import com.prisalor.model.TabItem;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: loads the app's tabs from the server and lists them; a tap opens the tab.
 */
public class MainView extends CommonView {

	private ListView listView;

	@Override
	protected int getLayoutId() {
		return R.layout.list_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openTab(position);
			}
		});
		loadData();
	}

	private void loadData() {
		showProgressBar();
		AppHttpUtils.executeGetRequest(AppConstants.TABS + "?app_code=" + cacher().getAppCode(), new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {
				final List<TabItem> tabs = JsonParserUtils.parseTabs(result);
				// Cached before anything else because openTab and the options menu both read the
				// tabs from the cache.
				cacher().setTabs(tabs);
				final List<String> labels = new ArrayList<String>();
				for (int i = 0; i < tabs.size(); i++) {
					labels.add(tabs.get(i).getLabel());
					if ("messages".equals(tabs.get(i).getKind())) {
						// One service start per messages tab, with the same extras its screen
						// would get.
						startService(getTabIntent(i, MessagesService.class));
					}
				}
				listView.setAdapter(new ArrayAdapter<String>(MainView.this, android.R.layout.simple_list_item_1, labels));
				// The menu was built empty while the tabs were null; this makes
				// onCreateOptionsMenu run again.
				invalidateOptionsMenu();
				stopProgressBar();
			}

			@Override
			public void onError(String errorMessage, Throwable e) {
				super.onError(errorMessage, e);
				stopProgressBar();
				ViewUtils.showShortToast(getApplicationContext(), R.string.tab_loading_failure);
			}
		});
	}
}
