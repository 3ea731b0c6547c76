package com.talrero.ws.security.worker;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.SOAPFaultConstants;
import com.talrero.ws.security.SOAPFaultException;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.policy.OperationPolicy;
import com.talrero.ws.security.policy.Usage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.processor.Processor;
import org.w3c.dom.Element;

/**
 * Base class for processors that implement the specific behavior associated
 * with a policy.
 * <p>
 * For outbound messages the SecurityEngine will invoke this SecurityWorker's
 * processOutbound method and expect a WS-Security header to be inserted into
 * the message header.
 * <p>
 * For inbound messages the SecurityEngine first scans the pending WS-Security
 * header for a token that matches one of the QNames returned from
 * getRecognizedTokens().
 * <p>
 * The SecurityWorker's inbound interface is a strict superset of
 * org.apache.ws.security.processor.Processor's required interface.
 */
public abstract class SecurityWorker implements Processor {

    protected Usage usage;
    protected SecurityMessageContext context;
    /**
     * Set by subclasses in processInbound. handleToken never sets it, so an ignored token leaves
     * it false.
     */
    protected boolean isProcessed;

    static final WmJournalLogger logger = FabricAgentLogging.getLogger(SecurityWorker.class);

    /**
     * Every worker starts out unprocessed.
     */
    protected SecurityWorker(OperationPolicy policy, SecurityMessageContext context) {
        this.usage = policy.getUsage();
        this.context = context;
        this.isProcessed = false;
    }

    public Usage getUsage() {
        return usage;
    }

    public abstract void processOutbound() throws Exception;

    public abstract Collection<QName> getRecognizedTokens();

    public abstract List<WSSecurityEngineResult> processInbound(Element token, RequestData request, WSDocInfo wsDocInfo)
            throws WSSecurityException;

    /**
     * Entry point used by the WSS4J engine. IGNORED returns before processInbound runs, so the
     * encryption and signature workers treat an ignored token as absent and pass their inbound
     * policy trivially.
     */
    @Override
    public List<WSSecurityEngineResult> handleToken(Element elem, RequestData request, WSDocInfo wsDocInfo)
            throws WSSecurityException {
        // Ignored tokens are skipped, rejected tokens cause a fault,
        // all others are processed.
        //
        if (usage == Usage.IGNORED) {
            // A fresh empty list, so no results are reported for the token.
            return new ArrayList<WSSecurityEngineResult>();
        } else if (usage == Usage.REJECTED) {
            // The rejected token's QName is logged before the INVALID_SECURITY_TOKEN fault is
            // raised.
            logger.error("worker.rejectedToken", new QName(elem.getNamespaceURI(), elem.getLocalName()));
            throw new SOAPFaultException(SOAPFaultConstants.INVALID_SECURITY_TOKEN, null, null, null);
        } else {
            return processInbound(elem, request, wsDocInfo);
        }
    }

    /**
     * Tells whether processInbound() is called. This can be used to
     * determine if a certain feature (such as encryption) was present in
     * the incoming message as the only time it activates is when
     * processInbound is called.
     *
     * @return true if processInbound() was called.
     */
    public boolean isProcessed() {
        return isProcessed;
    }

    /**
     * Enforces any factors (other than those expressed in usage) that determine
     * whether the current message conforms to the policy.
     *
     * @throws SecurityException
     */
    public abstract boolean enforceInboundPolicy() throws SecurityException;

    /**
     * Convenience method for obtaining a helper from the context. Wraps
     * searching and not-found situation so derived workers don't have
     * to.
     *
     * @param key Name (or other datum) identifying the helper.
     * @param type Class of the helper.
     * @return Instance of the helper.
     */
    protected <K> K getHelper(String key, Class<K> type) {
        // Looked up by both key and type. A null result is turned into a SecurityException naming
        // both, so callers never receive null.
        K helper = context.fabric.get(key, type);

        if (helper == null) {
            throw new SecurityException(SecurityWorker.class, "worker.missingHelper", key, type.getName());
        }

        return helper;
    }

}
