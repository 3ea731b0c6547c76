/*
 * Parses single security operation elements through a PolicyManager and checks the values read
 * from their attributes. Names such as DIGEST, required, AES256, Thumbprint and iasn are accepted,
 * and absent attributes take defaults such as the username helper name. Unknown values, and a
 * CustomToken without HelperName, raise FabricAgentException.
 */
package com.talrero.ws.security.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.fabric.agent.FabricAgentException;
import com.talrero.fabric.agent.policy.PolicyManager;
import com.talrero.fabric.agent.policy.PolicyManagerTest;
import com.talrero.ws.security.helpers.UsernameTokenHelper;

import org.apache.ws.security.WSConstants;
import org.junit.jupiter.api.Test;

class SecurityPolicyParserTest {

	final PolicyManager manager = new PolicyManager();

	SecurityPolicyParserTest() {
		manager.addAssertionParser(new SecurityPolicyParser());
	}

	<T> T parse(String element, Class<T> type) throws Exception {
		// The namespace declaration is inserted before the first space or slash, and $0 puts the
		// matched character back. For example, "Timestamp TimeToLiveInSeconds='60'/>" becomes
		// "<s:Timestamp xmlns:s='…' TimeToLiveInSeconds='60'/>", and "CustomToken/>" becomes
		// "<s:CustomToken xmlns:s='…'/>".
		String xml = "<s:" + element.replaceFirst(" |/", " xmlns:s='http://www.talrero.com/2007/01/policy/security'$0");
		// With Object.class, as the refusal test passes, only the parse step is exercised.
		return manager.parse(PolicyManagerTest.xml(xml)).getAs(type);
	}

	@Test
	void eachOperationIsReadWithItsAttributes() throws Exception {
		TimestampPolicy timestamp = parse("Timestamp IncludeMilliseconds='false' EnforceExpiration='false' TimeToLiveInSeconds='60'/>",
			TimestampPolicy.class);
		assertFalse(timestamp.shouldIncludeMillis());
		assertFalse(timestamp.shouldEnforceExpiration());
		assertEquals(60, timestamp.getTimeToLive());

		// Values are matched regardless of case, here DIGEST and required.
		UsernameTokenPolicy username = parse("UsernameToken PasswordType='DIGEST' AddNonce='false' Usage='required'/>",
			UsernameTokenPolicy.class);
		assertEquals(WSConstants.PASSWORD_DIGEST, username.getPasswordType());
		assertFalse(username.shouldAddNonce());
		assertEquals(Usage.REQUIRED, username.getUsage());
		// With no HelperName, the username helper's default name is used.
		assertEquals(UsernameTokenHelper.DEFAULT_NAME, username.getHelperName());
		// The full WS-Security password type URI is accepted as well as the short name.
		assertEquals(WSConstants.PASSWORD_TEXT,
			parse("UsernameToken PasswordType='" + WSConstants.PASSWORD_TEXT + "'/>", UsernameTokenPolicy.class).getPasswordType());

		SignaturePolicy signature = parse("Signature IncludeCertPath='true' RequireSignedBody='false' AuthenticateWithSigningCert='true'"
			+ " AllowExpiredCerts='true' ValidateSigningCert='true' TokenReferenceType='iasn'/>", SignaturePolicy.class);
		assertTrue(signature.shouldIncludeCertPath() && signature.authenticateWithSigningCert()
			&& signature.allowExpiredCerts() && signature.validateSigningCert());
		assertFalse(signature.requireSignedBody());
		// The short name iasn maps to the issuer-and-serial reference.
		assertEquals(WSConstants.ISSUER_SERIAL, signature.getTokenReferenceType());

		EncryptionPolicy encryption = parse("Encryption EncryptionAlgorithm='AES256' KeyWrappingAlgorithm='rsaoaep'"
			+ " RequireEncryptedBody='false' TokenReferenceType='ski' Usage='Rejected'/>", EncryptionPolicy.class);
		// AES256 and rsaoaep map to the WS-Security algorithm URIs for AES-256 and RSA-OAEP key
		// transport.
		assertEquals(WSConstants.AES_256, encryption.getEncryptionAlgorithm());
		assertEquals(WSConstants.KEYTRANSPORT_RSAOEP, encryption.getKeyWrappingAlgorithm());
		assertFalse(encryption.requireEncryptedBody());
		assertEquals(WSConstants.SKI_KEY_IDENTIFIER, encryption.getTokenReferenceType());
		assertEquals(Usage.REJECTED, encryption.getUsage());

		X509AuthTokenPolicy x509 = parse("X509Authentication IncludeCertPath='true' AllowExpiredCerts='true' ValidateCerts='true'"
			+ " TokenReferenceType='Thumbprint' HelperName='Keys' Usage='ignored'/>", X509AuthTokenPolicy.class);
		assertTrue(x509.shouldIncludeCertPath() && x509.allowExpiredCerts() && x509.validateCerts());
		assertEquals(WSConstants.THUMBPRINT_IDENTIFIER, x509.getTokenReferenceType());
		assertEquals("Keys", x509.getHelperName());
		assertEquals(Usage.IGNORED, x509.getUsage());

		assertEquals("TicketHelper", parse("CustomToken HelperName='TicketHelper'/>", CustomTokenPolicy.class).getHelperName());
	}

	@Test
	void badAttributesAreRefused() {
		// The cases cover an unknown usage, encryption algorithm, key wrapping algorithm,
		// reference type and password type, and a CustomToken with no HelperName.
		for (String element : new String[] {
				"Timestamp Usage='Sometimes'/>",
				"Encryption EncryptionAlgorithm='rot13'/>",
				"Encryption KeyWrappingAlgorithm='none'/>",
				"Signature TokenReferenceType='guess'/>",
				"UsernameToken PasswordType='Hash'/>",
				"CustomToken/>" })
			assertThrows(FabricAgentException.class, () -> parse(element, Object.class), element);
	}
}
