/*
 * Turns one braced entry into field assignments on the target object. parse cuts out the body and
 * splits it into Key=value pieces at top-level semicolons. setField then matches each key to a
 * public, non-static, non-final field by reflection and converts the value to the field's type.
 */
package pt.collab.onepbx.mobileextensions.ws;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills an object from one entry of a SOAP answer in its text form, Name{Key=value; Key=value; }:
 * each key sets the public field of the same name, converted to the field's type (int, long,
 * boolean or String). Keys with no such field are skipped; absent or empty values leave the
 * field as it was.
 */
public class SoapParser {

	public static void parse(String text, Object target) throws IllegalArgumentException, IllegalAccessException {
		int open = text.indexOf('{');
		int close = text.lastIndexOf('}');
		String body = open == -1 ? text : text.substring(open + 1, close > open ? close : text.length());

		int depth = 0;
		int start = 0;
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			// Depth counts braces, so a nested entry stays whole: "Id=5; Sub{A=1; B=2}" splits
			// into "Id=5" and "Sub{A=1; B=2}". A trailing "; " leaves an empty last piece, which
			// setField skips.
			if (c == '{')
				depth++;
			else if (c == '}')
				depth--;
			else if (c == ';' && depth == 0) {
				setField(body.substring(start, i).trim(), target);
				start = i + 1;
			}
		}
		setField(body.substring(start).trim(), target);
	}

	private static void setField(String pair, Object target) throws IllegalAccessException {
		int eq = pair.indexOf('=');
		// No '=', an empty key or nothing after '=' skips the pair. The value starts after the
		// first '=', so it may contain more '=' signs.
		if (eq <= 0 || eq == pair.length() - 1)
			return;
		String value = pair.substring(eq + 1);
		Field field;
		try {
			field = target.getClass().getField(pair.substring(0, eq));
		} catch (NoSuchFieldException e) {
			return;
		}
		if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
			return;
		Class<?> type = field.getType();
		// Numbers and booleans are trimmed first. A non-numeric value throws
		// NumberFormatException. Any boolean text other than "true" (in any case) sets false.
		// Strings keep the value as written, and other field types are left unchanged.
		if (type == int.class || type == Integer.class)
			field.set(target, Integer.valueOf(value.trim()));
		else if (type == long.class || type == Long.class)
			field.set(target, Long.valueOf(value.trim()));
		else if (type == boolean.class || type == Boolean.class)
			field.set(target, Boolean.valueOf(value.trim()));
		else if (type == String.class)
			field.set(target, value);
	}
}
