package com.talrero.ws.security.wss4j;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.validate.SignatureTrustValidator;

/**
 * Custom signature validator to accept a signature signed with x509 token 
 * regardless of the keystore contents
 *
 */
public class FabricSignatureTrustValidator extends SignatureTrustValidator {

	private boolean allowExpired;
    // certificates from incoming signature
    private List<X509Certificate[]> signingCerts = new LinkedList<X509Certificate[]>();
	
    
    /**
     * @param allowExpired whether certificates outside their validity period are accepted
     */
    public FabricSignatureTrustValidator(boolean allowExpired) {
		this.allowExpired = allowExpired;
	}

	/**
     * Returns certificates from incoming signature
     * @return the recorded signing certificate chains
     */
    public List<X509Certificate[]> getSigningCerts() {
		return this.signingCerts;
	}

	/**
     * Accept if the certificates are valid (or expired ones are allowed)
     * and record them as signing certificates
     */
    protected void validateCertificates(X509Certificate[] certificates)
        throws WSSecurityException {
        try {
            if (!allowExpired) {
	            for (int i = 0; i < certificates.length; i++) {
	                X509Certificate cert = certificates[i];
	                cert.checkValidity();
	            }
            }
            signingCerts.add(certificates);
        } catch (CertificateExpiredException e) {
            throw new WSSecurityException(WSSecurityException.FAILED_CHECK, "invalidCert", null, e);
        } catch (CertificateNotYetValidException e) {
            throw new WSSecurityException(WSSecurityException.FAILED_CHECK, "invalidCert", null, e);
        }
    }

    /**
     * Returns true always - valid certificate passed in must always be accepted
     */
    protected boolean isCertificateInKeyStore(Crypto crypto, X509Certificate cert)
        throws WSSecurityException {
        return true;
    }
}
