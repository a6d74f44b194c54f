package com.dradara.render.preview;

/**
 * Generates filesystem-safe names from arbitrary names.
 *
 * Rules:
 * - keep: letters, digits, '_', '-'
 * - replace: whitespace → '_'
 * - drop: everything else
 */
public final class NameSanitizer {

	private NameSanitizer() {
	}

	/**
	 * Null gives "". Names with no letters, digits, '_', '-' or whitespace also give "", so
	 * callers must handle an empty result. Example: "  My clip #2 " gives "My_clip_2".
	 */
	private static String sanitize(String name) {
		if (name == null) {
			return "";
		}
		var sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
				sb.append(c);
			} else if (Character.isWhitespace(c)) {
				sb.append('_');
			}
		}
		// strip leading/trailing underscores
		String result = sb.toString();
		// Removes underscores that were in the input as well as those made from whitespace, so
		// "_a_" becomes "a".
		while (result.startsWith("_")) {
			result = result.substring(1);
		}
		while (result.endsWith("_")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

}
