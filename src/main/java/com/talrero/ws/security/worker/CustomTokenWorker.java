/*
 * Places helper-built token elements in the WS-Security header and hands received tokens back to
 * that helper, which is named by the policy. Outbound, the created elements go at the front of the
 * security header; inbound, each recognized token goes to the helper, whose boolean reply becomes
 * the processed flag. The helper is looked up in each method, so every call throws
 * SecurityException if no helper of that name and type exists.
 */
package com.talrero.ws.security.worker;

import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.helpers.CustomTokenHelper;
import com.talrero.ws.security.policy.CustomTokenPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Worker object used to create custom token elements for inclusion in
 * the WS-Security header of a message and to process received custom
 * token elements. The creation and reception are delegated to a
 * {@link CustomTokenHelper} object whose name is provided in the
 * configuration policy.
 *
 */
public class CustomTokenWorker extends SecurityWorker {

    CustomTokenPolicy policy;

    public CustomTokenWorker(CustomTokenPolicy policy, SecurityMessageContext context) {
        super(policy, context);
        this.policy = policy;
    }

    @Override
    public Collection<QName> getRecognizedTokens() {
        CustomTokenHelper helper = getHelper(policy.getHelperName(), CustomTokenHelper.class);
        return helper.getRecognizedQNames();
    }

    @Override
    public void processOutbound() throws Exception {
        CustomTokenHelper helper = getHelper(policy.getHelperName(), CustomTokenHelper.class);
        List<Element> tokens = helper.createTokens();

        if (tokens != null && tokens.size() > 0) {
            Node header = context.header.getSecurityHeader();
            // Reversing first and then inserting each token before the current first child keeps
            // the helper's order. For example, tokens [A, B, C] with header [X] go in as C, then
            // B, then A, giving [A, B, C, X]. The reverse changes the helper's returned list in
            // place.
            Collections.reverse(tokens);
            for (Element token : tokens) {
                Node first = header.getFirstChild();

                // A DOM insert only accepts nodes owned by the message document, so a foreign
                // token is deep-imported and the imported copy is inserted.
                if (token.getOwnerDocument() != context.document) {
                    token = (Element) context.document.importNode(token, true);
                }

                if (first == null) {
                    header.appendChild(token);
                } else {
                    header.insertBefore(token, first);
                }
            }
        }
    }

    @Override
    public List<WSSecurityEngineResult> processInbound(Element token, RequestData request, WSDocInfo wsDocInfo)
            throws WSSecurityException {
        CustomTokenHelper helper = getHelper(policy.getHelperName(), CustomTokenHelper.class);
        // The returned list is always empty, so a custom token adds no engine results and only the
        // helper's verdict is kept.
        isProcessed = helper.handleToken(token);
        return new ArrayList<WSSecurityEngineResult>();
    }

    @Override
    public boolean enforceInboundPolicy() throws SecurityException {
        return true;
    }

}
