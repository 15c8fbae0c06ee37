package com.dalromex.iconnect.util;

import java.nio.charset.StandardCharsets;

public class StringUtils {

	/** Characters that may stand in a URL as they are, besides letters and digits. */
	private static final String URL_CHARACTERS = "-._~:/?#[]@!$&'()*+,;=%";

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmptyWhenTrimmed(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Percent-escapes every character that may not stand in a URL, such as a space; a URL
	 * without them is returned unchanged.
	 */
	public static String urlEscapingIllegalCharacters(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || URL_CHARACTERS.indexOf(c) >= 0)) {
				sb.append(c);
			} else {
				sb.append(String.format("%%%02X", b & 0xff));
			}
		}
		return sb.toString();
	}
}
