package com.talrero.fabric.agent.policy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/** One assertion of a policy, made from its element, with the assertions nested in it. */
public abstract class PolicyAssertion {

	protected final Element xml;

	protected PolicyAssertion(Element xml) {
		this.xml = xml;
	}

	public abstract List<PolicyAssertion> getKids();

	/** This assertion where it is an instance of type, else null. */
	public <T> T getAs(Class<T> type) {
		return type.isInstance(this) ? type.cast(this) : null;
	}

	/** The first kid whose element has that name, or null. */
	public PolicyAssertion getFirstKid(QName name) {
		for (PolicyAssertion kid : getKids()) {
			if (name.equals(new QName(kid.xml.getNamespaceURI(), kid.xml.getLocalName()))) return kid;
		}
		return null;
	}

	/** The kids that can be had as type, in order. */
	public <T> List<T> getKids(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (PolicyAssertion kid : getKids()) {
			T as = kid.getAs(type);
			if (as != null) result.add(as);
		}
		return result;
	}
}
