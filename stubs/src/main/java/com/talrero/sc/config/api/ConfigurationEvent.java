/*
 * Stand-in for the maker's shared library (com.talrero.sc), which no registry serves.
 * One change to a configuration file: its path relative to the configuration root, what
 * happened to it, and its content (null once deleted).
 */
package com.talrero.sc.config.api;

public class ConfigurationEvent {

	final String path;
	final ConfigurationListener.EventType type;
	final byte[] content;

	/**
	 * The previous content and the flag are part of the library's signature; nothing in this
	 * project reads them, so this stand-in does not keep them.
	 */
	public ConfigurationEvent(String path, ConfigurationListener.EventType type, byte[] content,
			byte[] previousContent, boolean flag) {
		this.path = path;
		this.type = type;
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public ConfigurationListener.EventType getType() {
		return type;
	}

	public byte[] getContent() {
		return content;
	}
}
