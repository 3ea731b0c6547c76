/*
 * Holds the UsernameToken settings read from a policy element, namely the password type and
 * whether a nonce is added, and creates the worker that applies them to one message. Both
 * constructors bind the policy to the UsernameTokenHelper default name.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.helpers.UsernameTokenHelper;
import com.talrero.ws.security.worker.UsernameTokenWorker;

import org.apache.ws.security.WSConstants;
import org.w3c.dom.Element;

/**
 * Short names and WSS URIs are both accepted, case-insensitively, and are always stored as the
 * URI.
 */
public class UsernameTokenPolicy extends OperationPolicy
{
	public static final String
		ATT_PASSWORD_TYPE = "PasswordType",
		ATT_ADD_NONCE = "AddNonce",
		PT_TEXT = "Text",
		PT_DIGEST = "Digest";

	String passwordType;
	boolean addNonce;

	public UsernameTokenPolicy()
	{
		super(UsernameTokenHelper.DEFAULT_NAME);
		passwordType = WSConstants.PASSWORD_TEXT;
		addNonce = true;
	}

	public UsernameTokenPolicy(Element xml)
	{
		super(xml, UsernameTokenHelper.DEFAULT_NAME);

		// Defaults to Text. For example PasswordType='digest' matches PT_DIGEST ignoring case and
		// stores PASSWORD_DIGEST, while a value such as 'none' throws badPasswordType.
		String val = getString(ATT_PASSWORD_TYPE, PT_TEXT);
		if (val.equalsIgnoreCase(PT_TEXT) || val.equalsIgnoreCase(WSConstants.PASSWORD_TEXT))
			passwordType = WSConstants.PASSWORD_TEXT;
		else if (val.equalsIgnoreCase(PT_DIGEST) || val.equalsIgnoreCase(WSConstants.PASSWORD_DIGEST))
			passwordType = WSConstants.PASSWORD_DIGEST;
		else
			throw new SecurityException(UsernameTokenPolicy.class, "badPasswordType", val);

		// The nonce defaults to true both when the attribute is absent and in the no-argument
		// constructor.
		addNonce = getBoolean(ATT_ADD_NONCE, true);
	}

	public String getPasswordType()
	{
		return passwordType;
	}

	public boolean shouldAddNonce()
	{
		return addNonce;
	}

	public UsernameTokenWorker createWorker(SecurityMessageContext context)
	{
		return new UsernameTokenWorker(this, context);
	}
}
