/*
 * Stand-in for the maker's shared library (com.talrero.sc), which no registry serves.
 * The text of a message key in a resource bundle.
 */
package com.talrero.sc;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessage {

	final String key;
	final String bundleName;
	final ClassLoader classLoader;

	public LocalizedMessage(String key, String bundleName, ClassLoader classLoader) {
		this.key = key;
		this.bundleName = bundleName;
		this.classLoader = classLoader;
	}

	/** The key's text in the bundle, or the key itself where the bundle or the key is absent. */
	public String getMessage() {
		try {
			return ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
