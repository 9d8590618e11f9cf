/*
 * Plain holder pairing a row's title TextView and ImageView; it does no lookup or binding itself.
 */
package com.prisalor.layout.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holders kept in the rows' tags.
 */
public class ListItemHolder {

	public static class InfoItem {
		private TextView textViewTitle;
		private ImageView imageView;

		public TextView getTextViewTitle() {
			return textViewTitle;
		}

		public void setTextViewTitle(TextView textViewTitle) {
			this.textViewTitle = textViewTitle;
		}

		public ImageView getImageView() {
			return imageView;
		}

		public void setImageView(ImageView imageView) {
			this.imageView = imageView;
		}
	}
}
