/*
 * Supplies passwords for WSS4J password callbacks using helpers kept in the message context given
 * at construction. Every callback must be a WSPasswordCallback. Username-token callbacks go to the
 * UsernameTokenHelper's login, and decrypt callbacks go to the X509TokenHelper's entry password
 * lookup. The returned value is then set back on the callback. Security-context-token callbacks
 * are left as they are, and a missing helper stops handling with a SecurityException.
 */
package com.talrero.ws.security.wss4j;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.helpers.UsernameTokenHelper;
import com.talrero.ws.security.helpers.X509TokenHelper;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * CallbackHandler implementation to dynamically provide password for supported tokens
 * depending on what token type we're processing
 *
 */
public class FabricCallbackHandler implements CallbackHandler {

    /**
     * Helpers are fetched from this context on each callback rather than cached, so a helper
     * stored after construction is still found.
     */
    protected FabricMessageContext _fabricMsgCtx;
    protected static WmJournalLogger _logger = FabricAgentLogging.getLogger(FabricCallbackHandler.class);

    public FabricCallbackHandler(FabricMessageContext ctx) {
    	_fabricMsgCtx = ctx;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are handled in array order, so if a later one throws, earlier ones already
        // hold their passwords.
        for (int i = 0; i < callbacks.length; i++) {
            if (!(callbacks[i] instanceof WSPasswordCallback)) {
                throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
            }
            
            WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
            
            // Usages other than the three checked below fall through with the callback unchanged.
            if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN) {
                _logger.debug("handlingCallBack", "UsernameToken");
                
            	UsernameTokenHelper utHelper = 
            		_fabricMsgCtx.get(UsernameTokenHelper.DEFAULT_NAME, UsernameTokenHelper.class);
            	if (utHelper == null)
            		throw new com.talrero.ws.security.SecurityException(FabricCallbackHandler.class, "missingUTHelper");
           		// The helper receives the identifier, password and type that arrived in the token,
           		// and whatever it returns replaces the callback's password.
           		String password = utHelper.login(
           				_fabricMsgCtx, pc.getIdentifier(), pc.getPassword(), pc.getType());
            	pc.setPassword(password);
            	
            }       
            else if (pc.getUsage() == WSPasswordCallback.SECURITY_CONTEXT_TOKEN) {
                // wss may call callbackhandler during SCT related operation, 
                // just ignore for now 
                
           }            
            else if (pc.getUsage() == WSPasswordCallback.DECRYPT) {
                _logger.debug("handlingCallBack", "X509Token");
                
            	X509TokenHelper x509Helper = 
            		_fabricMsgCtx.get(X509TokenHelper.DEFAULT_NAME, X509TokenHelper.class);
            	if (x509Helper == null)
            		throw new com.talrero.ws.security.SecurityException(FabricCallbackHandler.class, "missingX509Helper");
           		// The key entry password is looked up by the callback identifier for the ENCRYPT
           		// purpose.
           		String password = x509Helper.getEntryPassword(
           				_fabricMsgCtx, pc.getIdentifier(), X509TokenHelper.ENCRYPT);
            	pc.setPassword(password);
            }
        }
    }
    
}
