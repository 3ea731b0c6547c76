package com.talrero.ws.security;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.fabric.agent.InvokeResult;
import com.talrero.fabric.agent.facility.IFacility;
import com.talrero.fabric.agent.policy.Policy;
import com.talrero.fabric.agent.policy.PolicyAssertion;
import com.talrero.sc.LocalizedMessage;
import com.talrero.sc.ResourceHelper;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.policy.OperationPolicy;
import com.talrero.ws.security.policy.SecurityPolicyParser;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/** Abstracts logic for extracting policy information and applying
 * it to a message.
 *
 */

public class WSSecurityFacility implements IFacility
{
   
   /**
    * Shared sentinel returned when a policy has no section for a direction. invoke compares it by
    * identity, so it must not be modified or replaced by an equal list.
    */
   static final List<OperationPolicy> EMPTY_POLICY = new LinkedList<OperationPolicy>();
   
   /** Namespaces and name of the header understood by this facility.*/
   static final String WSS_1_0_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSS_1_1_NS = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";
	static final String HEADER = "Security";
	
	public static final String OBJECT_NAME = "WSSecurityFacility";
	
	
	
   protected static WmJournalLogger logger = FabricAgentLogging.getLogger(WSSecurityFacility.class);
   /**
    * Returns a set of qualified names for message headers understood by this facility.
    */
	@Override
	public Set<QName> getHeaders()
	{
		Set<QName> set = new HashSet<QName>();
	    set.add(new QName (WSS_1_0_NS, HEADER));

		return set;
	}

   /**
    * Implements the basic logic of checking policy for this facility and invoking the processing logic.
    */
   @Override
public InvokeResult invoke(final FabricMessageContext context) { 
   	   List<OperationPolicy> ops = null;
	   try {
	         if (context.isInbound()) {
		         ops = getSecurityPolicy(context, SecurityPolicyParser.INBOUND);

		         // Inbound processing is skipped only when there is no security policy. An empty
		         // direction section still runs the inbound processor.
		         if (ops == null) {
		            logger.debug("policy.notFound", "Inbound");
		            return InvokeResult.OK;
		         } 
		         
		         logger.debug("policy.Found", "Inbound");
		         new InboundSecurityProcessor().process(ops, context);
		         
		      } else {
		    	 ops = getSecurityPolicy(context, SecurityPolicyParser.OUTBOUND);

		         if ((ops == null) || (ops == EMPTY_POLICY)) {
		            logger.debug("policy.notFound", "Outbound");
		            return InvokeResult.OK;
		         }
		         
		         logger.debug("policy.Found", "Outbound");
		         new OutboundSecurityProcessor().process(ops, context);
		         
		      }
	   } catch (SOAPFaultException sfe) { 
		   QName faultCode = sfe.getFaultCode();
		   LocalizedMessage lMsg = new LocalizedMessage(faultCode.getLocalPart(), 
	                                       ResourceHelper.getBundleName(WSSecurityFacility.class),
	                                       WSSecurityFacility.class.getClassLoader());
		   return new InvokeResult(faultCode, lMsg.getMessage(), 
	                               (sfe.getFaultActor() == null)?context.get("@Actor", String.class): sfe.getFaultActor(), 
	                               sfe.getFaultDetail());
	   } catch (Exception e) {
		   return new InvokeResult(e);
      }
	   return InvokeResult.OK;
	}
/**
 * Checks the policy contained in the execution context for a security policy,
 * returning the new-style OperationPolicy list if found.
 * Returns null if the security policy was not supplied, and an empty list
 * if it has no section for the given direction.
 *
 * @param context Execution context.
 */
protected List<OperationPolicy> getSecurityPolicy(final FabricMessageContext context, QName type) {
	   final Policy policy = context.getEffectivePolicy();

	   // Returns null when there is no policy or no security section, and EMPTY_POLICY when the
	   // direction section is absent. Otherwise it returns that section's OperationPolicy
	   // children.
	   if (policy == null) return null;
	   
	   PolicyAssertion securityPolicy = policy.getFirstKid(SecurityPolicyParser.POLICY);
	   if (securityPolicy == null) return null;
	   
	   PolicyAssertion sub = securityPolicy.getFirstKid(type);
	   if(sub == null) return EMPTY_POLICY;
	   
	   return sub.getKids(OperationPolicy.class);
}

   /**
    * Nothing to undo, since this facility keeps no per-message state.
    */
   @Override
   public void abort(FabricMessageContext context) {
   }
}
