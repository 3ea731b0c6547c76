/*
 * Extends the WSS4J EncryptedKey processor to collect the elements that the data references of
 * every token it handles decrypted. The static helper that pulls those elements out of engine
 * results is shared with FabricSignatureProcessor.
 */
package com.talrero.ws.security.wss4j;

import java.util.ArrayList;
import java.util.List;

import org.apache.ws.security.WSDataRef;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.handler.RequestData;
import org.apache.ws.security.processor.EncryptedKeyProcessor;
import org.w3c.dom.Element;

/**
 * EncryptedKey processor that records the elements it decrypted.
 */
public class FabricEncryptedKeyProcessor extends EncryptedKeyProcessor {

	/**
	 * Never cleared, so it grows across every token this instance handles.
	 */
	private List<Element> decryptedElements = new ArrayList<Element>();

	@Override
	public List<WSSecurityEngineResult> handleToken(Element elem, RequestData data, WSDocInfo wsDocInfo)
		throws WSSecurityException {
		List<WSSecurityEngineResult> results = super.handleToken(elem, data, wsDocInfo);
		// The results are returned unchanged; only the side record grows.
		addProtectedElements(results, decryptedElements);
		return results;
	}

	/**
	 * @return the elements that the handled tokens decrypted
	 */
	public List<Element> getDecryptedElements() {
		// The live list rather than a copy, so a caller's changes show up here.
		return decryptedElements;
	}

	/**
	 * Adds the protected element of each data reference in the results to elements.
	 */
	@SuppressWarnings("unchecked")
	static void addProtectedElements(List<WSSecurityEngineResult> results, List<Element> elements) {
		for (WSSecurityEngineResult result : results) {
			// Results without data references give null and are skipped, as are references whose
			// protected element is null.
			List<WSDataRef> refs = (List<WSDataRef>) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS);
			if (refs == null) continue;
			for (WSDataRef ref : refs) {
				if (ref.getProtectedElement() != null) elements.add(ref.getProtectedElement());
			}
		}
	}
}
