/*
 * One fan-wall comment whose id, poster name and text are fixed when parseFanWallData builds it.
 */
package com.prisalor.model;

public class FanWallComment {

	private final String id;
	private final String name;
	private final String text;

	public FanWallComment(String id, String name, String text) {
		this.id = id;
		this.name = name;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}
}
