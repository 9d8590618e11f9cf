/*
 * Flattens several section adapters into one list, with a header row placed before each section's
 * rows, in the order the sections were added. Each position method walks the sections, subtracting
 * each section's size plus one for its header until the position falls inside a section. Headers
 * get view type 0 and are disabled. Item rows are delegated to the owning adapter with the header
 * offset removed.
 */
package com.prisalor.layout.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins section adapters into one list, each section under a header row that can't be clicked.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	/**
	 * LinkedHashMap keeps sections in the order added; adding an existing title replaces its
	 * adapter in place.
	 */
	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final LayoutInflater inflater;
	private final int headerLayoutId;
	private final int barColor;
	private final int textColor;

	public SeparatedListAdapter(Context context, int headerLayoutId, int barColor, int textColor) {
		this.inflater = LayoutInflater.from(context);
		this.headerLayoutId = headerLayoutId;
		this.barColor = barColor;
		this.textColor = textColor;
	}

	public void addSection(String section, Adapter adapter) {
		sections.put(section, adapter);
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections.values()) {
			// Plus one per section for its header. Example: sections of 2 and 3 items give 7 rows.
			count += adapter.getCount() + 1;
		}
		return count;
	}

	/**
	 * @return the row's item, null for a header
	 */
	public Object getItem(int position) {
		// Example with sections of 2 and 3 items: position 4 is not 0 and exceeds 2, so it drops
		// to 1 and maps to item 0 of the second section. Position 3 drops to 0 and is the second
		// header.
		for (Adapter adapter : sections.values()) {
			if (position == 0) {
				return null;
			}
			if (position <= adapter.getCount()) {
				return adapter.getItem(position - 1);
			}
			position -= adapter.getCount() + 1;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep recycled header views apart from item rows, so the cast to TextView
		// in getView holds.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		for (Adapter adapter : sections.values()) {
			if (position == 0) {
				return TYPE_HEADER;
			}
			position -= adapter.getCount() + 1;
		}
		// Reached for any position that isn't a header.
		return TYPE_HEADER + 1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled so taps on them aren't delivered.
		return getItemViewType(position) != TYPE_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			final Adapter adapter = section.getValue();
			if (position == 0) {
				final TextView header = (TextView) (convertView != null ? convertView
						: inflater.inflate(headerLayoutId, parent, false));
				header.setText(section.getKey());
				header.setBackgroundColor(barColor);
				header.setTextColor(textColor);
				return header;
			}
			if (position <= adapter.getCount()) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= adapter.getCount() + 1;
		}
		// Only reached for a position past the end.
		return null;
	}
}
