/*
 * Attaches an X.509 SecurityTokenReference to outbound messages and turns inbound references into
 * a certificate chain used for login and policy checks. On the outbound path, crypto is
 * initialised for AUTH_OUT and the chain for entryName is loaded. The reference is built according
 * to the policy's reference type; direct references also add a binary security token carrying a
 * random ID. On the inbound path, crypto is initialised for AUTH_IN and the reference is resolved
 * into the chain field. enforceInboundPolicy later reads that field, so it depends on
 * processInbound having run first on the same instance.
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
import com.talrero.ws.security.policy.X509AuthTokenPolicy;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CryptoType;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.message.token.BinarySecurity;
import org.apache.ws.security.message.token.DOMX509Data;
import org.apache.ws.security.message.token.DOMX509IssuerSerial;
import org.apache.ws.security.message.token.PKIPathSecurity;
import org.apache.ws.security.message.token.Reference;
import org.apache.ws.security.message.token.SecurityTokenReference;
import org.apache.ws.security.message.token.X509Security;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class X509AuthTokenWorker extends CryptoOperationWorker<X509AuthTokenPolicy> {

	
	////////////////////////////////////////////////////////////////////////////////
	// Constants
	////////////////////////////////////////////////////////////////////////////////	
	
	/** Journal ID for missing credentials */
	public static final String NO_CERT = "x509.error.noCredentials";
	
	/** Journal ID for invalid certificate */
	public static final String INVALID_CERT = "x509.error.invalidCert";
	
	/** Journal ID for validation */
	public static final String INVALID_PATH = "x509.error.invalidCertPath";
		
	/** Zero length certificate array */
	@SuppressWarnings("javadoc")
	static final X509Certificate[] UNKNOWN_CERT = new X509Certificate[0];
	
	
	////////////////////////////////////////////////////////////////////////////////
	// Shared members
	////////////////////////////////////////////////////////////////////////////////
	
	/** Journal Logger */
	static final WmJournalLogger logger =
		FabricAgentLogging.getLogger(X509AuthTokenWorker.class);
	
	/** 
	 * The Security Token Reference Tag name 
	 */
	static final QName SEC_TOK_REF = new QName(WSConstants.WSSE_NS, "SecurityTokenReference");	
	
	////////////////////////////////////////////////////////////////////////////////
	// Instance members
	////////////////////////////////////////////////////////////////////////////////	
	
	/*
	 * The certificate chain; on inbound handling it is cached here and used 
	 * later while enforcing policy.
	 */
	X509Certificate[] chain;
	
	////////////////////////////////////////////////////////////////////////////////
	// Constructor members
	////////////////////////////////////////////////////////////////////////////////	
	
	/** Basic constructor */
	public X509AuthTokenWorker(X509AuthTokenPolicy policy, SecurityMessageContext context) {
		// policy, crypto, entryName and helper are not declared in this class; they are reached
		// through the superclass.
		super(policy, context);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Workhorse methods
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public Collection<QName> getRecognizedTokens() {
		// This worker claims elements named SecurityTokenReference in the WSSE namespace.
		return Collections.singleton(SEC_TOK_REF);
	}

	
	/**
	 * Get the Crypto target certificate chain for the configured entry.
	 */
	protected void getTargetChain() {
		try {
			// The lookup uses entryName as an alias in crypto, so both must already be set;
			// processOutbound calls initializeCrypto just before this.
			CryptoType cryptoType = new CryptoType(CryptoType.TYPE.ALIAS);
			cryptoType.setAlias(entryName);			
			chain = crypto.getX509Certificates(cryptoType);		
		} catch (WSSecurityException e) {
			// A fetch failure is wrapped together with the alias, so the log shows which entry
			// failed.
			throw new SecurityException(X509AuthTokenWorker.class, e,
				"x509.init.certFetchError", entryName);
		}
		
		// Fail if no cert chain returned
		if((chain == null) || (chain.length == 0))				
			throw new SecurityException(X509AuthTokenWorker.class, 
				"x509.init.missingX509Chain", entryName);
		
		// Log the result.
		logger.debug("x509.init.cert", chain.length, chain[0].getSubjectDN().getName());
	}
	
	/**
	 * A binary token ref is simple, an element with the certificate data in it
	 */
	@SuppressWarnings("deprecation")
	protected X509Certificate[] decodeBST(Element xml)
		throws WSSecurityException {
		// The Value Type defines the type.
		X509Certificate[] result;
		// DOM getAttribute returns an empty string when the attribute is absent, so type is never
		// null; a missing ValueType falls through to the unknown branch.
		String type = xml.getAttribute("ValueType");
		logger.trace("x509.inbound.bst.type", type);
		logger.trace("x509.inbound.bst.xml", FabricAgentLogging.toString(xml));
		// An X.509 v3 token yields one certificate, while a PKIPath token yields the whole chain
		// it carries.
		if(type.equals(X509Security.X509_V3_TYPE)) {
			X509Security token = new X509Security(xml);
			result = new X509Certificate[] { token.getX509Certificate(crypto)}; 
		} else if(type.equals(PKIPathSecurity.getType())) {
			PKIPathSecurity token = new PKIPathSecurity(xml);
			result = token.getX509Certificates(crypto);
		} else {
			logger.debug("x509.inbound.bst.unknownType", type);
			// An unknown type returns null rather than faulting, and callers treat null as an
			// unprocessed token.
			return null;
		}
		// A recognised type that decodes to no certificates raises a SECURITY_TOKEN_UNAVAILABLE
		// fault.
		if(result == null) {
			logger.error(NO_CERT);
			throw new SOAPFaultException(SOAPFaultConstants.SECURITY_TOKEN_UNAVAILABLE, null, null, null);
		}
		return result;
	}
	
	/**
	 * De-reference a node in the security header for the certificate or chain.
	 */
	@SuppressWarnings("deprecation")
	protected X509Certificate[] dereferenceSTR(WSDocInfo docInfo, Element xml) 
		throws WSSecurityException {
		// ValueType is read only for logging; the branch taken depends on the reference's content.
		String type = xml.getAttribute("ValueType");
		logger.trace("x509.inbound.str.type", type);
		logger.trace("x509.inbound.str.xml", FabricAgentLogging.toString(xml));
		SecurityTokenReference ref = new SecurityTokenReference(xml);
		X509Certificate[] result = null;
		// The forms are tried in a fixed order: issuer and serial first, then key identifier, then
		// direct reference. The first match wins.
		if(ref.containsX509Data()) {
			logger.debug("x509.inbound.str.iasn");
			result = ref.getX509IssuerSerial(crypto);
		} else if(ref.containsKeyIdentifier()) {
			logger.debug("x509.inbound.str.keyid");
			result = ref.getKeyIdentifier(crypto);
		} else if(ref.containsReference()) {
			logger.debug("x509.inbound.str.refuri", ref.getReference().getURI());
			logger.debug("x509.inbound.str.reftype", ref.getReference().getValueType());
			// A direct reference is resolved to its token element through docInfo and decoded by
			// decodeBST. decodeBST's null and fault rules therefore apply here too.
			return decodeBST(ref.getTokenElement(context.document, docInfo, null));
		} else {
			logger.debug("x509.inbound.str.unknownType");
			return null;
		}
		// An issuer/serial or key identifier that resolves to nothing raises a
		// SECURITY_TOKEN_UNAVAILABLE fault.
		if(result == null) {
			logger.error(NO_CERT);
			throw new SOAPFaultException(SOAPFaultConstants.SECURITY_TOKEN_UNAVAILABLE, null, null, null);
		}
		return result;		
	}
	
	////////////////////////////////////////////////////////////////////////////////	
	// Outbound Processing
	////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public void processOutbound() throws Exception {
		// Setup the data for log messages
		logger.debug("x509.outbound.uuid", context.uuid);
		logger.debug("x509.outbound.helper", policy.getHelperName());
		
		// AUTH_OUT selects the outbound crypto setup that getTargetChain relies on.
		initializeCrypto(X509TokenHelper.AUTH_OUT);
		// After this call, chain holds at least one certificate, and every branch below identifies
		// chain[0].
		getTargetChain();
		BinarySecurity bst = null;
		SecurityTokenReference str = new SecurityTokenReference(context.document);
		int refType = policy.getTokenReferenceType();
		// For a direct reference, a binary token holds the certificate or certificates, and the
		// Reference points at it by ID. For example, an ID of X gives the URI "#X".
		if(refType == WSConstants.BST_DIRECT_REFERENCE) {
			bst = createBST(context.document);
			Reference ref = new Reference(context.document);
			ref.setURI("#"+bst.getID());
			ref.setValueType(bst.getValueType());
			str.setReference(ref);
		} else if(refType == WSConstants.SKI_KEY_IDENTIFIER) {
			// The other branches put no certificate into the message; they only identify chain[0],
			// by subject key identifier, thumbprint, the certificate itself, or issuer DN plus
			// serial number.
			str.setKeyIdentifierSKI(chain[0], crypto);
		} else if(refType == WSConstants.THUMBPRINT_IDENTIFIER) {
			str.setKeyIdentifierThumb(chain[0]);
		} else if(refType == WSConstants.X509_KEY_IDENTIFIER) {
			str.setKeyIdentifier(chain[0]);
		} else if(refType == WSConstants.ISSUER_SERIAL) {
			DOMX509IssuerSerial domx509IssuerSerial = 
				new DOMX509IssuerSerial(
					context.document, chain[0].getIssuerDN().getName(), chain[0].getSerialNumber()
				);
			DOMX509Data iasn = new DOMX509Data(context.document, domx509IssuerSerial);
			str.setX509Data(iasn);
		} else {
			// An unrecognised reference type fails before anything has been added to the header.
			throw new SecurityException(
				X509AuthTokenWorker.class, "x509.error.unknownRefType", refType
			);
		}
		
		// Each prepend inserts at the front, so a header [T] becomes [STR, T] and then [BST, STR,
		// T]. The binary token therefore ends up ahead of the reference that points to it.
		prepend(str.getElement());		
		if(bst != null)
			prepend(bst.getElement());	
	}
	
	////////////////////////////////////////////////////////////////////////////////	
	// Factory methods
	////////////////////////////////////////////////////////////////////////////////	
	
	/**
	 * Prepend the element to the security header
	 */
	protected void prepend(Element xml) {
		logger.trace("x509.outbound.xml", FabricAgentLogging.toString(xml));
		Element header = context.header.getSecurityHeader();
		// An empty header has no first child to insert before, so the element is appended instead.
		Node first = header.getFirstChild();
		if(first == null)
			header.appendChild(xml);
		else
			header.insertBefore(xml, first);
	}
	
	/**
	 * Create a binary security token.
	 */
	protected BinarySecurity createBST(Document doc)
		throws WSSecurityException {
		// With a cert path, the whole chain goes in as PKIPath; otherwise only chain[0] is sent.
		if(policy.shouldIncludeCertPath()) {
			logger.debug("tokenref.genbst.pkipath");
			PKIPathSecurity token = new PKIPathSecurity(doc);
			token.setX509Certificates(chain, crypto);
			// A random UUID becomes the token ID, and processOutbound uses it to build the
			// reference URI.
			token.setID(UUID.randomUUID().toString());
			return token;
		} else {
			logger.debug("tokenref.genbst.x509");
			X509Security token = new X509Security(doc);
			token.setX509Certificate(chain[0]);
			token.setID(UUID.randomUUID().toString());
			return token;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////	
	// Certificate validation
	////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public boolean enforceInboundPolicy() 
		throws SecurityException {
		// If processInbound resolved no chain, no checks run and the policy is treated as met.
		if(!isProcessed)
			return true;
		// The expiry check covers only chain[0] against the current time; the other certificates
		// are left to path validation.
		if(!policy.allowExpiredCerts()) {
			// The dates are read before the check so that both can be logged whichever exception
			// occurs.
			final Date notBefore = chain[0].getNotBefore();
			final Date notAfter = chain[0].getNotAfter();
			try {
				chain[0].checkValidity();				
			} catch (CertificateExpiredException e) {
				// Expired and not-yet-valid certificates both produce the same
				// FAILED_AUTHENTICATION fault.
				logger.error(INVALID_CERT, notBefore, notAfter);
				throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION,null,null,null);
			} catch (CertificateNotYetValidException e) {
				logger.error(INVALID_CERT, notBefore, notAfter);
				throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION,null,null,null);
			}			
		}
		// The whole chain is checked by the default-named validation helper, and any exception it
		// throws becomes a FAILED_AUTHENTICATION fault.
		if(policy.validateCerts()) {
			CertPathValidationHelper validator = 
				getHelper(CertPathValidationHelper.DEFAULT_NAME,CertPathValidationHelper.class);
			try {
				validator.validate(chain, context.fabric);				
			} catch (Exception e) {
				logger.error(INVALID_PATH,e.toString());
				throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION,null,null,null);
			}
		}
		// Reaching this point means every enabled check passed.
		return true;
	}
	
	@Override
	public List<WSSecurityEngineResult> processInbound(Element elem, RequestData request,
		WSDocInfo wsDocInfo) 
		throws WSSecurityException {
		// AUTH_IN selects the inbound crypto that dereferenceSTR and decodeBST use to decode
		// certificates.
		initializeCrypto(X509TokenHelper.AUTH_IN);
		// The chain is stored in the field so that enforceInboundPolicy can check it later.
		chain = dereferenceSTR(wsDocInfo, elem);
		// A null chain skips login and leaves isProcessed false, so enforceInboundPolicy then runs
		// no checks.
		if(chain == null)
			isProcessed = false;
		else {
			// login is called here, during processing, before enforceInboundPolicy runs any expiry
			// or path checks.
			helper.login(context.fabric, chain);
			isProcessed = true;
		}
		// An empty list is returned, so no engine results are reported for this token.
		return new ArrayList<WSSecurityEngineResult>();
	}
}
