package com.talrero.ws.security.wss4j;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.processor.SignatureProcessor;
import org.w3c.dom.Element;

/**
 * Signature processor that verifies with a {@link FabricSignatureTrustValidator} and records
 * the elements that its signatures covered.
 */
public class FabricSignatureProcessor extends SignatureProcessor {

	private FabricSignatureTrustValidator validator;
	private List<Element> verifiedElements = new ArrayList<Element>();

	/**
	 * @param allowExpired whether signing certificates outside their validity period are accepted
	 */
	public FabricSignatureProcessor(boolean allowExpired) {
		validator = new FabricSignatureTrustValidator(allowExpired);
	}

	@Override
	public List<WSSecurityEngineResult> handleToken(Element elem, RequestData data, WSDocInfo wsDocInfo)
		throws WSSecurityException {
		data.getWssConfig().setValidator(WSSecurityEngine.SIGNATURE, validator);
		List<WSSecurityEngineResult> results = super.handleToken(elem, data, wsDocInfo);
		FabricEncryptedKeyProcessor.addProtectedElements(results, verifiedElements);
		return results;
	}

	/**
	 * @return the elements that the verified signatures covered
	 */
	public List<Element> getVerifiedElements() {
		return verifiedElements;
	}

	/**
	 * @return the certificate chains that the verified signatures were made with
	 */
	public List<X509Certificate[]> getSigningCerts() {
		return validator.getSigningCerts();
	}
}
