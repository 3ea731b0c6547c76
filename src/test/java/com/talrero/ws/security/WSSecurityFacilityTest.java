/*
 * Runs messages through WSSecurityFacility in both directions under a policy built for each test.
 * policy() registers a policy "p" in the shared manager from raw outbound and inbound XML.
 * context() points a FabricMessageContext at "p", adds the optional actor and hands it to
 * AgentHelpers built from the config directory and a user. send() secures the sample message
 * outbound, and receive() runs the result inbound and keeps that context in received for later
 * assertions. The fields actor and config are read by context(), so a test sets them before
 * sending. Tests that call policy() again reuse the ID "p" and expect the newest policy to apply.
 */
package com.talrero.ws.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.fabric.agent.InvokeResult;
import com.talrero.fabric.agent.policy.Policy;
import com.talrero.fabric.agent.policy.PolicyManager;
import com.talrero.fabric.agent.policy.PolicyManagerTest;
import com.talrero.ws.security.example.AgentHelpers;
import com.talrero.ws.security.helpers.CertPathValidationHelper;
import com.talrero.ws.security.policy.CryptoOperationPolicy;
import com.talrero.ws.security.policy.EncryptionPolicy;
import com.talrero.ws.security.policy.SecurityPolicyParser;
import com.talrero.ws.security.policy.SignaturePolicy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSEncryptionPart;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.handler.WSHandlerResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/** Round trips through the facility: a message sent out under a policy, then received under one. */
class WSSecurityFacilityTest {

	/**
	 * The path is relative to the working directory. It supplies message.xml, crypto.properties,
	 * users.properties and ticket.txt.
	 */
	static final Path CONFIG = Paths.get("example/config");
	/**
	 * After decryption the body text equals this exactly, so its absence from the sent body shows
	 * that encryption happened.
	 */
	static final String ORIGINAL = "TLR";
	/**
	 * Throws for every certificate chain, so any validation routed through this helper fails.
	 */
	static final CertPathValidationHelper REFUSING = (certs, context) -> {
		throw new IllegalStateException("not trusted");
	};

	final PolicyManager manager = new PolicyManager();
	/**
	 * A test may swap in a temporary directory; every later context() call reads it.
	 */
	Path config = CONFIG;
	String actor;
	/**
	 * The last inbound context, kept so tests can read the user or the results that the facility
	 * left on it.
	 */
	FabricMessageContext received;

	WSSecurityFacilityTest() {
		// Without this parser, manager.parse could not read the s:SecurityPolicy element that
		// policy() builds.
		manager.addAssertionParser(new SecurityPolicyParser());
	}

	/** Adds the policy "p" with these outbound and inbound operations. */
	Policy policy(String out, String in) throws Exception {
		// The out and in strings are pasted in as raw XML, so an empty string leaves that
		// direction's section empty, as inboundUsage uses.
		String xml = "<Policy xmlns='http://www.talrero.com/2007/07/policy' ID='p'>"
			+ "<s:SecurityPolicy xmlns:s='http://www.talrero.com/2007/01/policy/security'>"
			+ "<s:OutboundSecurity>" + out + "</s:OutboundSecurity>"
			+ "<s:InboundSecurity>" + in + "</s:InboundSecurity></s:SecurityPolicy></Policy>";
		Policy policy = (Policy) manager.parse(PolicyManagerTest.xml(xml));
		manager.addPolicy(policy);
		return policy;
	}

	FabricMessageContext context(boolean inbound, SOAPMessage message, String user) throws Exception {
		FabricMessageContext context = new FabricMessageContext(manager, inbound, message);
		// "p" must match the ID written by policy().
		context.set(PolicyManager.PROP_POLICY_ID, "p");
		if (actor != null) context.set("@Actor", actor);
		new AgentHelpers(config, user).handIn(context);
		return context;
	}

	static SOAPMessage sample() throws Exception {
		// Each call reads a fresh copy, so a test may change the message without affecting later
		// sends.
		try (InputStream in = Files.newInputStream(CONFIG.resolve("message.xml"))) {
			return AgentHelpers.readMessage(in);
		}
	}

	/** Sends the sample message out as the user and returns the secured message. */
	SOAPMessage send(String user) throws Exception {
		FabricMessageContext context = context(false, sample(), user);
		// Fails the test as soon as outbound processing does not return OK, before anything is
		// received.
		assertSame(InvokeResult.OK, new WSSecurityFacility().invoke(context));
		return context.getMessage();
	}

	/** Sends the sample message out as alice, then replaces her password in it with a wrong one. */
	SOAPMessage sendWrongPassword() throws Exception {
		SOAPMessage message = send("alice");
		// The password is replaced only after the token has been written, so the receiver sees a
		// well-formed token with the wrong password "guess".
		first(message, WSConstants.WSSE_NS, "Password").setTextContent("guess");
		return message;
	}

	InvokeResult receive(SOAPMessage message) throws Exception {
		// No user is given inbound, so any identity must come from the message itself.
		received = context(true, message, null);
		return new WSSecurityFacility().invoke(received);
	}

	static String body(SOAPMessage message) throws Exception {
		return message.getSOAPBody().getTextContent();
	}

	static Element first(SOAPMessage message, String ns, String name) throws Exception {
		// item(0) is null when no element matches, which lets callers assert that an element is
		// absent.
		return (Element) message.getSOAPPart().getElementsByTagNameNS(ns, name).item(0);
	}

	static <T extends CryptoOperationPolicy> T outbound(Policy policy, Class<T> type) {
		// Walks SecurityPolicy, then OutboundSecurity, then the first operation of the given type.
		// It throws if the outbound section has no operation of that type.
		return policy.getFirstKid(SecurityPolicyParser.POLICY).getFirstKid(SecurityPolicyParser.OUTBOUND)
			.getKids(type).get(0);
	}

	void assertFault(QName code, InvokeResult result) {
		// The error is included only in the failure message, so a wrong fault code shows its
		// cause.
		assertEquals(code, result.getFaultCode(), () -> "error: " + result.getError());
	}

	@Test
	void timestampRoundTripAndExpiry() throws Exception {
		// A 1 second lifetime against the 2100 ms sleep leaves about 1.1 s past expiry when the
		// late message is received.
		policy("<s:Timestamp TimeToLiveInSeconds='1'/>", "<s:Timestamp Usage='Required'/>");
		assertSame(InvokeResult.OK, receive(send(null)));

		SOAPMessage late = send(null);
		Thread.sleep(2100);
		assertNotNull(receive(late).getError());
	}

	@Test
	void usernameTokenTextPasswordLogsIn() throws Exception {
		policy("<s:UsernameToken/>", "<s:UsernameToken Usage='Required'/>");
		assertSame(InvokeResult.OK, receive(send("alice")));
		assertEquals("alice", received.get(AgentHelpers.USER, String.class));
	}

	@Test
	void usernameTokenWrongPasswordIsAFaultWithTheBundleMessageAndTheActor() throws Exception {
		// The actor is set before both contexts are built, and the fault actor is expected to echo
		// it.
		actor = "urn:agent";
		policy("<s:UsernameToken/>", "<s:UsernameToken/>");
		InvokeResult result = receive(sendWrongPassword());
		assertFault(SOAPFaultConstants.FAILED_AUTHENTICATION, result);
		assertEquals("The security token could not be authenticated or authorized", result.getFaultMessage());
		assertEquals("urn:agent", result.getFaultActor());
		// A failed login leaves USER unset.
		assertNull(received.get(AgentHelpers.USER, String.class));
	}

	@Test
	void usernameTokenDigestIsRefusedInbound() throws Exception {
		policy("<s:UsernameToken PasswordType='Digest'/>", "<s:UsernameToken/>");
		SOAPMessage message = send("alice");
		// With Digest, the Password element does not carry the plain text. The inbound side then
		// refuses it as INVALID_SECURITY_TOKEN rather than as failed authentication.
		assertNotEquals("wonderland", first(message, WSConstants.WSSE_NS, "Password").getTextContent());
		assertFault(SOAPFaultConstants.INVALID_SECURITY_TOKEN, receive(message));
	}

	@Test
	void usernameTokenWithoutUserAddsNoToken() throws Exception {
		policy("<s:UsernameToken/>", "");
		// With no user, the outbound side adds no UsernameToken at all, and no error occurs.
		assertNull(first(send(null), WSConstants.WSSE_NS, "UsernameToken"));
	}

	@Test
	void signatureVerifiesTheBodyAndAuthenticates() throws Exception {
		policy("<s:Signature/>",
			"<s:Signature Usage='Required' ValidateSigningCert='true' AuthenticateWithSigningCert='true'/>");
		assertSame(InvokeResult.OK, receive(send(null)));
		// AuthenticateWithSigningCert makes the user the signer's subject DN, written with no
		// space after the comma.
		assertEquals("CN=agent,O=Example", received.get(AgentHelpers.USER, String.class));
	}

	/** Protects the Timestamp, not the body, with the operation: the inbound body check fails. */
	<T extends CryptoOperationPolicy> void assertBodyLeftOutFails(String operation, Class<T> type, String modifier)
			throws Exception {
		// The Timestamp goes first, so the wsu:Timestamp part that is added next exists in the
		// sent message.
		Policy policy = policy("<s:Timestamp/><s:" + operation + "/>", "<s:" + operation + "/>");
		// The modifier is "" for Signature and "Content" for Encryption, matching what each
		// operation takes.
		outbound(policy, type).getMessageParts().add(new WSEncryptionPart("Timestamp", WSConstants.WSU_NS, modifier));
		// Inbound uses the operation's defaults, and the missing body protection is reported as
		// FAILED_CHECK.
		assertFault(SOAPFaultConstants.FAILED_CHECK, receive(send(null)));
	}

	/** Receives the message with a CertPathValidationHelper that trusts no certificate. */
	InvokeResult receiveDistrusting(SOAPMessage message) throws Exception {
		received = context(true, message, null);
		// Storing the helper under DEFAULT_NAME on the inbound context makes every certificate
		// check fail.
		received.set(CertPathValidationHelper.DEFAULT_NAME, REFUSING);
		return new WSSecurityFacility().invoke(received);
	}

	@Test
	void signatureWithoutTheBodyFailsRequireSignedBody() throws Exception {
		assertBodyLeftOutFails("Signature", SignaturePolicy.class, "");
	}

	@Test
	void signingCertThatTheHelperRefusesFailsValidateSigningCert() throws Exception {
		policy("<s:Signature/>", "<s:Signature ValidateSigningCert='true'/>");
		// A refused signing certificate is FAILED_CHECK, whereas the same refusal under
		// X509Authentication is FAILED_AUTHENTICATION.
		assertFault(SOAPFaultConstants.FAILED_CHECK, receiveDistrusting(send(null)));
	}

	@Test
	void encryptionHidesTheBodyAndDecryptsItBack() throws Exception {
		policy("<s:Encryption EncryptionAlgorithm='aes256' KeyWrappingAlgorithm='rsaoaep'/>",
			"<s:Encryption Usage='Required'/>");
		SOAPMessage message = send(null);
		assertFalse(body(message).contains(ORIGINAL));
		assertSame(InvokeResult.OK, receive(message));
		assertEquals(ORIGINAL, body(received.getMessage()));
	}

	@Test
	void encryptionOfPartsGivenByIdDecryptsBack() throws Exception {
		Policy policy = policy("<s:Encryption/>", "<s:Encryption Usage='Required'/>");
		// The body is selected by its wsu:Id "body" with the Content modifier. The header element
		// is selected by its plain Id "trace".
		outbound(policy, EncryptionPolicy.class).getMessageParts().add(new WSEncryptionPart("body", "Content"));
		outbound(policy, EncryptionPolicy.class).getMessageParts().add(new WSEncryptionPart("trace"));
		SOAPMessage message = sample();
		message.getSOAPBody().addAttribute(new QName(WSConstants.WSU_NS, "Id", "wsu"), "body");
		// The Trace header carries an unqualified Id attribute and the text "hop" that must
		// survive the round trip.
		message.getSOAPHeader().addChildElement("Trace", "t", "urn:example:trace").addAttribute(new QName("Id"), "trace")
			.addTextNode("hop");
		FabricMessageContext context = context(false, message, null);
		assertSame(InvokeResult.OK, new WSSecurityFacility().invoke(context));
		assertFalse(body(context.getMessage()).contains(ORIGINAL));
		// After sending, the Trace element is no longer present in cleartext.
		assertNull(first(context.getMessage(), "urn:example:trace", "Trace"));
		assertSame(InvokeResult.OK, receive(context.getMessage()));
		assertEquals(ORIGINAL, body(received.getMessage()));
		assertEquals("hop", first(received.getMessage(), "urn:example:trace", "Trace").getTextContent());
	}

	@Test
	void encryptionWithoutTheBodyFailsRequireEncryptedBody() throws Exception {
		assertBodyLeftOutFails("Encryption", EncryptionPolicy.class, "Content");
	}

	@Test
	void x509AuthenticationByEveryReferenceType() throws Exception {
		// The same policy ID is re-added for each of the five reference types. The type is passed
		// as the assertion message to identify which one failed.
		for (String type : new String[] { "direct", "keyidentifier", "ski", "thumbprint", "issuerandserial" }) {
			policy("<s:X509Authentication TokenReferenceType='" + type + "'/>",
				"<s:X509Authentication Usage='Required' ValidateCerts='true'/>");
			assertSame(InvokeResult.OK, receive(send(null)), type);
			assertEquals("CN=agent,O=Example", received.get(AgentHelpers.USER, String.class), type);
		}
	}

	@Test
	void x509AuthenticationCertThatTheHelperRefusesFailsValidateCerts() throws Exception {
		policy("<s:X509Authentication/>", "<s:X509Authentication ValidateCerts='true'/>");
		assertFault(SOAPFaultConstants.FAILED_AUTHENTICATION, receiveDistrusting(send(null)));
	}

	@Test
	void expiredCertificateIsRefusedUnlessAllowed(@TempDir Path dir) throws Exception {
		// keytool issues a certificate that starts two years ago and lasts 365 days, so it expired
		// about a year ago. The test fails unless keytool exits with 0.
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-genkeypair", "-alias", "expired", "-keyalg", "RSA", "-dname", "CN=expired, O=Example",
			"-startdate", "-2y", "-validity", "365", "-storetype", "PKCS12", "-keystore",
			dir.resolve("expired.p12").toString(), "-storepass", "changeit", "-keypass", "changeit")
			.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Every "agent" becomes "expired", the alias and file stem that keytool just used.
		Files.write(dir.resolve("crypto.properties"), new String(Files.readAllBytes(CONFIG.resolve("crypto.properties")),
			StandardCharsets.UTF_8).replace("agent", "expired").getBytes(StandardCharsets.UTF_8));
		Files.copy(CONFIG.resolve("users.properties"), dir.resolve("users.properties"));
		Files.copy(CONFIG.resolve("ticket.txt"), dir.resolve("ticket.txt"));
		// This is set only after all files exist in the temporary directory, because each later
		// context() reads from it.
		config = dir;

		policy("<s:X509Authentication/>", "<s:X509Authentication/>");
		// Without AllowExpiredCerts, the expired certificate fails authentication.
		assertFault(SOAPFaultConstants.FAILED_AUTHENTICATION, receive(send(null)));

		policy("<s:X509Authentication/>", "<s:X509Authentication AllowExpiredCerts='true'/>");
		assertSame(InvokeResult.OK, receive(send(null)));
		// The DN given to keytool had a space after the comma; the user name does not.
		assertEquals("CN=expired,O=Example", received.get(AgentHelpers.USER, String.class));
	}

	@Test
	void customTokenIsCreatedAndChecked() throws Exception {
		String ticket = "<s:CustomToken HelperName='TicketHelper'/>";
		policy(ticket, "<s:CustomToken HelperName='TicketHelper' Usage='Required'/>");
		assertSame(InvokeResult.OK, receive(send(null)));

		SOAPMessage forged = send(null);
		// Changing the ticket text after sending makes the TicketHelper check fail on receipt.
		first(forged, AgentHelpers.TICKET.getNamespaceURI(), "Ticket").setTextContent("forged");
		assertNotNull(receive(forged).getError());
	}

	@Test
	void inboundUsage() throws Exception {
		// The sample carries no Timestamp, so Required yields an error.
		policy("", "<s:Timestamp Usage='Required'/>");
		assertNotNull(receive(sample()).getError());

		// Rejected faults even on a valid token. The same holds for X509Authentication below.
		policy("<s:Timestamp/>", "<s:Timestamp Usage='Rejected'/>");
		assertFault(SOAPFaultConstants.INVALID_SECURITY_TOKEN, receive(send(null)));

		policy("<s:X509Authentication/>", "<s:X509Authentication Usage='Rejected'/>");
		assertFault(SOAPFaultConstants.INVALID_SECURITY_TOKEN, receive(send(null)));

		policy("<s:UsernameToken/>", "<s:UsernameToken Usage='Ignored'/>");
		// Ignored skips the wrong password entirely, so the result is OK but no user is logged in.
		assertSame(InvokeResult.OK, receive(sendWrongPassword()));
		assertNull(received.get(AgentHelpers.USER, String.class));
	}

	@Test
	void facilityHeaders() {
		assertTrue(new WSSecurityFacility().getHeaders().contains(new QName(WSConstants.WSSE_NS, "Security")));
	}

	@Test
	void messageWithoutSecurityPolicyPassesUntouched() throws Exception {
		// Policy "p" has no SecurityPolicy. The same message instance must come back in both
		// directions, even with a user given.
		manager.addPolicy((Policy) manager.parse(PolicyManagerTest.xml("<Policy xmlns='http://www.talrero.com/2007/07/policy' ID='p'/>")));
		for (boolean inbound : new boolean[] { false, true }) {
			SOAPMessage message = sample();
			FabricMessageContext context = context(inbound, message, "alice");
			assertSame(InvokeResult.OK, new WSSecurityFacility().invoke(context));
			assertSame(message, context.getMessage());
		}
	}

	@Test
	void withoutASOAPMessageBothDirectionsPass() throws Exception {
		policy("<s:Timestamp/>", "<s:Timestamp Usage='Required'/>");
		// A null message passes in both directions, even though the inbound side requires a
		// Timestamp.
		assertSame(InvokeResult.OK, new WSSecurityFacility().invoke(context(true, null, null)));
		assertSame(InvokeResult.OK, new WSSecurityFacility().invoke(context(false, null, null)));
	}

	@Test
	@SuppressWarnings("unchecked")
	void receivedResultsAreKept() throws Exception {
		policy("<s:Timestamp/>", "<s:Timestamp/>");
		assertSame(InvokeResult.OK, receive(send(null)));
		// The raw Vector class is why unchecked is suppressed. One handler result is kept, and its
		// first action is the Timestamp.
		Vector<WSHandlerResult> results = received.get("RECV_RESULTS", Vector.class);
		assertEquals(1, results.size());
		assertEquals(WSConstants.TS,
			results.get(0).getResults().get(0).get(WSSecurityEngineResult.TAG_ACTION));
	}
}
