/*
 * Leaf policy assertion with no children that wraps an XML element and may hold a content object,
 * which getAs prefers over the base class lookup.
 */
package com.talrero.fabric.agent.policy;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class SimplePolicyAssertion extends PolicyAssertion {

	Object content;
	
	public SimplePolicyAssertion(Element xml) {
		this(xml, null);
	}
	
	public SimplePolicyAssertion(Element xml, Object content) {
		super(xml);
		this.content = content;
	}

	public Object getContent() {
		return content;
	}
	/**
	 * @see com.talrero.fabric.agent.policy.PolicyAssertion#getKids()
	 */
	@Override
	public List<PolicyAssertion> getKids() {
		return Collections.emptyList();
	}

	@Override
	public <T> T getAs(Class<T> type) {
		// A String content with Object.class is returned directly, while Integer.class falls
		// through to the base class.
		if(content != null && type.isAssignableFrom(content.getClass()))
			return type.cast(content);
		else return super.getAs(type);
	}


}
