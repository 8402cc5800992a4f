package org.velredex.mcu.assist;

public class StringUtils {

	/**
	 * True when the text holds a character other than whitespace.
	 */
	public static boolean isNotBlank(String text) {
		return text != null && text.trim().length() > 0;
	}
}
