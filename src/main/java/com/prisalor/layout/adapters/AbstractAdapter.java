/*
 * Shared base for list adapters. It holds the inflater, the row layout id and the backing list,
 * and answers count, item and id from that list. It also offers helpers that subclasses use in
 * getView to colour rows and to bind single-TextView title rows.
 */
package com.prisalor.layout.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisalor.model.InfoItem;

import java.util.List;

/**
 * Base list adapter over a list of items, each row inflated from one layout.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

	protected final LayoutInflater inflater;
	protected final int layoutItemResourceId;
	/**
	 * Held by reference, not copied, so later changes to the list show on the next redraw.
	 */
	protected final List<T> items;

	public AbstractAdapter(Context context, List<T> items, int layoutItemResourceId) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.layoutItemResourceId = layoutItemResourceId;
	}

	public int getCount() {
		return items.size();
	}

	public T getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position doubles as the id, so ids aren't stable when the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	protected Drawable getListItemDrawable(int color) {
		return new ColorDrawable(color);
	}

	protected void setTextColorToView(int color, TextView... views) {
		for (TextView view : views) {
			view.setTextColor(color);
		}
	}

	/**
	 * Binds a row whose layout is a single TextView: the item's title and its colours.
	 */
	protected TextView getTitleView(View convertView, ViewGroup parent, InfoItem item) {
		// Reuses the recycled row when one is given; otherwise it inflates without attaching and
		// lets the ListView add the row. The layout's root must be a TextView for the cast.
		final TextView view = (TextView) (convertView != null ? convertView
				: inflater.inflate(layoutItemResourceId, parent, false));
		view.setText(item.getTitle());
		// Colours are applied only for items that carry them.
		if (item.hasColor()) {
			view.setBackgroundDrawable(getListItemDrawable(item.getItemColor()));
			setTextColorToView(item.getItemTextColor(), view);
		}
		return view;
	}
}
