/*
 * Adds a WS-Security UsernameToken to outbound messages and screens inbound UsernameTokens before
 * WSS4J processes them. On the outbound path, the user and password come from a helper named by
 * the policy. A null user fails, while the helper's NO_USER marker skips the token entirely.
 * Otherwise a token is built with the policy's password type. For a digest type without a nonce,
 * the token is rewritten to hold only a plain Base64 SHA-1 of the password. On the inbound path,
 * only plain-text passwords are accepted before UsernameTokenProcessor takes over and isProcessed
 * is set.
 */
package com.talrero.ws.security.worker;

import com.talrero.fabric.agent.FabricAgentLogging;
import com.talrero.sc.logging.log4j2.logger.WmJournalLogger;
import com.talrero.ws.security.SOAPFaultConstants;
import com.talrero.ws.security.SOAPFaultException;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.SecurityMessageContext;
import com.talrero.ws.security.helpers.UsernameTokenHelper;
import com.talrero.ws.security.policy.UsernameTokenPolicy;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.apache.ws.security.message.token.UsernameToken;
import org.apache.ws.security.processor.Processor;
import org.apache.ws.security.processor.UsernameTokenProcessor;
import org.apache.ws.security.util.Base64;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UsernameTokenWorker extends SecurityWorker {
	
	
	////////////////////////////////////////////////////////////////////////////////	
	// Shared members
	////////////////////////////////////////////////////////////////////////////////

	/** Journal Logger */
	static final WmJournalLogger logger =
		FabricAgentLogging.getLogger(UsernameTokenWorker.class);

	/** Journal Log ID for no user specified */
	public static final String NO_USER = "username.error.nouser";
	
	/** Journal Log ID for bad password type */
	public static final String BAD_PTYPE = "username.error.passwordNotText";
	
	/** Journal Log ID for no password specified */
	public static final String NO_PASSWORD = "username.error.nopassword";
	
	////////////////////////////////////////////////////////////////////////////////
	// Instance Members 
	////////////////////////////////////////////////////////////////////////////////
	
	/** The security policy */
	UsernameTokenPolicy policy;
	
	////////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////////	
	
	/** Basic constructor */
	public UsernameTokenWorker(UsernameTokenPolicy policy, SecurityMessageContext context) {
		super(policy, context);
		this.policy = policy;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Outbound processing
	////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public void processOutbound() throws Exception {
		
		//
		// Get the user name and password.
		
		String helperName = policy.getHelperName();
		// The helper is found by the policy's helper name and typed as a UsernameTokenHelper; both
		// the user and the password come from it.
		UsernameTokenHelper helper = getHelper(helperName,UsernameTokenHelper.class);
		String usr = helper.getUser(context.fabric);
		if(logger.isTraceEnabled()) {
			logger.trace("username.outbound.uuid", context.uuid);
			logger.trace("username.outbound.helper", helperName);
			logger.trace("username.outbound.user", usr);
		}
		// A null user means no credentials could be found, and the send fails with the NO_USER log
		// ID.
		if(usr == null)
			throw new SecurityException(UsernameTokenWorker.class, NO_USER, context.uuid);
		// Matching the helper's NO_USER marker is not an error; the message simply goes out with
		// no UsernameToken in the header.
		if(usr.equals(UsernameTokenHelper.NO_USER)) {
			logger.debug("username.outbound.skipuser");
		} else {
			String pwd = helper.getPassword(context.fabric, usr);
			
			// A missing password fails the send, and the user name is included in the log entry.
			if(pwd == null) {
				throw new SecurityException
					(UsernameTokenWorker.class, NO_PASSWORD, context.uuid, usr);
			}
			
			// The digest path is taken only when the policy's type exactly equals PASSWORD_DIGEST;
			// any other value, null included, is treated as non-digest.
			boolean isDigest = WSConstants.PASSWORD_DIGEST.equals(policy.getPasswordType());
			boolean isAddNonce = policy.shouldAddNonce();
			
			WSSecUsernameToken sec = new WSSecUsernameToken();
			sec.setPasswordType(policy.getPasswordType());
			// The helper is asked for the password a second time here; the digest branch below
			// uses pwd from the first call.
			sec.setUserInfo(usr, helper.getPassword(context.fabric, usr));		
			// prepare creates the UsernameToken element in context.document, so the element edited
			// below exists only after this call.
			sec.prepare(context.document);
			logger.debug("username.outbound.password");
			
			// Digest without nonce: drop Created and Nonce and replace the
			// password with a plain digest of the password.
			if(isDigest && (!isAddNonce)) {
				logger.debug("username.outbound.removeNonce");
				// The edits below work directly on the live DOM element that the token later
				// prepends.
				Element elt = sec.getUsernameTokenElement();
				// Each child is removed only if it is present, so a token without Created or Nonce
				// is left as it is.
				Node created = WSSecurityUtil.findElement(elt, "Created", WSConstants.WSU_NS);
				if(created != null)
					elt.removeChild(created);
				Node nonce = WSSecurityUtil.findElement(elt, "Nonce", WSConstants.WSSE_NS);
				if(nonce != null)
					elt.removeChild(nonce);
				// The replacement text is Base64(SHA-1(UTF-8 bytes of pwd)) with no nonce or
				// creation time mixed in. The same password therefore always gives the same
				// 28-character Password value.
				Node password = WSSecurityUtil.findElement(elt, "Password", WSConstants.WSSE_NS);
				if(password != null)
					password.setTextContent(digest(pwd));
			}
			logger.trace("username.outbound.result", 
				FabricAgentLogging.toString(sec.getUsernameTokenElement()));	
			// The token is prepended only after any rewriting, so the header receives its final
			// form.
			sec.prependToHeader(context.header);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Inbound processing/validation
	////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public Collection<QName> getRecognizedTokens() {
		return Collections.singleton(WSSecurityEngine.USERNAME_TOKEN);
	}
	
	
	@Override
	public List<WSSecurityEngineResult> processInbound(Element token, RequestData request, 
		WSDocInfo wsDocInfo)
		throws WSSecurityException {
		// The token is parsed here only to read the name and password type before full processing.
		UsernameToken ut = new UsernameToken(token,true,false);
		String uname = ut.getName();
		String ptype = ut.getPasswordType();
		// Any type other than exactly PASSWORD_TEXT, including a null type, is rejected before the
		// processor sees the token.
		if(!WSConstants.PASSWORD_TEXT.equals(ptype)) {
			logger.error(BAD_PTYPE, uname);
			// The fault is thrown without setting isProcessed, and the user name goes into the
			// error log.
			throw new SOAPFaultException(SOAPFaultConstants.INVALID_SECURITY_TOKEN,null,null,null);
		}
		
		// A new processor is made per token, and its results are passed back as they are.
		Processor delegate = new UsernameTokenProcessor();
		List<WSSecurityEngineResult> results = delegate.handleToken(token, request, wsDocInfo);
		isProcessed = true;
		return results;
	}	
	
	@Override
	public boolean enforceInboundPolicy() 
		throws SecurityException {
		// Inbound checks end with the password-type test and the processor; no policy rule is
		// applied here.
		return true;
	}	
	
	////////////////////////////////////////////////////////////////////////////////	
	// Helpers
	////////////////////////////////////////////////////////////////////////////////

	/** Return the password digest */
	protected String digest(String password) {
		try {
			// A missing SHA-1 algorithm or UTF-8 charset is turned into a SecurityException with
			// its own log ID.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(password.getBytes("UTF-8"));		
			// SHA-1 yields 20 bytes, which Base64 encodes as 28 characters, the last being a
			// single padding sign.
			return Base64.encode(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(UsernameTokenWorker.class, e, "username.error.noSHA1");
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException(UsernameTokenWorker.class, e, "username.error.noUTF8");
		}
	}
}
