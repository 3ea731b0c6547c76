/*
 * Shared base for the security operation policies: it keeps the source element, a helper name and
 * a Usage. The subclasses' XML constructors run this XML constructor first, then read their own
 * attributes through getString, getBoolean and getInt, each falling back to a default.
 * createWorker turns a parsed policy into a worker for one message context.
 */
package com.talrero.ws.security.policy;

import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.worker.SecurityWorker;

import org.apache.ws.security.WSConstants;
import org.w3c.dom.Element;

public abstract class OperationPolicy
{
	public static final String ATT_USAGE = "Usage";
	public static final String USG_OPTIONAL = "Optional";
	public static final String USG_IGNORED = "Ignored";
	public static final String USG_REQUIRED = "Required";
	public static final String USG_REJECTED = "Rejected";

	public static final String ATT_HELPER_NAME = "HelperName";

	public static final String ATT_REFERENCE_TYPE = "TokenReferenceType";
	public static final String RT_DIRECT = "direct";
	public static final String RT_XKID = "keyidentifier";
	public static final String RT_SKI1 = "subjectkeyidentifier";
	public static final String RT_SKI2 = "ski";
	public static final String RT_THUMB = "thumbprint";
	public static final String RT_IASN1 = "issuerandserial";
	public static final String RT_IASN2 = "iasn";

	Element xml;
	String helperName;
	Usage usage;

	/**
	 * Used when there is no element. xml stays null, so the attribute readers must not be called
	 * on such an instance.
	 */
	protected OperationPolicy(String defaultHelper)
	{
		this.xml = null;
		this.helperName = defaultHelper;
		this.usage = Usage.OPTIONAL;
	}

	protected OperationPolicy(Element xml, String defaultHelper)
	{
		this.xml = xml;
		this.helperName = getString(ATT_HELPER_NAME, defaultHelper);
		// Matching ignores case, so "required" and "REQUIRED" both give REQUIRED. An absent
		// attribute gives OPTIONAL, and any other text throws badUsage.
		String val = getString(ATT_USAGE, USG_OPTIONAL);
		if (val.equalsIgnoreCase(USG_OPTIONAL))
			usage = Usage.OPTIONAL;
		else if (val.equalsIgnoreCase(USG_IGNORED))
			usage = Usage.IGNORED;
		else if (val.equalsIgnoreCase(USG_REJECTED))
			usage = Usage.REJECTED;
		else if (val.equalsIgnoreCase(USG_REQUIRED))
			usage = Usage.REQUIRED;
		else
			throw new SecurityException(OperationPolicy.class, "badUsage", val);
	}

	public Usage getUsage()
	{
		return usage;
	}
	
	public String getHelperName()
	{
		return helperName;
	}
	
	public abstract SecurityWorker createWorker(SecurityMessageContext context);

	protected String getString(String attribute, String defaultValue)
	{
		String val = xml.getAttribute(attribute);
		// DOM getAttribute returns an empty string for a missing attribute, so missing and
		// explicitly empty values both yield the default.
		return val.equals("") ? defaultValue : val;
	}

	protected boolean getBoolean(String attribute, boolean defaultValue)
	{
		String val = xml.getAttribute(attribute);
		// Boolean.parseBoolean is true only for "true" in any case. A value like "yes" or "1"
		// reads as false, not as the default.
		return val.equals("") ? defaultValue : Boolean.parseBoolean(val);
	}

	protected int getInt(String attribute, int defaultValue)
	{
		String val = xml.getAttribute(attribute);
		// A non-numeric value such as "5m" makes Integer.parseInt throw NumberFormatException
		// instead of returning the default.
		return val.equals("") ? defaultValue : Integer.parseInt(val);
	}

	// Maps the configured reference type name to its numeric token reference code
	protected int parseTokenReferenceType()
	{
		// The default "direct" maps to BST_DIRECT_REFERENCE, the value CryptoOperationPolicy uses
		// when built without xml.
		String val = getString(ATT_REFERENCE_TYPE, RT_DIRECT);
		if (val.equalsIgnoreCase(RT_DIRECT))
			return WSConstants.BST_DIRECT_REFERENCE;
		else if (val.equalsIgnoreCase(RT_XKID))
			return WSConstants.X509_KEY_IDENTIFIER;
		else if (val.equalsIgnoreCase(RT_THUMB))
			return WSConstants.THUMBPRINT_IDENTIFIER;
		else if (val.equalsIgnoreCase(RT_SKI1) || val.equalsIgnoreCase(RT_SKI2))
			return WSConstants.SKI_KEY_IDENTIFIER;
		else if (val.equalsIgnoreCase(RT_IASN1) || val.equalsIgnoreCase(RT_IASN2))
			return WSConstants.ISSUER_SERIAL;

		// Reached for any text not listed above, for example "x509". Both spellings of SKI and of
		// issuer-and-serial are accepted.
		throw new SecurityException(OperationPolicy.class, "badReferenceType", val);
	}

}
