/*
 * Stand-in for the maker's shared library (com.talrero.sc), which no registry serves.
 * Names the message bundle of a class.
 */
package com.talrero.sc;

public class ResourceHelper {

	/** A class's messages lie in the bundle named after it with "Messages" added. */
	public static String getBundleName(Class<?> type) {
		return type.getName() + "Messages";
	}
}
