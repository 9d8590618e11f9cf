package com.prisalor.utils;

import java.net.URLDecoder;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * @return true when any of the values is empty
	 */
	public static boolean checkTextFieldsOnEmpty(String... values) {
		// With no values there is nothing empty, so this returns false.
		for (String value : values) {
			if (isEmpty(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes text that the server sends URL-encoded, such as the event HTML.
	 */
	public static String decode(String value) {
		try {
			// A '+' becomes a space. Malformed input, or null, throws here and comes back
			// unchanged.
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
