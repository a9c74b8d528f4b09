/*
 * Converts between lists of text entries and one joined text, and formats fixed numbers for
 * display. Both list methods go through separatorOf, so reading and writing use the same separator
 * for the same argument.
 */
package pt.collab.onepbx.mobileextensions.utils;

import java.util.ArrayList;

/**
 * Lists of numbers are stored in preferences as one text, the entries joined by a separator
 * (",", when the separator given is empty).
 */
public class ArrayUtils {

	private static final String DEFAULT_SEPARATOR = ",";

	/**
	 * Always a new, changeable list; empty entries are left out, so "" gives an empty list.
	 */
	public static ArrayList<String> convertStringToStringArrayList(String text, String separator) {
		ArrayList<String> list = new ArrayList<String>();
		if (text == null) {
			return list;
		}
		// Pattern.quote makes the separator literal, since split takes a regex: "." would
		// otherwise match every character.
		for (String entry : text.split(java.util.regex.Pattern.quote(separatorOf(separator)))) {
			// Entries are trimmed, so "a, ,b" gives [a, b].
			if (entry.trim().length() > 0) {
				list.add(entry.trim());
			}
		}
		return list;
	}

	/**
	 * The stored form that convertStringToStringArrayList reads back.
	 */
	public static String convertStringArrayListToString(ArrayList<String> list, String separator) {
		// Entries are joined as they are; an entry that is empty or contains the separator won't
		// read back the same.
		StringBuilder text = new StringBuilder();
		for (String entry : list) {
			if (text.length() > 0) {
				text.append(separatorOf(separator));
			}
			text.append(entry);
		}
		return text.toString();
	}

	/**
	 * Display form of a fixed number: the two-digit area code, then groups of three digits while
	 * more than four are left, and the rest as the last group. For example "21123456" shows as
	 * "21 123 456". A number with five digits or fewer is shown as given.
	 */
	public static String formatResidentialNumber(String number) {
		if (number == null || number.length() <= 5) {
			return number;
		}
		StringBuilder formatted = new StringBuilder(number.substring(0, 2));
		int i = 2;
		while (i < number.length()) {
			// Trace "21123456": after "21", i=2 leaves 6 digits, giving "123"; i=5 leaves 3, at
			// most 4, so "456" takes the rest. A tail of four stays whole: "211234567" gives "21
			// 123 4567".
			int end = (number.length() - i <= 4) ? number.length() : i + 3;
			formatted.append(' ').append(number.substring(i, end));
			i = end;
		}
		return formatted.toString();
	}

	private static String separatorOf(String separator) {
		return (separator == null || separator.length() == 0) ? DEFAULT_SEPARATOR : separator;
	}
}
