package com.briremex.connector.internal.util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Argument checks and defaults shared by the crawlers and the life cycle event dispatcher. There
 * is no reason to instantiate this class; it only holds static methods.
 */
public class ArgumentCheckUtils {

	private ArgumentCheckUtils() {
		//don't allow outside creation
	}

	/**
	 * Throws an IllegalArgumentException naming the argument when its value is null.
	 */
	public static <T> T require(final String name, final T value) {
		if (value == null) {
			throw new IllegalArgumentException("The argument [" + name + "] is required.");
		}
		return value;
	}

	public static String optional(final String value) {
		return optional(value, "");
	}

	public static <T> List<T> optional(final List<T> value) {
		return optional(value, new LinkedList<T>());
	}

	public static <T> T optional(final T value, final T fallback) {
		return value == null ? fallback : value;
	}

	/**
	 * Later changes to the given list do not show through the copy, and the copy can't be changed.
	 */
	public static <T> List<T> anImmutableLinkedListCopyOf(final List<T> list) {
		return Collections.unmodifiableList(new LinkedList<T>(list));
	}
}
