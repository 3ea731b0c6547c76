package com.talrero.ws.security.worker;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.SOAPFaultConstants;
import com.talrero.ws.security.SOAPFaultException;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.helpers.X509TokenHelper;
import com.talrero.ws.security.policy.CryptoOperationPolicy;

import javax.xml.namespace.QName;

import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for worker objects that carry out cryptographic operations such as
 * message signing, verification, encryption, and decryption.
 *
 * @param <T>
 *            Type of the policy configuring the cryptographic operation.
 */
public abstract class CryptoOperationWorker<T extends CryptoOperationPolicy> extends SecurityWorker {

    static final WmJournalLogger logger = FabricAgentLogging.getLogger(CryptoOperationWorker.class);

    protected T policy;
    protected X509TokenHelper helper;
    protected Crypto crypto;
    protected String entryName;
    protected String entryPassword;

    protected CryptoOperationWorker(T policy, SecurityMessageContext context) {
        super(policy, context);
        this.policy = policy;
    }

    /**
     * Looks up the helper named by the policy and loads the crypto and key entry for op into the
     * fields, so call it before reading crypto, entryName or entryPassword. A missing crypto or
     * password becomes a SOAP fault, while a missing entry name becomes a SecurityException.
     */
    protected void initializeCrypto(X509TokenHelper.Operation op) {
        String helperName = policy.getHelperName();
        helper = getHelper(helperName, X509TokenHelper.class);

        crypto = helper.getCrypto(context.fabric, op);
        if (crypto == null) {
            logger.error("crypto.error.noCrypto", helperName, op);
            throw new SOAPFaultException(SOAPFaultConstants.SECURITY_TOKEN_UNAVAILABLE, null, null, null);
        }

        logger.trace("crypto.initialize.helper", helperName, op);
        logger.trace("crypto.initialize.crypto", crypto, op);

        // These operations read no key entry. Both fields are cleared on every call, so no value
        // from an earlier call carries over.
        if ((op == X509TokenHelper.VERIFY) || (op == X509TokenHelper.DECRYPT) || (op == X509TokenHelper.AUTH_IN)) {
            entryName = null;
            entryPassword = null;
        } else {
            entryName = helper.getEntryName(context.fabric, op);
            if (entryName == null) {
                throw new SecurityException(CryptoOperationWorker.class, "crypto.error.noEntryName", helperName, op);
            }

            // Only signing reads a password. Other outbound operations keep just the entry name.
            if (op == X509TokenHelper.SIGN) {
                entryPassword = helper.getEntryPassword(context.fabric, entryName, op);
                if (entryPassword == null) {
                    logger.error("crypto.error.noEntryPassword", helperName, op, entryName);
                    throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION, null, null, null);
                }

                logger.trace("crypto.initialize.entryPassword", op);
            } else {
                entryPassword = null;
            }
        }
    }

    /**
     * Performs a depth-first search for the first element node in a given
     * subtree that has the specified local name and namespace name.
     *
     * @param node
     *            Root of the tree to process.
     * @param name
     *            Local and namespace name of the element to find.
     * @return Element node found.
     */
    public static Node findNode(Node node, QName name) {
        // Pre-order search, so the first match in document order wins. Text and other non-element
        // nodes have a null local name and never match, but their children are still searched.
        // Returns null when nothing matches.
        if (name.getNamespaceURI().equals(node.getNamespaceURI())
                && name.getLocalPart().equals(node.getLocalName())) {
            return node;
        }

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node ret = findNode(children.item(i), name);
            if (ret != null) {
                return ret;
            }
        }

        return null;
    }

    /**
     * Finds the body element in the message.
     *
     * @return Body element of the SOAP document.
     */
    protected Element findSOAPBody() {
        // The body QName follows the SOAP version of the envelope. Only direct children of the
        // envelope are checked, and null is returned if none is the body.
        Element env = context.document.getDocumentElement();
        QName bodyQ = WSSecurityUtil.getSOAPConstants(env).getBodyQName();

        Node kid = env.getFirstChild();
        while (kid != null) {
            if (kid.getNodeType() == Node.ELEMENT_NODE) {
                QName kidQ = new QName(kid.getNamespaceURI(), kid.getLocalName());
                if (kidQ.equals(bodyQ)) {
                    return (Element) kid;
                }
            }
            kid = kid.getNextSibling();
        }

        return null;

    }

}
