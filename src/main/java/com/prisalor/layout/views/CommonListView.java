/*
 * Base for list screens. onCreate sets the layout through CommonView, then finds the list view and
 * section colours, then asks the subclass to load data. Subclasses fill listView and items,
 * usually in a network callback. They call initListViewListener when rows should react to taps,
 * which routes each tap to onListItemClick.
 */
package com.prisalor.layout.views;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prisalor.layout.R;
import com.prisalor.layout.adapters.SeparatedListAdapter;
import com.prisalor.model.InfoItem;

import java.util.List;

/**
 * Base of the list screens: a list view, the items and their odd/even row colours.
 */
public abstract class CommonListView<T extends InfoItem> extends CommonView {

	protected List<T> items;
	protected ListView listView;
	protected SeparatedListAdapter adapter;
	protected int sectionBarColor;
	protected int sectionTextColor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before loadData, whose callbacks use listView.
		initViews();
		loadData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.list_layout;
	}

	protected void initViews() {
		listView = (ListView) findViewById(R.id.list_view);
		sectionBarColor = getResources().getColor(R.color.section_bar_color);
		sectionTextColor = getResources().getColor(R.color.section_text_color);
	}

	protected abstract void loadData();

	protected void initListViewListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(parent, view, position, id);
			}
		});
	}

	/**
	 * Does nothing by default; subclasses override it.
	 */
	protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * Gives the item the colours of the row it takes at the end of the list.
	 */
	protected T getWrappedItem(T item, List<T> list) {
		// The row's parity comes from the list size before the item is added, so callers must
		// append the returned item to the same list. Example: an empty list gives odd_row_color to
		// the first item, and size 1 gives even_row_color to the second.
		final int color = list.size() % 2 == 0 ? R.color.odd_row_color : R.color.even_row_color;
		item.setColors(getResources().getColor(color), getResources().getColor(R.color.row_text_color));
		return item;
	}
}
