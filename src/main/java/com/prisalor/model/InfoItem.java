/*
 * Subclasses add ids and other fields on top of these. Row colours count as set only after
 * setColors has run, and the image is held only weakly.
 */
package com.prisalor.model;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * Base of the list models: a title, a description, an optional image and optional row colours.
 */
public class InfoItem {

	private String title;
	private String description;
	/**
	 * Callers must check for two nulls: the reference itself is null until setImage runs, and its
	 * get() returns null once the drawable has been reclaimed.
	 */
	private WeakReference<Drawable> image;
	private boolean hasColor;
	private int itemColor;
	private int itemTextColor;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WeakReference<Drawable> getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = new WeakReference<Drawable>(image);
	}

	public boolean hasColor() {
		return hasColor;
	}

	public int getItemColor() {
		return itemColor;
	}

	public int getItemTextColor() {
		return itemTextColor;
	}

	public void setColors(int itemColor, int itemTextColor) {
		this.itemColor = itemColor;
		this.itemTextColor = itemTextColor;
		// The flag is what tells set colours apart from the default values of zero; nothing clears
		// it again.
		hasColor = true;
	}
}
