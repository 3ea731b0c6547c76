/*
 * Declares a callback that receives an X.509 certificate array and a message context, with a
 * constant default name.
 */
package com.talrero.ws.security.helpers;

import com.talrero.fabric.agent.FabricMessageContext;

import java.security.cert.X509Certificate;

public interface CertPathValidationHelper
{
	public static final String DEFAULT_NAME = "CertPathValidationHelper";
	
	public void validate(X509Certificate[] certs, FabricMessageContext context);
}
