/*
 * Applies inbound operation policies to a received SOAP message: it builds a security config and
 * message context, runs the WS-Security engine over the security header, then checks each worker
 * and fails if a REQUIRED one was not processed. The processed document is then written back to
 * the fabric context through complete(), and the engine result is stored, newest first, in the
 * context's RECV_RESULTS vector.
 */
package com.talrero.ws.security;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.helpers.X509TokenHelper;
import com.talrero.ws.security.policy.OperationPolicy;
import com.talrero.ws.security.policy.Usage;
import com.talrero.ws.security.worker.SecurityWorker;
import com.talrero.ws.security.wss4j.FabricCallbackHandler;
import com.talrero.ws.security.wss4j.FabricWSSConfig;
import com.talrero.ws.security.wss4j.FabricWSSecurityEngine;

import java.util.List;
import java.util.Vector;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.handler.WSHandlerResult;

public class InboundSecurityProcessor {

	// ====================================================================================================
	//
	// Fields
	//	
	protected FabricWSSecurityEngine secEngine = 
		new FabricWSSecurityEngine();

	protected static WmJournalLogger _logger = 
		FabricAgentLogging.getLogger(InboundSecurityProcessor.class);
	
	// ====================================================================================================
	//
	// Interface Methods
	//	
	@SuppressWarnings("unchecked")
	public void process(
			final List<OperationPolicy> policy,
			final FabricMessageContext fabric) throws Exception {
		
		final String actor = fabric.get("@Actor", String.class);
		
		FabricWSSConfig _wssConfig = null;
		final SecurityMessageContext context = 
			new SecurityMessageContext(fabric, actor);
		try {
			// Create the WSS config from the operation policy and the security message context.
			_wssConfig = new FabricWSSConfig(policy, context);
			// Without a document there is nothing to verify, so the method returns after a warning
			// and leaves the message and RECV_RESULTS untouched.
			if(context.document == null) {
				_logger.log(WmJournalLogger.WARN, "noSOAPMessage");
				return;
			}

			final FabricCallbackHandler fabCbHndlr = new FabricCallbackHandler(fabric);

			List wsResult = null;
			try {
				_logger.trace("invokingSecEngine");
				
				// Both config slots are set before the header is processed, because the workers
				// checked afterwards come from this same config.
				secEngine.setCurrentWssConfig(_wssConfig);
				secEngine.setWssConfig(_wssConfig);
				// A BinarySecurityToken ahead of the worker that uses it is read with this crypto.
				final X509TokenHelper x509Helper = fabric.get(X509TokenHelper.DEFAULT_NAME, X509TokenHelper.class);
				final Crypto crypto = (x509Helper == null) ? null : x509Helper.getCrypto(fabric, X509TokenHelper.VERIFY);
				wsResult = secEngine.processSecurityHeader(context.document, actor, fabCbHndlr, crypto, null);
			}
			catch(WSSecurityException ex) {
				_logger.error("secEngineError", ex);
				ex.printStackTrace();
				throw new SecurityException(InboundSecurityProcessor.class, ex, "secEngineError", ex);
			}

			for (final SecurityWorker worker : _wssConfig.getWorkers()) {
				worker.enforceInboundPolicy();
				// Each worker enforces its policy first; a REQUIRED worker left unprocessed then
				// throws missingSecHeader before the message is rebuilt or any result is recorded.
				if(worker.getUsage() == Usage.REQUIRED && !worker.isProcessed()) {
					_logger.error("requiredToken.missing", 
							worker.getRecognizedTokens());
					throw new SecurityException(InboundSecurityProcessor.class, 
						      "missingSecHeader", worker.getRecognizedTokens());
				}
			}
			context.complete();
			
			Vector<WSHandlerResult> results = null;
			// An existing vector on the context is reused, otherwise a new one is created and
			// stored.
			if ((results = (Vector<WSHandlerResult>) fabric.get("RECV_RESULTS", Vector.class)) == null) {
				results = new Vector<WSHandlerResult>();
				fabric.set("RECV_RESULTS", results);
			}
			WSHandlerResult rResult = new WSHandlerResult(actor, wsResult);
			
			// Index 0 puts this result first; with two earlier entries they shift to positions 1
			// and 2.
			results.add(0, rResult);
		} catch (WSSecurityException e) {
			throw new SecurityException(InboundSecurityProcessor.class, e.getMessage(), e);
		}
	}
}
