package com.talrero.ws.security;

import com.talrero.fabric.agent.FabricMessageContext;
import com.talrero.ws.security.helpers.SOAPMessageHelper;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.message.WSSecHeader;
import org.w3c.dom.Document;

public class SecurityMessageContext {
	// ====================================================================================================
	//
	// Fields
	//
	static DocumentBuilderFactory BUILDER_FACTORY = null;
	
	
	public final FabricMessageContext fabric;
	public final String uuid;
	/** The SOAP message in which a security action is expected to occur.
	 */
	public final Document document;
	/** A place to record WS-Security elements as they are added to the message.
	 */
	public final WSSecHeader header;
	public final WSSConfig config;

	/** Initialize static state used for XML parsing.
	 * 
	 */
	static {
		BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
		
		// Namespace awareness is needed to tell WS-Security and SOAP elements apart by namespace.
		BUILDER_FACTORY.setNamespaceAware(true);
		BUILDER_FACTORY.setExpandEntityReferences(true);
		BUILDER_FACTORY.setIgnoringElementContentWhitespace(true);
		try {
			// External entities and DTDs are not loaded. The three calls share one try, so if one
			// is rejected the ones after it are not applied.
			BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
			BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			BUILDER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// The parser does not support these features; keep its defaults.
		}
	}	

	public SecurityMessageContext(FabricMessageContext context, String actor) throws Exception {
		this.fabric = context;
		this.uuid = context.getUUID();
		
		// This will actually pull in the SOAP message and transform it.
		this.document = messageToDocument();
		
		// The security header is inserted when the context is built, so workers find it already
		// present in the document.
		this.header = new WSSecHeader(actor);
		if (this.document != null) this.header.insertSecurityHeader(this.document);
		
		// Each context gets its own WSSConfig.
		this.config = WSSConfig.getNewInstance();
	}
	
	// ====================================================================================================
	//
	// Utility Methods
	//
	protected Document messageToDocument() {
		final SOAPMessage message = fabric.getMessage();
		
		if (message != null) {
			return getMessageHelper().SOAPMessageToDocument(message);
		}
		// A null document means there is no SOAP message, and complete() then does nothing.
		return null;
	}
		
	/**
	 * Once a transformation has been applied, the result must be used to replace the
	 * SOAPMessage as the request.
	 */
	public void complete() throws Exception {
		// If we started with a non-null document, then convert it back to a
		// SOAPMessage.
		if (document != null) {
			final SOAPMessageHelper helper = getMessageHelper();
			
			final SOAPMessage oldMessage = fabric.getMessage();
			// A null result leaves the original message on the context.
			final SOAPMessage newMessage = helper.documentToSOAPMessage(oldMessage, document, fabric);
			
			// If a new SOAP message was generated, set it as the message on the context.
			if (newMessage != null) fabric.setMessage(newMessage);
		}
	}
	
	protected SOAPMessageHelper getMessageHelper() {
		SOAPMessageHelper helper = fabric.get(
				SOAPMessageHelper.DEFAULT_NAME,
				SOAPMessageHelper.class);
		
		// The helper must be stored in the context under SOAPMessageHelper; without it neither
		// conversion can run.
		if (helper == null) throw new SecurityException(SecurityMessageContext.class, "noSOAPMsgHlpr");
		
		return helper;
	}
}
