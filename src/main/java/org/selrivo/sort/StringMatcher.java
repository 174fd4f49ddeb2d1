/*
 * Case-insensitive prefix test: a null on either side, or a keyword longer than the value, gives
 * false, and an empty keyword matches any value.
 */
package org.selrivo.sort;

/** Matching used by the A–Z section indexers. */
public class StringMatcher {
	/** True when value starts with keyword, ignoring case. */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null || keyword.length() > value.length())
			return false;
		return value.regionMatches(true, 0, keyword, 0, keyword.length());
	}
}
