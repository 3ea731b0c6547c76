package com.talrero.fabric.agent.policy;

import java.util.Collection;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/** Parses the assertion elements of the types it recognises. */
public interface IPolicyAssertionParser {

	public Collection<QName> getRecognizedQNames();

	public PolicyAssertion parse(IPolicyManager manager, Element xml) throws PolicyException;
}
