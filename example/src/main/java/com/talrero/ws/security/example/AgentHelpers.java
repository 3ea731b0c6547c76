/*
 * Supplies the WS-Security facility with everything that depends on local configuration:
 * conversion between SOAPMessage and DOM Document, the keystore with its key alias and password,
 * user passwords for UsernameTokens, certificate-chain trust, and a custom Ticket token. The
 * constructor reads every configuration file at once, so a missing file makes construction throw
 * rather than a later message. One instance fills every helper role, and handIn registers it under
 * each lookup name in a message's context. Both login methods record the authenticated identity in
 * that same context under USER, which is how a caller learns who sent an inbound message.
 */
package com.talrero.ws.security.example;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.ws.security.SOAPFaultConstants;
import com.talrero.ws.security.SOAPFaultException;
import com.talrero.ws.security.SecurityException;
import com.talrero.ws.security.helpers.CertPathValidationHelper;
import com.talrero.ws.security.helpers.CustomTokenHelper;
import com.talrero.ws.security.helpers.SOAPMessageHelper;
import com.talrero.ws.security.helpers.UsernameTokenHelper;
import com.talrero.ws.security.helpers.X509TokenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.components.crypto.Merlin;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The helpers that the agent hands in with each message, made from a configuration directory:
 * crypto.properties (a Merlin keystore), users.properties (user=password) and ticket.txt.
 * The user that a helper logs in is kept in the context under {@link #USER}.
 */
public class AgentHelpers implements SOAPMessageHelper, X509TokenHelper, UsernameTokenHelper,
		CertPathValidationHelper, CustomTokenHelper {

	/**
	 * Context key under which both login methods store the authenticated name: the certificate
	 * subject DN, or the UsernameToken user.
	 */
	public static final String USER = "user";
	public static final String TICKET_HELPER = "TicketHelper";
	/**
	 * The custom token's element name; createTokens writes it and getRecognizedQNames reports only
	 * this name.
	 */
	public static final QName TICKET = new QName("urn:example:ticket", "Ticket");

	/**
	 * Null means outbound messages carry no UsernameToken, and getUser then answers NO_USER.
	 */
	final String user;
	/**
	 * Kept after the Crypto is built because getEntryName and getEntryPassword read the alias and
	 * private-key password from it.
	 */
	final Properties cryptoProperties = new Properties();
	final Crypto crypto;
	/**
	 * Maps user name to plain-text password; both getPassword and login look names up here.
	 */
	final Properties users = new Properties();
	/**
	 * Trimmed, so whitespace around the ticket in ticket.txt, such as a final newline, is not part
	 * of the value that is written and compared.
	 */
	final String ticket;

	/**
	 * @param configRoot the configuration directory
	 * @param user the user whose UsernameToken outbound messages carry, or null for none
	 */
	public AgentHelpers(Path configRoot, String user) throws Exception {
		this.user = user;
		// crypto.properties must name the keystore file, since Path.resolve throws
		// NullPointerException when getProperty finds no entry.
		try (InputStream in = Files.newInputStream(configRoot.resolve("crypto.properties"))) {
			cryptoProperties.load(in);
		}
		// The keystore's file name is taken relative to the configuration directory.
		cryptoProperties.setProperty(Merlin.KEYSTORE_FILE,
			configRoot.resolve(cryptoProperties.getProperty(Merlin.KEYSTORE_FILE)).toString());
		// Built after the path rewrite, so the factory opens the keystore under the configuration
		// directory whatever the working directory is.
		crypto = CryptoFactory.getInstance(cryptoProperties);
		try (InputStream in = Files.newInputStream(configRoot.resolve("users.properties"))) {
			users.load(in);
		}
		ticket = new String(Files.readAllBytes(configRoot.resolve("ticket.txt")), StandardCharsets.UTF_8).trim();
	}

	/** Hands the helpers in to a message's context, under the names the facility looks them up by. */
	public void handIn(FabricMessageContext context) {
		// The same object is stored under five names because the facility looks up each role by
		// its own name; the ticket role goes under TICKET_HELPER.
		for (String name : new String[] { SOAPMessageHelper.DEFAULT_NAME, X509TokenHelper.DEFAULT_NAME,
				UsernameTokenHelper.DEFAULT_NAME, CertPathValidationHelper.DEFAULT_NAME, TICKET_HELPER })
			context.set(name, this);
	}

	// SOAPMessageHelper

	@Override
	public Document SOAPMessageToDocument(SOAPMessage soapMsg) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			soapMsg.writeTo(out);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			throw new SecurityException(AgentHelpers.class, e, "example.toDocument");
		}
	}

	@Override
	public SOAPMessage documentToSOAPMessage(SOAPMessage origSOAP, Document doc, FabricMessageContext context) {
		// origSOAP and context are not consulted: the new message is built only from the
		// serialized Document, with the headers that readMessage sets.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return readMessage(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			throw new SecurityException(AgentHelpers.class, e, "example.toMessage");
		}
	}

	/** Reads a SOAP 1.1 message. */
	public static SOAPMessage readMessage(InputStream in) throws Exception {
		// The declared charset is utf-8, the encoding the default Transformer writes in
		// documentToSOAPMessage.
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", "text/xml; charset=utf-8");
		return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL).createMessage(headers, in);
	}

	// X509TokenHelper

	@Override
	public Crypto getCrypto(FabricMessageContext msgContext, Operation operation) {
		// The operation is not consulted, so signing, encryption and verification all use this one
		// keystore.
		return crypto;
	}

	@Override
	public String getEntryName(FabricMessageContext msgContext, Operation operation) {
		return cryptoProperties.getProperty(Merlin.KEYSTORE_ALIAS);
	}

	@Override
	public String getEntryPassword(FabricMessageContext msgContext, String alias, Operation operation) {
		// The alias argument is not consulted; the one private-key password from crypto.properties
		// is returned for any alias.
		return cryptoProperties.getProperty(Merlin.KEYSTORE_PRIVATE_PASSWORD);
	}

	@Override
	public void login(FabricMessageContext msgContext, X509Certificate[] certs) {
		// certs[0] is taken as the signer's own certificate, and getName gives its RFC 2253
		// string, e.g. CN=alice,O=Example; an empty array throws ArrayIndexOutOfBoundsException.
		msgContext.set(USER, certs[0].getSubjectX500Principal().getName());
	}

	// UsernameTokenHelper

	@Override
	public String getUser(FabricMessageContext msgContext) {
		return user == null ? NO_USER : user;
	}

	@Override
	public String getPassword(FabricMessageContext msgContext, String username) {
		// Null for an unknown user, as Properties.getProperty answers.
		return users.getProperty(username);
	}

	@Override
	public String login(FabricMessageContext msgContext, String requestedUser, String challenge, String challengeType) {
		// The challenge is compared directly with the stored password and challengeType is not
		// consulted; an unknown user and a wrong password give the same FailedAuthentication
		// fault.
		String password = users.getProperty(requestedUser);
		if (password == null || !password.equals(challenge))
			throw new SOAPFaultException(SOAPFaultConstants.FAILED_AUTHENTICATION, null, null, null);
		// USER is set only after the check passes, so a failed login leaves any earlier value in
		// place.
		msgContext.set(USER, requestedUser);
		return password;
	}

	// CertPathValidationHelper

	@Override
	public void validate(X509Certificate[] certs, FabricMessageContext context) {
		boolean trusted;
		// The false argument turns off revocation checking. A thrown exception and a false result
		// both end in the same example.untrusted exception naming the subject of certs[0]; only
		// the first keeps a cause.
		try {
			trusted = crypto.verifyTrust(certs, false);
		} catch (Exception e) {
			throw new SecurityException(AgentHelpers.class, e, "example.untrusted", certs[0].getSubjectX500Principal());
		}
		if (!trusted)
			throw new SecurityException(AgentHelpers.class, "example.untrusted", certs[0].getSubjectX500Principal());
	}

	// CustomTokenHelper (TicketHelper)

	@Override
	public Collection<QName> getRecognizedQNames() {
		return Collections.singleton(TICKET);
	}

	@Override
	public List<Element> createTokens() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			// Only the namespace URI and the local name identify the token; the prefix t is chosen
			// here.
			Element token = doc.createElementNS(TICKET.getNamespaceURI(), "t:" + TICKET.getLocalPart());
			token.setTextContent(ticket);
			// Each call builds a new Document that owns the returned element, in a one-element
			// mutable list.
			List<Element> tokens = new ArrayList<Element>();
			tokens.add(token);
			return tokens;
		} catch (Exception e) {
			throw new SecurityException(AgentHelpers.class, e, "example.ticket");
		}
	}

	@Override
	public boolean handleToken(Element elem) {
		// Exact comparison with the untrimmed text content, so whitespace around the ticket inside
		// the element makes it fail.
		return ticket.equals(elem.getTextContent());
	}
}
