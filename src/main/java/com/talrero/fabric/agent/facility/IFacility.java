package com.talrero.fabric.agent.facility;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.fabric.agent.InvokeResult;

import java.util.Set;

import javax.xml.namespace.QName;

/** A facility that the agent runs on each message. */
public interface IFacility {

	/** The qualified names of the message headers this facility understands. */
	public Set<QName> getHeaders();

	public InvokeResult invoke(FabricMessageContext context);

	/** Undoes what invoke did to a message whose processing was abandoned. */
	public void abort(FabricMessageContext context);
}
