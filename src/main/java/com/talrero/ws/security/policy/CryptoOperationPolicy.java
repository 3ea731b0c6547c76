/*
 * Base for the certificate-based policies. It defaults the helper name to the X.509 token helper
 * and adds a fixed canonicalization method, a token reference type read from TokenReferenceType,
 * and a list of message parts that starts empty.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.helpers.X509TokenHelper;

import java.util.Vector;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.w3c.dom.Element;

public abstract class CryptoOperationPolicy extends OperationPolicy
{
	String canonicalization = WSConstants.C14N_EXCL_OMIT_COMMENTS;
	int referenceType = WSConstants.BST_DIRECT_REFERENCE;
	Vector<WSEncryptionPart> parts = null;

	protected CryptoOperationPolicy()
	{
		super(X509TokenHelper.DEFAULT_NAME);
		referenceType = WSConstants.BST_DIRECT_REFERENCE;
		parts = new Vector<WSEncryptionPart>();
	}

	protected CryptoOperationPolicy(Element xml)
	{
		super(xml, X509TokenHelper.DEFAULT_NAME);
		referenceType = parseTokenReferenceType();
		parts = new Vector<WSEncryptionPart>();	
	}

	public String getC14N()
	{
		return canonicalization;
	}

	public int getTokenReferenceType()
	{

		return referenceType;
	}

	/**
	 * Returns the list itself, so parts a caller adds are seen by every later caller of this
	 * policy.
	 */
	public Vector<WSEncryptionPart> getMessageParts()
	{
		return parts;
	}

}
