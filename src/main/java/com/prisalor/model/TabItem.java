package com.prisalor.model;

/**
 * One tab of the app as the server configures it: its server id, label and kind.
 */
public class TabItem {

	/**
	 * parseTabs gives empty strings, never null, for missing keys.
	 */
	private final String id;
	private final String label;
	private final String kind;

	public TabItem(String id, String label, String kind) {
		this.id = id;
		this.label = label;
		this.kind = kind;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getKind() {
		return kind;
	}
}
