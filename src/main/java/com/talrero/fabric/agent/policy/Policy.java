package com.talrero.fabric.agent.policy;

import org.w3c.dom.Element;

/** A named policy: the assertions of a Policy element, under its ID attribute. */
public class Policy extends CompoundPolicyAssertion {

	public Policy(IPolicyManager manager, Element xml) {
		super(manager, xml);
	}

	public String getID() {
		return xml.getAttribute("ID");
	}
}
