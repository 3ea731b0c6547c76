/*
 * QNames of the four WS-Security fault codes, for use as fault codes such as the
 * FailedAuthentication that AgentHelpers.login raises for an unknown user or a wrong password.
 */
package com.talrero.ws.security;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSConstants;

/** The WS-Security 1.0 fault codes, in the wsse namespace. */
public class SOAPFaultConstants {

	public static final QName INVALID_SECURITY_TOKEN = new QName(WSConstants.WSSE_NS, "InvalidSecurityToken");
	public static final QName SECURITY_TOKEN_UNAVAILABLE = new QName(WSConstants.WSSE_NS, "SecurityTokenUnavailable");
	public static final QName FAILED_AUTHENTICATION = new QName(WSConstants.WSSE_NS, "FailedAuthentication");
	public static final QName FAILED_CHECK = new QName(WSConstants.WSSE_NS, "FailedCheck");
}
