/*
 * X.509 authentication token settings: include the certificate path, allow expired certificates
 * and validate certificates, each false unless set to "true", plus the inherited reference type.
 * It creates an X509AuthTokenWorker for each message context.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.worker.X509AuthTokenWorker;

import org.w3c.dom.Element;

public class X509AuthTokenPolicy extends CryptoOperationPolicy
{
	public static final String
		ATT_PATH = "IncludeCertPath",
		ATT_ALLOW_EXPIRED = "AllowExpiredCerts",
		ATT_VALIDATE = "ValidateCerts";

	boolean
		includePath,
		allowExpired,
		validate;

	public X509AuthTokenPolicy()
	{
		includePath = false;
		allowExpired = false;
		validate = false;
	}

	public X509AuthTokenPolicy(Element xml)
	{
		super(xml);
		// IncludeCertPath and AllowExpiredCerts share their names with SignaturePolicy, but
		// validation here is read from ValidateCerts, not ValidateSigningCert.
		includePath = getBoolean(ATT_PATH, false);
		allowExpired = getBoolean(ATT_ALLOW_EXPIRED, false);
		validate = getBoolean(ATT_VALIDATE, false);
	}

	public boolean shouldIncludeCertPath()
	{
		return includePath;
	}

	public boolean allowExpiredCerts()
	{
		return allowExpired;
	}
	
	public boolean validateCerts()
	{
		return validate;
	}

	public X509AuthTokenWorker createWorker(SecurityMessageContext context)
	{
		return new X509AuthTokenWorker(this, context);
	}
}
