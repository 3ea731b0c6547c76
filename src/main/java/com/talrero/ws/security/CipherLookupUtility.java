package com.talrero.ws.security;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.ws.security.WSSecurityException;

/**
 * The utility class for mapping RSA keytransport defined by W3C standards (JCS) 
 * to the algorithm mapping alias defined by java.security.Cipher 
 * 
 * 
 */
public class CipherLookupUtility {

    /**
     * Mappings from key transport algorithm to Cipher alias.
     */
    protected static Properties algToAlias = new Properties();

    /**
     * Default constructor
     */
    public CipherLookupUtility() {
    }

    /**
     * Set the algorithm mappings loaded onto the method into 'algToAlias'
     * 
     * @param mappings mappings
     * @throws java.io.IOException java.io.IOException
     */
    public void setAlgorithmMappings(final String mappings) throws IOException {
        final StringReader sr = new StringReader(mappings);
        final LineNumberReader lnr = new LineNumberReader(sr);

        String line = null;

        // Each non-blank line must read algorithm=alias. Blank lines are skipped, a line without
        // '=' throws NoSuchElementException, and text after a second '=' is dropped. A repeated
        // algorithm keeps the last alias.
        while ((line = lnr.readLine()) != null) {
            final StringTokenizer st = new StringTokenizer(line, "=");
            if (st.hasMoreTokens()) {
                final String algorithm = st.nextToken();
                final String alias = st.nextToken();
                // The map is static, so mappings set through any instance are seen by every
                // instance and by getCipherInstance.
                algToAlias.put(algorithm.trim(), alias.trim());
            }
        }
        lnr.close();
    }

    /**
     * Retrieves algorithm for the specified algorithm
     * 
     * @param algorithm - W3c key transport algorithm 
     * @return WM algorithm alias for the specified algorithm.
     */
    public String getAliasForAlgorithm(final String algorithm) {
        return algToAlias.getProperty(algorithm);
    }

    /**
     * Retrieve the Cipher instance for the RSA key transport 
     * 
     * @param cipherAlgorithm - key transport algorithm (1.5 or OAEP)
     * @return Cipher instance, or null if no alias is mapped
     * @throws org.apache.ws.security.WSSecurityException
     */
    public static Cipher getCipherInstance(final String cipherAlgorithm) throws WSSecurityException {
        try {
            // An unmapped algorithm returns null rather than throwing. Only a mapped alias that no
            // provider can supply raises WSSecurityException.
            String cipherAlias = algToAlias.getProperty(cipherAlgorithm);
            Cipher cipher = null;
            if (cipherAlias != null) {
                cipher = Cipher.getInstance(cipherAlias);
            }

            return cipher;
        } catch (NoSuchPaddingException ex) {
            throw new WSSecurityException(WSSecurityException.UNSUPPORTED_ALGORITHM, "unsupportedKeyTransp", new Object[]{"No such padding: " + cipherAlgorithm});
        } catch (NoSuchAlgorithmException ex) {
            throw new WSSecurityException(WSSecurityException.UNSUPPORTED_ALGORITHM, "unsupportedKeyTransp", new Object[]{"No such algorithm: " + cipherAlgorithm});
        }
    }
}
