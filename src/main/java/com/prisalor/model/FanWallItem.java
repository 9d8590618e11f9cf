/*
 * One fan-wall entry: its comments in the order they were parsed, and an image that is null when
 * the server sends none.
 */
package com.prisalor.model;

import java.util.List;

public class FanWallItem {

	private final List<FanWallComment> comments;
	private final String image;

	public FanWallItem(List<FanWallComment> comments, String image) {
		this.comments = comments;
		this.image = image;
	}

	public List<FanWallComment> getComments() {
		return comments;
	}

	public String getImage() {
		return image;
	}
}
