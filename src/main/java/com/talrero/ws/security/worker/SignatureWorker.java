/*
 * Signs outgoing messages with WSSecSignature configured from the policy, using a key entry name
 * and password obtained through initializeCrypto. Inbound, only Signature tokens reach
 * processInbound, which sets the verification crypto on the request and delegates to a
 * FabricSignatureProcessor. That processor is built with the policy's expired-certificate setting
 * and records the verified elements and signing certificate chains. enforceInboundPolicy then
 * reads those records to check that the body is signed, to validate each chain, and to log in with
 * each chain. Login uses the helper field that processInbound set.
 */
package com.talrero.ws.security.worker;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.SOAPFaultConstants;
import com.talrero.ws.security.SOAPFaultException;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.helpers.CertPathValidationHelper;
import com.talrero.ws.security.helpers.X509TokenHelper;
import com.talrero.ws.security.policy.SignaturePolicy;
import com.talrero.ws.security.wss4j.FabricSignatureProcessor;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.WSSecSignature;
import org.w3c.dom.Element;

/**
 * Worker object that can perform signing of outgoing messages and
 * signature verification for incoming messages.
 */
public class SignatureWorker extends CryptoOperationWorker<SignaturePolicy> {

    /**
     * Journal key for error produced when the SOAP body is required to be
     * signed but was not.
     */
    public static final String BODY_NOT_SIGNED = "signature.error.bodyNotSigned";

    /**
     * Journal key for error produced when a signing certificate is
     * required but, in fact, the message was not signed.
     */
    public static final String NOT_SIGNED_WITH_CERT = "signature.error.notSignedWithCert";

    /**
     * Journal key for error produced when the signing certificate cannot be
     * validated.
     */
    public static final String INVALID_CERT = "signature.error.validationFailed";

    static final WmJournalLogger logger = FabricAgentLogging.getLogger(SignatureWorker.class);

    /**
     * Created once per worker, it carries verified elements and signing chains from processInbound
     * to enforceInboundPolicy.
     */
    FabricSignatureProcessor delegate;

    public SignatureWorker(SignaturePolicy policy, SecurityMessageContext context) {
        super(policy, context);
        delegate = new FabricSignatureProcessor(policy.allowExpiredCerts());
    }

    @Override
    public void processOutbound() throws Exception {
        WSSecSignature sec = null;

        if (logger.isTraceEnabled()) {
            logger.trace("signature.outbound.uuid", context.uuid);
            logger.trace("signature.outbound.reftype", policy.getTokenReferenceType());
            logger.trace("signature.outbound.certpath", policy.shouldIncludeCertPath());
        }

        sec = new WSSecSignature();
        sec.setWsConfig(context.config);
        sec.setKeyIdentifierType(policy.getTokenReferenceType());
        sec.setSigCanonicalization(policy.getC14N());
        sec.setSignatureAlgorithm(null);
        // Including the certificate path is the inverse of using a single certificate, so the
        // policy flag is negated.
        sec.setUseSingleCertificate(!policy.shouldIncludeCertPath());

        if (policy.getMessageParts().size() > 0) {
            sec.setParts(policy.getMessageParts());
        }

        // SIGN requires both an entry name, or SecurityException is thrown, and an entry password,
        // or a FAILED_AUTHENTICATION SOAP fault is thrown. It must precede setUserInfo, which uses
        // both.
        initializeCrypto(X509TokenHelper.SIGN);

        sec.setUserInfo(entryName, entryPassword);
        sec.build(context.document, crypto, context.header);

        logger.trace("signature.outbound.result", FabricAgentLogging.toString(sec.getSignatureElement()));
    }

    @Override
    public Collection<QName> getRecognizedTokens() {
        return Collections.singleton(WSSecurityEngine.SIGNATURE);
    }

    @Override
    public List<WSSecurityEngineResult> processInbound(Element token, RequestData request, WSDocInfo wsDocInfo)
            throws WSSecurityException {

        // Besides the crypto, this sets the inherited helper field that enforceInboundPolicy later
        // uses for login; VERIFY leaves entryName and entryPassword null.
        initializeCrypto(X509TokenHelper.VERIFY);

        logger.debug("signature.inbound.start");

        request.setSigCrypto(crypto);
        List<WSSecurityEngineResult> results = delegate.handleToken(token, request, wsDocInfo);

        if (logger.isTraceEnabled() && results.size() > 0) {
            dumpResult(results.get(0), delegate.getVerifiedElements());
        }

        isProcessed = true;

        return results;
    }

    /**
     * Same positional pairing of result-map keys with verified elements as on the encryption side;
     * elements beyond the number of keys log a null value.
     */
    protected void dumpResult(WSSecurityEngineResult result, List<Element> elts) {

        if (logger.isTraceEnabled()) {

            List uris = new ArrayList(result.keySet());
            logger.trace("signature.inbound.elts", elts.size());

            for (int i = 0; i < elts.size(); i++) {

                String uri = null;
                Element elt = elts.get(i);
                QName name = new QName(elt.getNamespaceURI(), elt.getLocalName());

                if (uris != null && uris.size() > i) {
                    uri = uris.get(i).toString();
                }
                logger.trace("signature.inbound.elt.uri", uri);
                logger.trace("signature.inbound.elt.name", name);
            }
        }
    }

    @Override
    public boolean enforceInboundPolicy() throws SecurityException {
        // No Signature token was handled, so the signed-body, validation and login checks are all
        // skipped.
        if (!isProcessed()) {
            // There was no signature element in the header, so this
            // policy is trivially satisfied.
            //
            return true;
        }

        if (policy.requireSignedBody()) {
            // The body is matched by identity against the verified list; a document without a Body
            // never matches and gets a FAILED_CHECK fault.
            Element body = findSOAPBody();

            boolean bodySigned = false;
            for (Element elt : delegate.getVerifiedElements()) {
                if (elt == body) {
                    bodySigned = true;
                    break;
                }
            }

            if (!bodySigned) {
                logger.error(BODY_NOT_SIGNED);
                throw new SOAPFaultException(SOAPFaultConstants.FAILED_CHECK, null, null, null);
            }
        }

        if (policy.validateSigningCert()) {
            // An empty chain list means nothing was signed with a certificate, which faults with
            // FAILED_AUTHENTICATION before any validation runs.
            if (delegate.getSigningCerts().isEmpty()) {
                logger.error(NOT_SIGNED_WITH_CERT);
                throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION, null, null, null);
            }

            CertPathValidationHelper validator = getHelper(CertPathValidationHelper.DEFAULT_NAME, CertPathValidationHelper.class);
            // Every chain must pass. The first exception from the validator, of any type, is
            // logged and turned into a FAILED_CHECK fault, so later chains are not checked.
            for (X509Certificate [] chain : delegate.getSigningCerts()) {
                try {
                    validator.validate(chain, context.fabric);
                } catch (Exception e) {
                    logger.error(INVALID_CERT, e.toString());
                    throw new SOAPFaultException(SOAPFaultConstants.FAILED_CHECK, null, null, null);
                }
            }
        }

        if (policy.authenticateWithSigningCert()) {
            // The empty-chain check is repeated because login can be required while validation is
            // turned off.
            if (delegate.getSigningCerts().isEmpty()) {
                logger.error(NOT_SIGNED_WITH_CERT);
                throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION, null, null, null);
            }

            for (X509Certificate [] chain : delegate.getSigningCerts()) {
                // helper is the X509TokenHelper set by initializeCrypto(VERIFY) in processInbound,
                // so this branch depends on that call having happened first.
                helper.login(context.fabric, chain);
            }
        }

        // Any failing check throws instead, so reaching here means every enabled check passed.
        return true;
    }

}
