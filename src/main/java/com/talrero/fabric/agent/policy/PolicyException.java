package com.talrero.fabric.agent.policy;

import com.talrero.fabric.agent.FabricAgentException;

/** A policy that cannot be parsed. */
public class PolicyException extends FabricAgentException {

	private static final long serialVersionUID = 1L;

	/** @param source the class, or an instance of the class, that refuses the policy */
	public PolicyException(Object source, String code, Object... args) {
		super(source instanceof Class ? (Class<?>) source : source.getClass(), code, args);
	}
}
