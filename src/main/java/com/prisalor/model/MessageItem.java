/*
 * A list row with a server id; parseMessages leaves the id null when the key is missing.
 */
package com.prisalor.model;

public class MessageItem extends InfoItem {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
