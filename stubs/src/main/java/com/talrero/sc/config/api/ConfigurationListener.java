/*
 * Stand-in for the maker's shared library (com.talrero.sc), which no registry serves.
 * Receives the events of a watched configuration directory.
 */
package com.talrero.sc.config.api;

public interface ConfigurationListener {

	public enum EventType { CREATED, MODIFIED, DELETED }

	public void handleConfigurationEvent(ConfigurationEvent event);
}
