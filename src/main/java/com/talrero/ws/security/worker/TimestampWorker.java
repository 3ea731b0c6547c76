/*
 * Adds a WS-Security timestamp to outbound messages and passes inbound timestamp elements to the
 * WSS4J TimestampProcessor. On the outbound path, a WSSecTimestamp is built on the context's
 * shared config. The policy's time to live and millisecond setting are applied, then the timestamp
 * is prepared against the context document and placed at the front of the security header. On the
 * inbound path, the processor does all the checking and the worker only records that the token was
 * handled. enforceInboundPolicy adds nothing further.
 */
package com.talrero.ws.security.worker;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.policy.TimestampPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.WSSecTimestamp;
import org.apache.ws.security.processor.Processor;
import org.apache.ws.security.processor.TimestampProcessor;
import org.w3c.dom.Element;

public class TimestampWorker extends SecurityWorker {
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////	
	
	
	/** Default value used to specify that Timestamps should not expire */
	public static final int NEVER_EXPIRE = 0;
	
	////////////////////////////////////////////////////////////////////////////////
	// Shared members
	////////////////////////////////////////////////////////////////////////////////
	
	/** Journal Logger */
	static final WmJournalLogger logger =
		FabricAgentLogging.getLogger(TimestampWorker.class);
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Instance members
	////////////////////////////////////////////////////////////////////////////////	
	
	/** The security policy */
	TimestampPolicy policy;			
	
	////////////////////////////////////////////////////////////////////////////////
	// Constructor members
	////////////////////////////////////////////////////////////////////////////////	
	
	/** Basic constructor */
	public TimestampWorker(TimestampPolicy policy, SecurityMessageContext context) {
		super(policy, context);
		this.policy = policy;
	}
	
	
	
	@Override
	public void processOutbound() {
		// The timestamp is given context.config, the same config object that the precision switch
		// below writes into.
		WSSecTimestamp sec = new WSSecTimestamp();
		sec.setWsConfig(context.config);
		if(logger.isTraceEnabled()) {
			logger.trace("timestamp.outbound.uuid", context.uuid);
			logger.trace("timestamp.outbound.ttl", policy.getTimeToLive());
			logger.trace("timestamp.outbound.millis", policy.shouldIncludeMillis());
		}
		// Only a time to live of zero or more reaches setTimeToLive; a negative value leaves the
		// WSSecTimestamp's own default in place.
		if(policy.getTimeToLive() >= 0)
			sec.setTimeToLive(policy.getTimeToLive());
		// Millisecond precision is switched off on the shared config
		if(!policy.shouldIncludeMillis())
			context.config.setPrecisionInMilliSeconds(false);
		// prepare builds the timestamp element, so the time to live and the precision must already
		// be set by this point.
		sec.prepare(context.document);
		// The timestamp is prepended, so it sits in front of whatever the security header already
		// holds.
		sec.prependToHeader(context.header);
		logger.trace("timstamp.outbound.result", FabricAgentLogging.toString(sec.getElement()));
	}

	
	@Override
	public Collection<QName> getRecognizedTokens() {
		return Collections.singleton(WSSecurityEngine.TIMESTAMP);
	}
	
	
	@Override
	public List<WSSecurityEngineResult> processInbound(Element token, RequestData request, 
		WSDocInfo wsDocInfo)
		throws WSSecurityException {
		// A fresh processor is made for each token, and its result list is returned unchanged.
		Processor delegate = new TimestampProcessor();
		List<WSSecurityEngineResult> results = delegate.handleToken(token, request, wsDocInfo);
		// isProcessed is set only after handleToken returns; if the processor throws, the flag
		// keeps its previous value.
		isProcessed = true;
		return results;
	}
	
	@Override
	public boolean enforceInboundPolicy() 
		throws SecurityException {
		// There are no timestamp checks here beyond those the processor already made.
		return true;
	}
	
}
