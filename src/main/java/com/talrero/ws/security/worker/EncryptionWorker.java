/*
 * Encrypts outgoing messages with a FabricWSSecEncrypt configured from the policy, then rewrites
 * each content-encrypted element so its only child is the EncryptedData element. Inbound, only
 * EncryptedKey tokens reach processInbound, which sets the decryption crypto on the request and
 * delegates to a FabricEncryptedKeyProcessor. The same delegate instance holds the decrypted
 * elements that enforceInboundPolicy later searches for the SOAP body, so enforcement is only
 * meaningful after processInbound has run on this worker.
 */
package com.talrero.ws.security.worker;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.SOAPFaultConstants;
import com.talrero.ws.security.SOAPFaultException;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.helpers.X509TokenHelper;
import com.talrero.ws.security.policy.EncryptionPolicy;
import com.talrero.ws.security.wss4j.FabricEncryptedKeyProcessor;
import com.talrero.ws.security.wss4j.FabricWSSecEncrypt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Element;

/**
 * Worker object that can perform encryption of outgoing messages
 * and decryption of incoming messages.
 *
 */
public class EncryptionWorker extends CryptoOperationWorker<EncryptionPolicy> {

    /**
     * Journal key of error used when the SOAP body is required to be
     * encrypted but was not.
     */
    public static final String BODY_NOT_ENCRYPTED = "encrypt.error.bodyNotEncrypted";

    static final WmJournalLogger logger = FabricAgentLogging.getLogger(EncryptionWorker.class);

    /**
     * Shared between processInbound, which fills its decrypted-element list, and
     * enforceInboundPolicy and dumpResult, which read that list.
     */
    FabricEncryptedKeyProcessor delegate = new FabricEncryptedKeyProcessor();

    public EncryptionWorker(EncryptionPolicy policy, SecurityMessageContext context) {
        super(policy, context);
    }

    @Override
    public void processOutbound() throws Exception {
        FabricWSSecEncrypt sec = null;

        if (logger.isTraceEnabled()) {
            logger.trace("encrypt.outbound.uuid", context.uuid);
            logger.trace("encrypt.outbound.reftype", policy.getTokenReferenceType());
            logger.trace("encrypt.outbound.algo", policy.getEncryptionAlgorithm());
            logger.trace("encrypt.outbound.wrap", policy.getKeyWrappingAlgorithm());
        }

        sec = new FabricWSSecEncrypt();
        sec.setWsConfig(context.config);
        sec.setKeyIdentifierType(policy.getTokenReferenceType());
        sec.setKeyEncAlgo(policy.getC14N());
        sec.setSymmetricEncAlgorithm(policy.getEncryptionAlgorithm());
        sec.setKeyEnc(policy.getKeyWrappingAlgorithm());

        // With an empty parts list setParts is skipped; removeContents covers that case by
        // assuming the SOAP Body in Content mode.
        if (policy.getMessageParts().size() > 0) {
            sec.setParts(policy.getMessageParts());
        }

        // Must run before setUserInfo because it fills entryName; with ENCRYPT it throws
        // SecurityException if no entry name is configured, a SOAP fault if no crypto is
        // available, and leaves entryPassword null.
        initializeCrypto(X509TokenHelper.ENCRYPT);

        // certs are used for encryption, so no password is necessary
        sec.setUserInfo(entryName);
        // removeContents has to follow build, because it looks for the EncryptedData elements that
        // build has just placed in the document.
        sec.build(context.document, crypto, context.header);
 // Reformat the encrypted elements with content only
        removeContents();
     logger.trace("encrypt.outbound.result", FabricAgentLogging.toString(sec.getEncryptedKeyElement()));
    }

    @Override
    public Collection<QName> getRecognizedTokens() {
        return Collections.singleton(WSSecurityEngine.ENCRYPTED_KEY);
    }


    @Override
    public List<WSSecurityEngineResult> processInbound(Element token, RequestData request, WSDocInfo wsDocInfo)
            throws WSSecurityException {

        logger.debug("encrypt.inbound.start");
        // DECRYPT clears entryName and entryPassword, so only the crypto is taken from the helper
        // here.
        initializeCrypto(X509TokenHelper.DECRYPT);
        request.setDecCrypto(crypto);
        // If the delegate throws, the exception propagates before isProcessed is set.
        List<WSSecurityEngineResult> results = delegate.handleToken(token, request, wsDocInfo);

        // Only the first result is dumped, paired with every decrypted element.
        if (logger.isTraceEnabled() && results.size() > 0) {
            dumpResult(results.get(0), delegate.getDecryptedElements());
        }

        isProcessed = true;
        return results;
    }

    /**
     * Pairs the i-th decrypted element with the i-th key of the result map by position. If there
     * are fewer keys than elements, the extra elements log a null value; for example, 3 elements
     * and 2 keys give null for the third.
     */
    protected void dumpResult(WSSecurityEngineResult result, List<Element> elts) {
        if (logger.isTraceEnabled()) {

            List uris = new ArrayList(result.keySet());
            logger.trace("encrypt.inbound.elts", elts.size());

            for (int i = 0; i < elts.size(); i++) {

                String uri = null;
                Element elt = elts.get(i);
                QName name = new QName(elt.getNamespaceURI(), elt.getLocalName());

                if (uris != null && uris.size() > i) {
                    uri = uris.get(i).toString();
                }
                logger.trace("encrypt.inbound.elt.uri", uri);
                logger.trace("encrypt.inbound.elt.name", name);
                logger.trace("encrypt.inbound.elt.xml", FabricAgentLogging.toString(elt));
            }
        }
    }

    @Override
    public boolean enforceInboundPolicy() throws SecurityException {
        // isProcessed is false when no EncryptedKey token was handled, so none of the checks below
        // apply.
        if (!isProcessed()) {
            // There was no encrypted key element in the header, so this
            // policy is trivially satisfied.
            //
            return true;
        }

        if (policy.requireEncryptedBody()) {
            // findSOAPBody returns the element itself, and the loop compares by identity, so only
            // the very Body node in the decrypted list counts. A document without a Body never
            // matches and faults.
            Element body = findSOAPBody();

            boolean bodyEncrypted = false;
            for (Element elt : delegate.getDecryptedElements()) {
                if (elt == body) {
                    bodyEncrypted = true;
                    break;
                }
            }

            // A missing body leads to a FAILED_CHECK SOAP fault, not to a false return; this
            // method never returns false.
            if (!bodyEncrypted) {
                logger.error(BODY_NOT_ENCRYPTED);
                throw new SOAPFaultException(SOAPFaultConstants.FAILED_CHECK, null, null, null);
            }

            return true;
        }

        return true;
    }

    /**
     * Rebuilds the part list that was encrypted: the policy's parts if any, otherwise a single
     * Content part for the SOAP Body in the envelope's namespace. Each Content part's element is
     * then stripped to just its EncryptedData child.
     */
    private void removeContents() {
        List<WSEncryptionPart> encryptedParts = null;
        if (policy.getMessageParts().size() > 0) {
            encryptedParts = policy.getMessageParts();
        } else {
            SOAPConstants soapConstants = WSSecurityUtil.getSOAPConstants(context.document.getDocumentElement());
            // Construct a WSEncryptionPart for the Body
            encryptedParts = new ArrayList<WSEncryptionPart>();
            WSEncryptionPart encP = new WSEncryptionPart(soapConstants.getBodyQName().getLocalPart(), soapConstants.getEnvelopeURI(), "Content");
            encryptedParts.add(encP);
        }
        // Find the EncryptedParts and Remove the Contents
        for (WSEncryptionPart encryptedPart : encryptedParts) {

            // Parts with any other modifier, such as whole-element encryption, are left as build
            // produced them.
            if ("Content".equals(encryptedPart.getEncModifier())) {
                // Content Encryption
                String idToEnc = encryptedPart.getId();
                Element encryptedElement = null;
                // With an id, the element is found by its wsu:Id or, failing that, its Id attribute.
                // Without an id, the part's name and namespace are used.
                if (idToEnc != null) {
                    // Find the element by ID
                    encryptedElement = WSSecurityUtil.findElementById(context.document.getDocumentElement(), idToEnc, false);
                    if (encryptedElement == null) {
                        encryptedElement = WSSecurityUtil.findElement(context.document.getDocumentElement(), idToEnc, null);
                    }
                } else {

                    // Find the element by local name + namespace
                    String elementName = encryptedPart.getName();
                    String namespaceName = encryptedPart.getNamespace();
                    encryptedElement = WSSecurityUtil.findElement(context.document.getDocumentElement(), elementName, namespaceName);
                }

                // Find and remove 'EncryptedData' element
                Element encryptedDataElement = WSSecurityUtil.findElement(encryptedElement, "EncryptedData",
                        WSConstants.ENC_NS);

                // Every child is removed, including whitespace and any other nodes. A Body holding
                // [text, EncryptedData, text] ends up holding only [EncryptedData].
                while (encryptedElement.hasChildNodes()) {
                    encryptedElement.removeChild(encryptedElement.getFirstChild());
                }

                encryptedElement.appendChild(encryptedDataElement);
            }
        }
    }

}
