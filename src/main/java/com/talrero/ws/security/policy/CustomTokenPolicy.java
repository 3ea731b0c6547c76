/*
 * Policy for a custom token, read from XML with no default helper, that creates a
 * CustomTokenWorker for each message context.
 */
package com.talrero.ws.security.policy;

import com.talrero.fabric.agent.policy.PolicyException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.worker.CustomTokenWorker;

import org.w3c.dom.Element;

public class CustomTokenPolicy extends OperationPolicy
{

	public CustomTokenPolicy(Element xml)
	{
		super(xml, null);
		// A missing or empty HelperName attribute leaves the name null, which is rejected here.
		if (helperName == null)
			throw new PolicyException(CustomTokenPolicy.class, "custom.noHelperName");
	}

	public CustomTokenWorker createWorker(SecurityMessageContext context)
	{
		return new CustomTokenWorker(this, context);
	}
}
