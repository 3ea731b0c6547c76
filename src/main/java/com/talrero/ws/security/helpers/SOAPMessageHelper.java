package com.talrero.ws.security.helpers;

import com.talrero.fabric.agent.FabricMessageContext;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * SOAPMessageToDocument yields the Document that is signed or encrypted, and documentToSOAPMessage
 * puts it back. Callers should use the returned message, since the contract does not promise that
 * origSOAP is changed in place.
 */
public interface SOAPMessageHelper
{
	public static final String DEFAULT_NAME = "SOAPMessageHelper";
	
	/**
	 * Converts a SOAP document into a Document that is ready for sign/encrypt 
	 * 
	 * @param soapMsg 		The message to convert
	 * @return 				The output document
	 * @throws SecurityException
	 */
	public Document SOAPMessageToDocument(SOAPMessage soapMsg) throws SecurityException;
	
	/**
	 * Replaces the SOAP body in the origSOAP parameter with the Document contents
	 * 
	 * @param origSOAP 		The SOAP document to replace
	 * @param doc			A Document containing the new SOAP body
	 * @param context		The message context in which the operation occurs
	 * @return				The revised SOAP document
	 * @throws SecurityException
	 */
	public SOAPMessage documentToSOAPMessage(
			SOAPMessage origSOAP,
			Document doc,
			FabricMessageContext context) throws SecurityException;
}
