package com.talrero.fabric.agent;

import com.talrero.fabric.agent.policy.IPolicyManager;
import com.talrero.fabric.agent.policy.Policy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.soap.SOAPMessage;

/**
 * One message passing through the agent: its direction, its SOAP message, and named
 * properties such as the policy ID and the helpers that facilities look up.
 */
public class FabricMessageContext {

	final IPolicyManager manager;
	final boolean inbound;
	final String uuid = UUID.randomUUID().toString();
	final Map<String, Object> properties = new HashMap<String, Object>();
	SOAPMessage message;

	public FabricMessageContext(IPolicyManager manager, boolean inbound, SOAPMessage message) {
		this.manager = manager;
		this.inbound = inbound;
		this.message = message;
	}

	/** The property of that name where it is of that type, else null. */
	public <T> T get(String name, Class<T> type) {
		Object value = properties.get(name);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	public void set(String name, Object value) {
		properties.put(name, value);
	}

	public boolean isInbound() {
		return inbound;
	}

	public String getUUID() {
		return uuid;
	}

	public SOAPMessage getMessage() {
		return message;
	}

	public void setMessage(SOAPMessage message) {
		this.message = message;
	}

	/** The policy that the policy ID properties choose. */
	public Policy getEffectivePolicy() {
		return manager.lookupPolicy(this);
	}
}
