/*
 * Fixed values for a form screen: an email address, a message, the list of fields in server order,
 * and an optional image and custom button. parseStatFields returns null instead of an item when
 * the fields array is missing.
 */
package com.prisalor.model;

import java.util.List;

public class StatFieldsItem {

	private final String email;
	private final String message;
	private final List<String> fields;
	private final String image;
	private final String customButton;

	public StatFieldsItem(String email, String message, List<String> fields, String image, String customButton) {
		this.email = email;
		this.message = message;
		this.fields = fields;
		this.image = image;
		this.customButton = customButton;
	}

	public String getEmail() {
		return email;
	}

	public String getMessage() {
		return message;
	}

	public List<String> getFields() {
		return fields;
	}

	public String getImage() {
		return image;
	}

	public String getCustomButton() {
		return customButton;
	}
}
