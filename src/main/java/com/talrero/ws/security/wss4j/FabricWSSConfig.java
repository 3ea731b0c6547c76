package com.talrero.ws.security.wss4j;

import com.talrero.fabric.agent.FabricAgentException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.policy.EncryptionPolicy;
import com.talrero.ws.security.policy.OperationPolicy;
import com.talrero.ws.security.policy.SignaturePolicy;
import com.talrero.ws.security.policy.TimestampPolicy;
import com.talrero.ws.security.policy.UsernameTokenPolicy;
import com.talrero.ws.security.worker.SecurityWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.processor.Processor;
import org.w3c.dom.Element;

/**
* WSSConfig for the Fabric WS Stack
*/
public class FabricWSSConfig extends WSSConfig {

	/**
	 * Default policies used for token types not covered 
	 * by the given operation policy. 
	 */
	static protected Map<QName,OperationPolicy> defaultPolicy = new HashMap<>();

	static {
		// install default policies
		defaultPolicy.put(WSSecurityEngine.TIMESTAMP, new TimestampPolicy());
		defaultPolicy.put(WSSecurityEngine.USERNAME_TOKEN, new UsernameTokenPolicy());
		defaultPolicy.put(WSSecurityEngine.SIGNATURE, new SignaturePolicy());
		defaultPolicy.put(WSSecurityEngine.ENCRYPTED_KEY, new EncryptionPolicy());
		setAddJceProviders(false);
	}
	
	protected List<SecurityWorker> workers;
	protected Map<QName,Processor> processors;
	
 	/**
 	 * Constructor
 	 * @param policy the operation policies to install
 	 * @param context the security message context passed to the workers
 	 */
 	public FabricWSSConfig(List<OperationPolicy> policy, SecurityMessageContext context) {
 		setEnableSignatureConfirmation(false);
		setValidator(WSSecurityEngine.USERNAME_TOKEN, FabricAgentUsernameTokenValidator.class);
		setAllowNamespaceQualifiedPasswordTypes(true);
		// enable non-BSP (for our "un-compliant" username nonce)
		setWsiBSPCompliant(false);
		workers = new LinkedList<>();
		processors = new HashMap<>();
		for (OperationPolicy op : policy) {
 			// feed timestamp flags to timestamp only config flags
 			if (op instanceof TimestampPolicy) {
 				setTimeStampStrict(((TimestampPolicy)op).shouldEnforceExpiration());
 				setPrecisionInMilliSeconds(((TimestampPolicy)op).shouldIncludeMillis());
 			}
 			addWorker(op.createWorker(context));
 		}
 		// process the default operations if they were not overriden
 		for (QName type : defaultPolicy.keySet()) {
			if (processors.get(type) == null)
				addWorker(defaultPolicy.get(type).createWorker(context));
		}
 	}

 	
 	@Override
	public Processor getProcessor(QName type) throws WSSecurityException {
 		Processor p = processors.get(type);
 		if (p == null) {
 			p = super.getProcessor(type);
 		}
 		return p;
 	}

 	/**
 	 * @return the workers
 	 */
 	public List<SecurityWorker> getWorkers() {
 		return this.workers;
 	}

	/**
 	 * Add a worker, combining it with any worker already registered 
 	 * for the same token type
	 * @param worker the worker to be added
 	 */
 	protected void addWorker(SecurityWorker worker) {
 		for (QName type : worker.getRecognizedTokens()) {
 			// what happen when we already have an existing processor for this type?
 			Processor p = processors.get(type);
 			if (p == null) {
 				// we don't have a processor, so keep it simple
 				processors.put(type, worker);
 			} 
 			else {
 				if (p instanceof AggregatingProcessor) {
 					// already what we think it is
 					((AggregatingProcessor)p).add(worker);
 				} 
 				else if (p instanceof SecurityWorker) {
 					// promote to aggregating processor
 					AggregatingProcessor a = new AggregatingProcessor(this);
 					a.add((SecurityWorker) p);
 					a.add(worker);
 					processors.put(type, a);
 				}
 				else
 					throw new FabricAgentException(
						FabricWSSConfig.class, "config.unknownProcessorType", 
						type, p.getClass().getName());
 			}
 		}
 		workers.add(worker);
 	}
 
	/**
	 * Processor that runs several workers for one token type
	 * until one of them reports the token as processed
	 */
	class AggregatingProcessor
 		extends LinkedList<SecurityWorker>
 		implements Processor 
 	{
 		private static final long serialVersionUID = 1L;

		int selected = -1;

		private FabricWSSConfig fabricWSSConfig;

		/**
		 * Constructor
		 * @param fabricWSSConfig the config set on each request handled
		 */
		public AggregatingProcessor(FabricWSSConfig fabricWSSConfig) {
			this.fabricWSSConfig = fabricWSSConfig;
 		}
 
 		public List<WSSecurityEngineResult> handleToken(Element elem, 
 			RequestData request, WSDocInfo wsDocInfo
 		) throws WSSecurityException {
 			request.setWssConfig(this.fabricWSSConfig);
 			ArrayList<WSSecurityEngineResult> results = new ArrayList<>();
 			for (SecurityWorker worker : this) {
 				results.addAll(worker.handleToken(elem, request, wsDocInfo));
 				if (worker.isProcessed())
 					return results;
 			}
 			return results;
 		}
 	}
	

}
