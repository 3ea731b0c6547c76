/*
 * The four values OperationPolicy parses, ignoring case, from an element's Usage attribute.
 */
package com.talrero.ws.security.policy;

public enum Usage { OPTIONAL, REQUIRED, REJECTED, IGNORED }
