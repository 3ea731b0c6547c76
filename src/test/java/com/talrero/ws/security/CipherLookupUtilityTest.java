/*
 * Checks that mappings set on one CipherLookupUtility instance reach the static getCipherInstance
 * lookup, which resolves an algorithm URI to a Cipher.
 */
package com.talrero.ws.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.ws.security.WSSecurityException;
import org.junit.jupiter.api.Test;

class CipherLookupUtilityTest {

	@Test
	void mappedAlgorithmsGiveTheirCipher() throws Exception {
		CipherLookupUtility utility = new CipherLookupUtility();
		// The spaces around the first equals sign are trimmed, as the alias assertion shows, and
		// the empty line between entries is skipped.
		utility.setAlgorithmMappings("urn:test:rsa15 = RSA/ECB/PKCS1Padding\n\nurn:test:bogus=NoSuchCipher/X/Y\n");
		assertEquals("RSA/ECB/PKCS1Padding", utility.getAliasForAlgorithm("urn:test:rsa15"));
		assertEquals("RSA/ECB/PKCS1Padding", CipherLookupUtility.getCipherInstance("urn:test:rsa15").getAlgorithm());
		// An unmapped URI yields null, but a mapped name that no provider knows raises
		// WSSecurityException.
		assertNull(CipherLookupUtility.getCipherInstance("urn:test:unmapped"));
		assertThrows(WSSecurityException.class, () -> CipherLookupUtility.getCipherInstance("urn:test:bogus"));
	}
}
