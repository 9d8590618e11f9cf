/*
 * An event row: the base list fields plus a server id and the section it is grouped under.
 */
package com.prisalor.model;

public class EventItem extends InfoItem {

	private String id;
	private String section;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}
}
