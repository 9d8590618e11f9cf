/*
 * Lists coupons as title rows, marking each row enabled or disabled from its coupon so that
 * disabled rows ignore taps.
 */
package com.prisalor.layout.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.prisalor.model.CouponItem;

import java.util.List;

/**
 * Coupon rows; a coupon turned off can't be opened.
 */
public class CouponAdapter extends AbstractAdapter<CouponItem> {

	public CouponAdapter(Context context, List<CouponItem> list, int layoutId) {
		super(context, list, layoutId);
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each row.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return items.get(position).isEnabled();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final View view = getTitleView(convertView, parent, items.get(position));
		// Set on every bind because recycled rows carry the previous coupon's state.
		view.setEnabled(isEnabled(position));
		return view;
	}
}
