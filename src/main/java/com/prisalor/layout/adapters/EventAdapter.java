/*
 * Shows events as single-TextView title rows, coloured by the shared base whenever an event
 * carries colours.
 */
package com.prisalor.layout.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prisalor.model.EventItem;

import java.util.List;

public class EventAdapter extends AbstractAdapter<EventItem> {

	public EventAdapter(Context context, List<EventItem> list, int layoutId) {
		super(context, list, layoutId);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return getTitleView(convertView, parent, items.get(position));
	}
}
