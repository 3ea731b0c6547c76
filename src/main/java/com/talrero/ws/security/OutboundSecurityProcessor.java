/*
 * Secures an outgoing SOAP message by creating one worker per operation policy, in list order,
 * each adding its part to the shared security context, and then writing the document back through
 * complete().
 */
package com.talrero.ws.security;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.policy.OperationPolicy;
import com.talrero.ws.security.worker.SecurityWorker;

import java.util.List;

public class OutboundSecurityProcessor {
	// ====================================================================================================
	//
	// Fields
	//
	WmJournalLogger logger = FabricAgentLogging.getLogger(this);

	// ====================================================================================================
	//
	// Interface Methods
	//
	public void process(
			final List<OperationPolicy> policy, 
			final FabricMessageContext context) throws Exception {

		// A null or empty policy list leaves the message unchanged without parsing it.
		if ((policy == null) || (policy.size() <= 0))
		{
			return;
		}
		
		
		final String actor = context.get("@Actor", String.class);
		final SecurityMessageContext sac = new SecurityMessageContext(context, actor);
		// Without a SOAP message there is no document to secure, and the message passes as it is.
		if (sac.document == null) return;

		for (final OperationPolicy op : policy) {
			final SecurityWorker worker = op.createWorker(sac);
			worker.processOutbound();
		}
		
		// This runs only after every worker finishes, so a worker that throws leaves the context's
		// original message in place.
		sac.complete();
	}
}
