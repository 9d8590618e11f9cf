/*
 * Binds fan wall comments to rows showing the author's name and the comment text. The rootList
 * flag decides whether each row's replies marker is shown.
 */
package com.prisalor.layout.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalor.layout.R;
import com.prisalor.model.FanWallComment;

import java.util.List;

/**
 * Fan wall comments; rows of the root list show that they open replies.
 */
public class FallWallAdapter extends AbstractAdapter<FanWallComment> {

	private final boolean rootList;

	public FallWallAdapter(Context context, List<FanWallComment> comments, int layoutId, boolean rootList) {
		super(context, comments, layoutId);
		this.rootList = rootList;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout must contain the name, text and replies views looked up below.
		final View view = convertView != null ? convertView : inflater.inflate(layoutItemResourceId, parent, false);
		final FanWallComment comment = items.get(position);
		((TextView) view.findViewById(R.id.fan_wall_item_name)).setText(comment.getName());
		((TextView) view.findViewById(R.id.fan_wall_item_text)).setText(comment.getText());
		// Set on every bind rather than only on inflate, because rows are recycled.
		view.findViewById(R.id.fan_wall_item_replies).setVisibility(rootList ? View.VISIBLE : View.GONE);
		return view;
	}
}
