/*
 * Turns security policy elements from one namespace into policy assertions for the policy manager.
 * The three container elements (SecurityPolicy, InboundSecurity, OutboundSecurity) become compound
 * assertions built with the manager. Each of the six leaf elements is parsed into its policy
 * object and wrapped, together with its element, in a simple assertion.
 */
package com.talrero.ws.security.policy;

import com.talrero.fabric.agent.policy.CompoundPolicyAssertion;
import com.talrero.fabric.agent.policy.IPolicyAssertionParser;
import com.talrero.fabric.agent.policy.IPolicyManager;
import com.talrero.fabric.agent.policy.PolicyAssertion;
import com.talrero.fabric.agent.policy.PolicyException;
import com.talrero.fabric.agent.policy.SimplePolicyAssertion;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class SecurityPolicyParser implements IPolicyAssertionParser
{
	static final String URI = "http://www.talrero.com/2007/01/policy/security";

	public static final QName
		POLICY = new QName(URI, "SecurityPolicy"),
		INBOUND = new QName(URI, "InboundSecurity"),
		OUTBOUND = new QName(URI, "OutboundSecurity"),
		TIMESTAMP = new QName(URI, "Timestamp"),
		USERNAME = new QName(URI, "UsernameToken"),
		SIGNATURE = new QName(URI, "Signature"),
		ENCRYPTION = new QName(URI, "Encryption"),
		X509_AUTH = new QName(URI, "X509Authentication"),
		CUSTOM = new QName(URI, "CustomToken");

	/**
	 * Lists the same nine names that parse dispatches on. A name added here without a branch in
	 * parse ends in unknownElement.
	 */
	public List<QName> getRecognizedQNames()
	{
		return Arrays.asList(POLICY, INBOUND, OUTBOUND, TIMESTAMP, USERNAME, SIGNATURE, ENCRYPTION, X509_AUTH, CUSTOM);
	}

	public PolicyAssertion parse(IPolicyManager manager, Element xml) throws PolicyException
	{
		// Matching uses both the namespace URI and the local name, so an element with the right
		// local name in another namespace falls through to unknownElement.
		QName q = new QName(xml.getNamespaceURI(), xml.getLocalName());

		if (q.equals(POLICY))
			return new CompoundPolicyAssertion(manager, xml);
		else if (q.equals(INBOUND))
			return new CompoundPolicyAssertion(manager, xml);
		else if (q.equals(OUTBOUND))
			return new CompoundPolicyAssertion(manager, xml);
		else if (q.equals(TIMESTAMP))
			return new SimplePolicyAssertion(xml, new TimestampPolicy(xml));
		else if (q.equals(USERNAME))
			return new SimplePolicyAssertion(xml, new UsernameTokenPolicy(xml));
		else if (q.equals(SIGNATURE))
			return new SimplePolicyAssertion(xml, new SignaturePolicy(xml));
		else if (q.equals(ENCRYPTION))
			return new SimplePolicyAssertion(xml, new EncryptionPolicy(xml));
		else if (q.equals(X509_AUTH))
			return new SimplePolicyAssertion(xml, new X509AuthTokenPolicy(xml));
		else if (q.equals(CUSTOM))
			return new SimplePolicyAssertion(xml, new CustomTokenPolicy(xml));
		
		// Errors from the policy constructors, such as badUsage or custom.noHelperName, are
		// unchecked and pass out of parse unchanged.
		throw new PolicyException(this, "unknownElement", q);
	}
	
}
