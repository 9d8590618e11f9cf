/*
 * Fixed values for an email-with-photo screen: the recipient, the subject, a description, an
 * optional image and an optional custom button. parseEmailPhoto leaves the last two null when the
 * server omits them.
 */
package com.prisalor.model;

public class EmailPhotoItem {

	private final String email;
	private final String subject;
	private final String description;
	private final String image;
	private final String customButton;

	public EmailPhotoItem(String email, String subject, String description, String image, String customButton) {
		this.email = email;
		this.subject = subject;
		this.description = description;
		this.image = image;
		this.customButton = customButton;
	}

	public String getEmail() {
		return email;
	}

	public String getSubject() {
		return subject;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getCustomButton() {
		return customButton;
	}
}
