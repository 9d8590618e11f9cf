/*
 * List screen that loads the events for one tab, from the cache when present and otherwise from
 * the server, then groups them into titled sections. loadData keys both the cache and the request
 * by the tab id from the launching intent, and its callback parses, caches and then builds the
 * list. plugListView groups items by section in first-seen order and gives each section its own
 * row adapter. Tapping a row opens the detail screen with the event id.
 */
package com.prisalor.layout.views;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.prisalor.api.AppConstants;
import com.prisalor.api.AppHttpUtils;
import com.prisalor.api.AsyncCallback;
import com.prisalor.layout.R;
import com.prisalor.layout.adapters.EventAdapter;
import com.prisalor.layout.adapters.SeparatedListAdapter;
import com.prisalor.model.EventItem;
import com.prisalor.utils.JsonParserUtils;
import com.prisalor.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event list view.
 */
public class EventActivity extends CommonListView<EventItem> {

	

	@Override
	protected void loadData() {
		final String tabId = getIntent().getStringExtra(AppConstants.TAB_SPECIAL_ID);
		
		final AsyncCallback<String> callback = new AsyncCallback<String>() {
			@Override
			public void onResult(String result) {

				// The parsed list is cached before display, so revisiting the tab takes the cached
				// branch with no progress bar.
				items = JsonParserUtils.parseEvents(result);
				cacher().setEventsList(items, tabId);

				plugListView();
				stopProgressBar();
			}
		};
		
		if (cacher().getEventsList(tabId) == null){
			showProgressBar();
			String appCode = cacher().getAppCode();
			AppHttpUtils.executeGetRequest(AppConstants.EVENTS + "?app_code=" + appCode
					+ "&tab_id=" + tabId, callback);
		} else {
			items = cacher().getEventsList(tabId);
			plugListView();
		}
	}
	
	private void plugListView() {
		if (!items.isEmpty()){
			// After the loop this holds the last item's title. If it equals the no-events marker,
			// no click listener is attached, so that placeholder row is not tappable.
			String title = "";
			adapter = new SeparatedListAdapter(getApplicationContext(),
					R.layout.section_header, sectionBarColor, sectionTextColor);
			
			// LinkedHashMap keeps sections in the order their first item appears. For example,
			// sections A, B, A yield headers A then B, with both A items under A.
			Map<String, List<EventItem>> sectionsMap = new LinkedHashMap<String, List<EventItem>>();
			for (final EventItem row : items) {
				String section = row.getSection();
				title = row.getTitle();	
				//work out with section.
				if(StringUtils.isEmpty(section)){
					// Empty or missing section names share one group keyed by the empty string.
					section = "";
				}
				
				//extract previous.
				List<EventItem> itemsList = sectionsMap.get(section);
				if (itemsList == null){
					itemsList = new LinkedList<EventItem>();
				}
				
				itemsList.add(getWrappedItem(row, itemsList));
				sectionsMap.put(section, itemsList);   
			}
			
			//feed section list.
			Set<String> sections = sectionsMap.keySet();
			for (String section : sections) {
				List<EventItem> itemsList = sectionsMap.get(section);
				if (itemsList != null && itemsList.size() > 0){
					EventAdapter sectionAdapter = new EventAdapter(
							getApplicationContext(), itemsList, R.layout.event_row);
					adapter.addSection(section, sectionAdapter);
				}
			}	
			
			listView.setAdapter(adapter);
			if (!title.equalsIgnoreCase(AppConstants.NO_EVENTS)){
				initListViewListener();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.prisalor.layout.views.CommonView#onListItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The item comes from the sectioned adapter by position; a null result opens nothing.
		EventItem item = (EventItem)parent.getAdapter().getItem(pos);
		if (item != null){
			Intent intent = new Intent(getApplicationContext(), EventDetailActivity.class);
			intent.putExtra(AppConstants.EVENTID, item.getId());
			intent.putExtra(AppConstants.TAB_ID, getTabId());
			intent.putExtra(AppConstants.TAB_LABEL, getIntent().getStringExtra(AppConstants.TAB_LABEL));
			startActivity(intent);
		}
	}
		
	
}
