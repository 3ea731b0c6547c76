package com.talrero.ws.security.wss4j;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.validate.UsernameTokenValidator;

/**
 * Custom implementation of wss4j UsernameTokenValidator that leaves digest
 * password verification entirely to the configured callback handler
 *
 */
public class FabricAgentUsernameTokenValidator extends UsernameTokenValidator {

	/**
     * Validate a UsernameToken using the supplied RequestData object.
     * 
     * @param usernameToken the UsernameToken to be authenticated
     * @param data the RequestData associated with the request
     *
     * @throws WSSecurityException on a failed authentication
     */
	protected void verifyDigestPassword(
			UsernameToken usernameToken, 
            RequestData data
	) throws WSSecurityException {
		// get password from callback handler
	    if (data.getCallbackHandler() == null) {
	        throw new WSSecurityException(WSSecurityException.FAILURE, "noCallback");
	    }

	    // Create a WSPasswordCallback.USERNAME_TOKEN callback with the received credentials
	    String user = usernameToken.getName();
	    String password = usernameToken.getPassword();
	    String pwType = usernameToken.getPasswordType();
	    
	    WSPasswordCallback pwCb = 
            new WSPasswordCallback(user, password, pwType, WSPasswordCallback.USERNAME_TOKEN, data);
        try {
            data.getCallbackHandler().handle(new Callback[]{pwCb});
        } catch (IOException e) {
            throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
        } catch (UnsupportedCallbackException e) {
            throw new WSSecurityException(WSSecurityException.FAILED_AUTHENTICATION, null, null, e);
        }
	}

}
