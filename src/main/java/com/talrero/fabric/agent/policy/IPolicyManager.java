package com.talrero.fabric.agent.policy;

import com.talrero.fabric.agent.FabricMessageContext;

import org.w3c.dom.Element;

/** A registry of assertion parsers and named policies. */
public interface IPolicyManager {

	public void addAssertionParser(IPolicyAssertionParser parser);

	public void removeAssertionParser(IPolicyAssertionParser parser);

	/** Turns an assertion element into its assertion. */
	public PolicyAssertion parse(Element xml);

	public Policy lookupPolicy(String id);

	/** The policy that applies to a message, or null where none is named. */
	public Policy lookupPolicy(FabricMessageContext context);
}
