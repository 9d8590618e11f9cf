/*
 * Groups the gallery's item type; each item is serializable and carries only an id.
 */
package com.prisalor.model;

import java.io.Serializable;

public class GalleryData {

	public static class Item implements Serializable {
		private final String id;

		public Item(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
