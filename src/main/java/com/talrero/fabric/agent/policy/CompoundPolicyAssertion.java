package com.talrero.fabric.agent.policy;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** An assertion whose kids are the assertions its child elements parse to, in order. */
public class CompoundPolicyAssertion extends PolicyAssertion {

	final List<PolicyAssertion> kids = new ArrayList<PolicyAssertion>();

	public CompoundPolicyAssertion(IPolicyManager manager, Element xml) {
		super(xml);
		for (Node child = xml.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) kids.add(manager.parse((Element) child));
		}
	}

	@Override
	public List<PolicyAssertion> getKids() {
		return kids;
	}
}
