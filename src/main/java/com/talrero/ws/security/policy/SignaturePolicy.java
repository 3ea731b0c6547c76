/*
 * Signature settings from a policy element: whether to include the certificate path, require a
 * signed body, authenticate with the signing certificate, accept expired certificates and validate
 * the signing certificate. A SignatureWorker is created for each message context.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.worker.SignatureWorker;

import org.w3c.dom.Element;

public class SignaturePolicy extends CryptoOperationPolicy
{
	public static final String
		ATT_INCLUDE_PATH = "IncludeCertPath",
		ATT_REQUIRE_SIGNED_BODY = "RequireSignedBody",
		ATT_AUTHENTICATE = "AuthenticateWithSigningCert",
		ATT_ALLOW_EXPIRED = "AllowExpiredCerts",
		ATT_VALIDATE = "ValidateSigningCert";

	boolean
		includePath,
		signedBody,
		authenticate,
		allowExpired,
		validate;

	/**
	 * These defaults match the XML constructor's: only the signed-body requirement is on, and in
	 * XML any value other than "true" reads as false.
	 */
	public SignaturePolicy()
	{
		includePath = false;
		signedBody = true;
		authenticate = false;
		allowExpired = false;
		validate = false;
	}

	public SignaturePolicy(Element xml)
	{
		super(xml);
		includePath = getBoolean(ATT_INCLUDE_PATH, false);
		signedBody = getBoolean(ATT_REQUIRE_SIGNED_BODY, true);
		authenticate = getBoolean(ATT_AUTHENTICATE, false);
		allowExpired = getBoolean(ATT_ALLOW_EXPIRED, false);
		validate = getBoolean(ATT_VALIDATE, false);
	}

	public boolean shouldIncludeCertPath()
	{
		return includePath;
	}

	public boolean requireSignedBody()
	{
		return signedBody;
	}

	public boolean authenticateWithSigningCert()
	{
		return authenticate;
	}

	public boolean allowExpiredCerts()
	{
		return allowExpired;
	}
	
	public boolean validateSigningCert()
	{
		return validate;
	}

	public SignatureWorker createWorker(SecurityMessageContext context)
	{
		return new SignatureWorker(this, context);
	}

}
